/*
 * Stand-in servers for this program, for the tests and the start command: one local HTTP server on
 * a free port that answers for the news server (NewsServer, working from the sample editions under
 * stubs/editions), the ad server (AdServer, a plain stand-in) and the Parse push server
 * (ParseServer, a plain stand-in). start() points the app's server setting, the system property
 * am730.server, at it.
 */
package com.raltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer {

	public static final String SERVER_SETTING = "am730.server";

	private static StubServer instance;

	public final String base;
	public final NewsServer news;
	public final AdServer ads;
	public final ParseServer parse;
	private final HttpServer server;

	private StubServer(File stubs) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		news = new NewsServer(new File(stubs, "editions"), new File(stubs, "ad"), base);
		ads = new AdServer(new File(stubs, "ads"), base);
		parse = new ParseServer();
		server.createContext("/", news);
		server.createContext("/api/adsrv/", ads);
		server.createContext("/parse/", parse);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** Starts the servers once for this JVM, from the stubs folder of the project, and points the app at them. */
	public static synchronized StubServer start() throws IOException {
		if (instance == null) {
			instance = new StubServer(new File(System.getProperty("user.dir"), "stubs"));
			System.setProperty(SERVER_SETTING, instance.base);
		}
		return instance;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body, long lastModified) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		if (lastModified > 0)
			exchange.getResponseHeaders().set("Last-Modified",
					java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
							java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(lastModified), java.time.ZoneOffset.UTC)));
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}
}
