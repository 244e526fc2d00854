package com.jalvedex.xml.plist;

/**
 * A plist scalar (&lt;string&gt;, &lt;integer&gt;, &lt;real&gt;, &lt;true/&gt;, ...) kept as its text.
 */
public class PString extends PListObject {
	private final String value;

	public PString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
