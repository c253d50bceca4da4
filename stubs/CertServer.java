import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the certificate server of the credit licence: an HTTP server on 127.0.0.1 that
 * answers every GET with 8 bytes that do not begin with "OK", so the licence is always refused.
 * Usage: java stubs/CertServer.java PORT
 */
public class CertServer {

	static final byte[] REFUSAL = "NG000000".getBytes();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, REFUSAL.length);
				OutputStream out = exchange.getResponseBody();
				out.write(REFUSAL);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
