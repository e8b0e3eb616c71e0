/*
 * Plain stand-in for the AmazeAd ad server (an ad service is not rebuilt): answers the banner
 * settings written in stubs/ads/initBanner.txt ("trademark||interval"), gives each zone the
 * campaign written in stubs/ads/<kind>_<zone>.txt ("||" fields, see com.privevan.ad.ABNP and
 * CrazyAd) or NO_CAMPAIGN, serves the images and landing page there, and records the click and
 * close tracking calls.
 */
package com.raltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer implements HttpHandler {

	private final File folder;
	private final String base;
	private final List<String> trackingCalls = Collections.synchronizedList(new ArrayList<String>());

	AdServer(File folder, String base) {
		this.folder = folder;
		this.base = base;
	}

	/** The click and close tracking calls received, as "clickBanner.php?..." and "closeBanner.php?...". */
	public List<String> getTrackingCalls() {
		return trackingCalls;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/api/adsrv/".length());
		String query = exchange.getRequestURI().getRawQuery();
		String answer;
		if (name.equals("initBanner.php")) {
			answer = read(new File(folder, "initBanner.txt"));
		} else if (name.equals("clickBanner.php") || name.equals("closeBanner.php")) {
			trackingCalls.add(name + "?" + query);
			answer = "OK";
		} else if (name.endsWith("Banner.php")) {
			String kind = name.equals("getIBNPBanner.php") ? "abnp" : name.equals("getCrazyAdBanner.php") ? "crazy" : "box";
			File campaign = new File(folder, kind + "_" + parameter(query, "zone") + ".txt");
			answer = campaign.isFile() ? read(campaign) : "NO_CAMPAIGN";
		} else {
			File file = new File(folder, name);
			if (name.contains("..") || !file.isFile()) {
				StubServer.send(exchange, 404, null, new byte[0], 0);
			} else {
				StubServer.send(exchange, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "image/png",
						Files.readAllBytes(file.toPath()), 0);
			}
			return;
		}
		StubServer.send(exchange, 200, "text/plain; charset=utf-8", answer.replace("{server}", base).getBytes(StandardCharsets.UTF_8), 0);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	private static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return "";
	}
}
