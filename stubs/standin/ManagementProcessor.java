/*
 * Stand-in for a management processor's description page, /xmldata?item=All over HTTP on
 * 127.0.0.1, the one part of the device that ConnectoriLORIBCL.identifyNode reads: the server's
 * product name (HSI/SPN) and MP/IPM or MP/HWRI. Nothing else of the processor is stood in for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ManagementProcessor {
	private final HttpServer server;
	private volatile String description = "<RIMP/>";

	public ManagementProcessor(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/xmldata", this::answer);
		server.start();
	}

	/** What the page says; a null ipm or hardwareRevision leaves that tag out. */
	public void describe(String productName, String ipm, String hardwareRevision) {
		description = "<RIMP><HSI><SPN>" + productName + "</SPN></HSI><MP>"
			+ ((ipm == null) ? "" : "<IPM>" + ipm + "</IPM>")
			+ ((hardwareRevision == null) ? "" : "<HWRI>" + hardwareRevision + "</HWRI>")
			+ "</MP></RIMP>";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = description.getBytes("UTF-8");
		boolean all = "item=All".equals(exchange.getRequestURI().getQuery());
		exchange.sendResponseHeaders(all ? 200 : 404, all ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		if (all)
			out.write(body);
		out.close();
	}
}
