package com.jalvedex.game;

/**
 * A scheduled notification: the script function to call and its parameter, under the
 * notification's id.
 */
public class NotificationCallback {
	public int id;
	public ObjNative func;
	public Object param;
}
