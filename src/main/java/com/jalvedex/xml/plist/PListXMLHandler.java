package com.jalvedex.xml.plist;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Builds a PList from the SAX events of a plist XML document. A &lt;dict&gt; becomes a PDict;
 * every scalar (&lt;string&gt;, &lt;integer&gt;, &lt;real&gt;, &lt;date&gt;, &lt;data&gt;,
 * &lt;true/&gt;, &lt;false/&gt;) becomes a PString of its text. An &lt;array&gt; and all its
 * contents are skipped, so its key gets no entry.
 */
public class PListXMLHandler extends DefaultHandler {
	private final ArrayList<PDict> dicts = new ArrayList<PDict>();
	private final StringBuilder text = new StringBuilder();
	private String key;
	private int arrayDepth;
	private PList plist;

	public PList getPlist() {
		return plist;
	}

	/**
	 * The DOCTYPE names Apple's DTD by URL; it is never fetched.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() {
		dicts.clear();
		key = null;
		arrayDepth = 0;
		plist = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("array".equals(qName)) {
			arrayDepth++;
		}
		if (arrayDepth > 0) {
			return;
		}
		text.setLength(0);
		if ("dict".equals(qName)) {
			PDict dict = new PDict();
			add(dict);
			dicts.add(dict);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (arrayDepth > 0) {
			if ("array".equals(qName)) {
				arrayDepth--;
			}
			return;
		}
		if ("dict".equals(qName)) {
			dicts.remove(dicts.size() - 1);
		} else if ("key".equals(qName)) {
			key = text.toString();
		} else if ("true".equals(qName) || "false".equals(qName)) {
			add(new PString(qName));
		} else if (!"plist".equals(qName)) {
			add(new PString(text.toString()));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/**
	 * Puts a value under the last key of the innermost open dict; the first value outside any
	 * dict is the root.
	 */
	private void add(PListObject value) {
		if (dicts.isEmpty()) {
			if (plist == null) {
				plist = new PList(value);
			}
		} else {
			dicts.get(dicts.size() - 1).getConfigMap().put(key, value);
		}
	}
}
