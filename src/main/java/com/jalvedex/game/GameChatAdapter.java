/*
 * Supplies chat lines to a list view, turning each message into a new TextView whose size comes
 * from fontsize and whose color GameChatMessage derives from syscolor, colors and alpha. System
 * messages get type 0 and user messages user+1. getCount caches the size, so call
 * notifyDataSetChanged after adding messages.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class GameChatAdapter extends BaseAdapter {
	Vector<GameChatMessage> messages = new Vector<GameChatMessage>();
	int syscolor = 0xffffff;
	public Vector<Integer> colors = new Vector<Integer>();
	int alpha = 100;
	int fontsize = 14;
	/**
	 * -1 means the size must be recomputed on the next getCount.
	 */
	int count = -1;
	CanvasActivity parent = null;

	public GameChatAdapter(CanvasActivity parent) {
		super();
		this.parent = parent;
	}

	public void addSystemMessage(String message){
		messages.add(new GameChatMessage(this, 0, message));
	}
	
	public void addMessage(int user, String message){
		messages.add(new GameChatMessage(this, user + 1, message));
	}
	
	@Override
	public int getCount() {
		if (count != -1)
			return count;
		count = messages.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		GameChatMessage msg = messages.elementAt(position);
		TextView tv = new TextView(parent);
		tv.setTextSize(fontsize);
		tv.setText(msg.message);
		tv.setTextColor(msg.color());
		tv.setBackgroundColor(0);
		return tv;
	}

	public void notifyDataSetChanged() {
		count = -1;
		super.notifyDataSetChanged();
	}
}
