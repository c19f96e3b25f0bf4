/* Stand-in for the management server's reader of a management processor's description page. */
package com.hp.mx.core.tools.identification.mgmtproc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MgmtProcessorParser {
	private String xmlData;

	/** An HTTP GET of the page; null when the request fails. */
	public String sendTheRequest(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** The parsed root element; null when the data does not parse. */
	public Element getXmlRootElement() {
		try {
			return new SAXBuilder().build(new StringReader(xmlData)).getRootElement();
		} catch (Exception e) {
			return null;
		}
	}
}
