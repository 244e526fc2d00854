package com.jalvedex.xml.plist;

/**
 * A value read from an XML property list.
 */
public abstract class PListObject {
}
