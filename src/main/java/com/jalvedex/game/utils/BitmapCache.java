/*
 * Maps string keys to bitmaps held through soft references, so the garbage collector may reclaim
 * them under memory pressure. Lookups evict any entry whose bitmap was reclaimed or recycled and
 * report it as missing.
 */
package com.jalvedex.game.utils;

import android.graphics.Bitmap;

import com.jalvedex.utils.LangUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
	private HashMap<String, SoftReference<Bitmap>> cache;
	
	public BitmapCache() {
		this(10);
	}
	
	public BitmapCache(int size) {
		cache = new HashMap<String, SoftReference<Bitmap>>(size);
	}
	
	/**
	 * @return bitmap or null if not found
	 */
	public Bitmap get(String name) {
		SoftReference<Bitmap> bitmapRef = cache.get(name);
		if(bitmapRef != null) {
			Bitmap bitmap = bitmapRef.get();
			// A recycled bitmap can no longer be drawn, so it is handled like a collected one and
			// its entry is removed.
			if(bitmap == null || bitmap.isRecycled()) {
				cache.remove(name);
				bitmap = null;
			}
			return bitmap;
		}else {
			return null;
		}
	}
	
	public void put(String name, Bitmap bitmap) {
		// Null keys or bitmaps are ignored rather than stored.
		if(name != null && bitmap != null) {
			cache.put(name, new SoftReference<Bitmap>(bitmap));
		}
	}
	
	public void refresh() {
		LangUtils.clearReferences(cache);
	}
	
	public int size() {
		refresh();
		return cache.size();
	}
}
