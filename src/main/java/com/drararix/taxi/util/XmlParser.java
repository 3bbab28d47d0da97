package com.drararix.taxi.util;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches an XML document over HTTP and reads values out of its elements.
 */
public class XmlParser {

	private static final Logger logger = Logger.getLogger(XmlParser.class.getName(), Constants.LOG_LEVEL);

	/**
	 * Returns the body of the answer, or null when it can't be fetched.
	 */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			logger.error("Got exception while fetching [" + url + "].", e);
			return null;
		}
	}

	/**
	 * Returns the parsed document, or null when the text is not XML.
	 */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			logger.error("Got exception while parsing XML.", e);
			return null;
		}
	}

	/**
	 * The text of the element's first child element of that name, or "" when it has none.
	 */
	public String getValue(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	/**
	 * The element's attribute of that name, else the text of its child element of that name, else "".
	 */
	public String getChildNodeValue(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : getValue(element, name);
	}
}
