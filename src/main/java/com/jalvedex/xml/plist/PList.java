package com.jalvedex.xml.plist;

/**
 * A parsed property list: the element directly under &lt;plist&gt;.
 */
public class PList {
	private final PListObject rootElement;

	public PList(PListObject rootElement) {
		this.rootElement = rootElement;
	}

	public PListObject getRootElement() {
		return rootElement;
	}
}
