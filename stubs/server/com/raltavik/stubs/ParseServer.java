/*
 * Plain stand-in for the Parse push server: saves the app's installation and its channel changes
 * (the subscribe and unsubscribe of the settings screen) and answers as Parse does; what was saved
 * can be read back.
 */
package com.raltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParseServer implements HttpHandler {

	private final List<String> savedInstallations = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean refusing;

	/** While refusing, every request is turned down with a Parse error, which the app does not retry. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	/** The bodies of the installation saves received, oldest first. */
	public List<String> getSavedInstallations() {
		return savedInstallations;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String now = Instant.now().toString();
		if (refusing) {
			StubServer.send(exchange, 400, "application/json", "{\"code\":1,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8), 0);
		} else if (path.startsWith("/parse/classes/_Installation")) {
			savedInstallations.add(body);
			boolean created = "POST".equals(exchange.getRequestMethod());
			// Every new installation gets the objectId installation1 here, unlike Parse, which
			// gives each new object its own id.
			String answer = created ? "{\"objectId\":\"installation1\",\"createdAt\":\"" + now + "\"}"
					: "{\"updatedAt\":\"" + now + "\"}";
			StubServer.send(exchange, created ? 201 : 200, "application/json", answer.getBytes(StandardCharsets.UTF_8), 0);
		} else {
			StubServer.send(exchange, 404, "application/json", "{\"code\":101,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), 0);
		}
	}
}
