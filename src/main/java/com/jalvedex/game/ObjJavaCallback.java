package com.jalvedex.game;

/**
 * A Java method the script can call: the target object (or a Class for a static method) and the
 * method name.
 */
public class ObjJavaCallback {
	public Object obj;
	public String func;
}
