package com.jalvedex.xml.plist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist &lt;dict&gt;: its keys in document order, each with its value.
 */
public class PDict extends PListObject {
	private final Map<String, PListObject> configMap = new LinkedHashMap<String, PListObject>();

	public Map<String, PListObject> getConfigMap() {
		return configMap;
	}
}
