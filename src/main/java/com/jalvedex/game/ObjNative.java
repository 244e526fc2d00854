/*
 * Holds one long value in the package-visible field addr.
 */
package com.jalvedex.game;

public class ObjNative {
	long addr;
	public ObjNative(long f) {
		addr = f;
	}
}
