/*
 * Tree of menu entries. Each node has a title, an optional bitmap icon, an ObjNative action and
 * child entries added through addSubMenu. isSubMenu is true only when the node has children, and
 * clean recycles the icon and drops the children.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Vector;

public class PPYMenu {
	private String title;
	private Bitmap icon;
	private ObjNative action;
	private Vector<PPYMenu> subs = new Vector<PPYMenu>();
	private int itemid;
	
	public PPYMenu(String title) {
		
		this.title = title;
		
	}
	
	public PPYMenu(String title, ObjNative action, Bitmap icon) {
		
		this.title = title;
		this.action = action;
		this.icon = icon;
		
	}
	
	public void setAction(ObjNative action) {
		
		this.action = action;
		
	}
	
	
	public void setIcon(Bitmap icon) {
		
		this.icon = icon;
		
	}
	
	
	public void addSubMenu(String title, ObjNative action) {
		
		// Children built here have no icon.
		PPYMenu sub = new PPYMenu(title, action, null);
		this.subs.add(sub);
		
	}
		
	
	public boolean isSubMenu() {
		
		if (this.subs != null && this.subs.size() > 0) 
			return true;
		else 
			return false;		

	}

	
	public String getTitle() {
		
		return this.title;
		
	}

	public Drawable getIcon() {
		
		// Builds a new Drawable around the bitmap on every call, including when icon is null or
		// already recycled by clean.
		return new BitmapDrawable(this.icon);
		
	}
	
	public Vector<PPYMenu> getSubs() {
		
		return this.subs;
		
	}

	public ObjNative getAction() {
		
		return this.action;
		
	}
	
	/**
	 * Recycles only this node's icon; children are removed from the list without being cleaned
	 * themselves.
	 */
	public void clean(){
		
		if(this.icon!=null)
		{
			this.icon.recycle();
		}
		
		if(this.subs.size()>0)
			this.subs.clear();
	}
	
	
}
