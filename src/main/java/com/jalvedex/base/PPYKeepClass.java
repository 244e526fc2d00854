package com.jalvedex.base;

/**
 * Marker for classes that are reached only by name (reflection or native code) and must be kept
 * as they are.
 */
public interface PPYKeepClass {
}
