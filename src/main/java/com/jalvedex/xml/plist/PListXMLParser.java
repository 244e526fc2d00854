package com.jalvedex.xml.plist;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Feeds a plist XML stream to a PListXMLHandler. The stream is closed after parsing.
 */
public class PListXMLParser {
	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	public void parse(InputStream in) throws Exception {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} finally {
			in.close();
		}
	}
}
