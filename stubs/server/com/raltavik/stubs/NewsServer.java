/*
 * Stand-in for the newspaper's server: serves the sample editions that live as plain files under
 * stubs/editions/<yyyyMMdd>/ (edition.properties, cover.png and the folders text/, photo_thumb/,
 * photo/, paper_thumb/, paper/, column/). The edition list is made from the folders on disk, newest
 * first; each folder is served as a zip built from its files, and every file as itself. "{server}"
 * in the text files stands for this server's address. The JSON lists of the offline download
 * (/json/...) are made from the same editions. Also serves the in-house ad from stubs/ad.
 */
package com.raltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NewsServer implements HttpHandler {

	public static final String LIST_PATH = "/page_xml/getMobileNewsList.asp";
	public static final String IN_HOUSE_AD_PATH = "/ad/mobile_house_ad.png";

	private final File editions;
	private final File inHouseAd;
	private final String base;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean down;
	private volatile long zipDelayMillis;
	private volatile boolean zipsCut;

	NewsServer(File editions, File adFolder, String base) {
		this.editions = editions;
		this.inHouseAd = new File(adFolder, "mobile_house_ad.png");
		this.base = base;
	}

	/** The paths asked for so far, oldest first. */
	public List<String> getRequests() {
		return requests;
	}

	/** While down, every request is answered 503 Service Unavailable. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** Answers each zip only after the given time, like a slow network. */
	public void setZipDelay(long millis) {
		zipDelayMillis = millis;
	}

	/** While set, each zip is answered cut to half its length, like a file broken on the server. */
	public void setZipsCut(boolean cut) {
		zipsCut = cut;
	}

	/** The edition dates on disk, newest first. */
	public List<String> getDates() {
		String[] names = editions.list((dir, name) -> name.matches("\\d{8}") && new File(dir, name).isDirectory());
		List<String> dates = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		Collections.sort(dates, Collections.reverseOrder());
		return dates;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		try {
			if (down) {
				StubServer.send(exchange, 503, null, new byte[0], 0);
			} else if (path.equals(LIST_PATH)) {
				StubServer.send(exchange, 200, "text/xml; charset=utf-8", newsList().getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.startsWith("/json/")) {
				String json = JsonLists.answer(this, path.substring("/json/".length()));
				if (json == null)
					StubServer.send(exchange, 404, null, new byte[0], 0);
				else
					StubServer.send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals(IN_HOUSE_AD_PATH) && inHouseAd.isFile()) {
				StubServer.send(exchange, 200, "image/png", Files.readAllBytes(inHouseAd.toPath()), inHouseAd.lastModified());
			} else if (path.startsWith("/editions/") && !path.contains("..")) {
				File file = new File(editions, path.substring("/editions/".length()));
				File folder = new File(file.getParentFile(), file.getName().replaceFirst("\\.zip$", ""));
				if (file.isFile())
					StubServer.send(exchange, 200, null, read(file), file.lastModified());
				else if (path.endsWith(".zip") && folder.isDirectory()) {
					Thread.sleep(zipDelayMillis);
					byte[] zip = zip(folder);
					StubServer.send(exchange, 200, "application/zip", zipsCut ? Arrays.copyOf(zip, zip.length / 2) : zip, folder.lastModified());
				} else
					StubServer.send(exchange, 404, null, new byte[0], 0);
			} else {
				StubServer.send(exchange, 404, null, new byte[0], 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			StubServer.send(exchange, 500, null, new byte[0], 0);
		}
	}

	File getEditions() {
		return editions;
	}

	String getBase() {
		return base;
	}

	Properties edition(String date) throws IOException {
		Properties edition = new Properties();
		try (InputStream is = new FileInputStream(new File(new File(editions, date), "edition.properties"))) {
			edition.load(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
		}
		return edition;
	}

	private String newsList() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NewsList>\n");
		for (String date : getDates()) {
			Properties edition = edition(date);
			String url = base + "/editions/" + date + "/";
			xml.append("<CPDate>")
					.append("<CPubDate>").append(date).append("</CPubDate>")
					.append("<CPubPage>").append(url).append("cover.png</CPubPage>")
					.append("<CIssueName>").append(edition.getProperty("issue")).append("</CIssueName>")
					.append("<CZipText>").append(url).append("text.zip</CZipText>")
					.append("<CZipColumn>").append(url).append("column.zip</CZipColumn>")
					.append("<CZipPhoto1>").append(url).append("photo_thumb.zip</CZipPhoto1>")
					.append("<CZipPhoto2>").append(url).append("photo.zip</CZipPhoto2>")
					.append("<CZipNewspaper1>").append(url).append("paper_thumb.zip</CZipNewspaper1>")
					.append("<CZipNewspaper2>").append(url).append("paper.zip</CZipNewspaper2>")
					.append("<CLastModify>").append(edition.getProperty("modified")).append("</CLastModify>")
					.append("</CPDate>\n");
		}
		return xml.append("</NewsList>\n").toString();
	}

	/** A text file with "{server}" replaced by this server's address; any other file as it is. */
	byte[] read(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		String name = file.getName();
		if (name.endsWith(".xml") || name.endsWith(".json"))
			return new String(data, StandardCharsets.UTF_8).replace("{server}", base).getBytes(StandardCharsets.UTF_8);
		return data;
	}

	private byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			addToZip(zos, folder, "");
		}
		return bos.toByteArray();
	}

	private void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zos, file, prefix + file.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + file.getName()));
				zos.write(read(file));
				zos.closeEntry();
			}
		}
	}
}
