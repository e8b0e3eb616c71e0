/*
 * Part of the news server stand-in (NewsServer): the JSON lists that the settings screen's offline
 * download reads, made from the sample editions on disk. datelist.json and fliplist.json list the
 * editions, newest first; <date>/<category>.json holds a category's articles and <date>/flip.json
 * the paper's pages.
 */
package com.raltavik.stubs;

import com.google.gson.Gson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

class JsonLists {

	static String answer(NewsServer news, String name) throws Exception {
		String base = news.getBase();
		if (name.equals("datelist.json") || name.equals("fliplist.json")) {
			List<Object> list = new ArrayList<Object>();
			for (String date : news.getDates()) {
				Properties edition = news.edition(date);
				String url = base + "/editions/" + date + "/";
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("date", date);
				item.put("lastUpdate", edition.getProperty("modified"));
				if (name.equals("datelist.json")) {
					item.put("cover1", url + "cover.png");
					item.put("cover2", url + "cover.png");
					List<Object> sections = new ArrayList<Object>();
					for (Element category : categories(news, date)) {
						Map<String, Object> section = new LinkedHashMap<String, Object>();
						section.put("sectionID", category.getAttribute("id"));
						section.put("name", category.getAttribute("name"));
						section.put("color", category.getAttribute("color"));
						section.put("icon1", url + "column/col_logo.png");
						section.put("icon2", url + "column/col_logo.png");
						section.put("datesec_xml", base + "/json/" + date + "/" + category.getAttribute("id") + ".json");
						sections.add(section);
					}
					item.put("sections", sections);
				} else {
					item.put("date_xml", base + "/json/" + date + "/flip.json");
					item.put("cover_thumb", url + "paper_thumb/p01.png");
					item.put("cover_large", url + "paper/p01.png");
				}
				list.add(item);
			}
			return new Gson().toJson(list);
		}
		String[] parts = name.split("/");
		if (parts.length != 2 || !news.getDates().contains(parts[0]))
			return null;
		String date = parts[0];
		if (parts[1].equals("flip.json")) {
			Document pages = parse(news, new File(news.getEditions(), date + "/text/newspaper_pages.xml"));
			NodeList indexes = pages.getElementsByTagName("PageIndex");
			List<String> thumbs = new ArrayList<String>(), larges = new ArrayList<String>(), titles = new ArrayList<String>();
			for (int i = 0; i < indexes.getLength(); i++) {
				Element page = (Element) indexes.item(i);
				thumbs.add(text(page, "PageThumb"));
				larges.add(text(page, "PageNewspaper"));
				titles.add(text(page, "PageSec"));
			}
			Map<String, Object> flip = new LinkedHashMap<String, Object>();
			flip.put("date", date);
			flip.put("lastUpdate", news.edition(date).getProperty("modified"));
			flip.put("ttlpage", String.valueOf(indexes.getLength()));
			flip.put("page_thumb", thumbs);
			flip.put("page_large", larges);
			flip.put("page_titles", titles);
			return new Gson().toJson(flip);
		}
		for (Element category : categories(news, date)) {
			if (!parts[1].equals(category.getAttribute("id") + ".json"))
				continue;
			List<Object> articles = new ArrayList<Object>();
			NodeList contents = category.getElementsByTagName("news_content");
			for (int i = 0; i < contents.getLength(); i++) {
				Element content = (Element) contents.item(i);
				Map<String, Object> article = new LinkedHashMap<String, Object>();
				article.put("articleID", content.getAttribute("id"));
				article.put("newspaperPage", text(content, "page_number"));
				article.put("articleURL", text(content, "article_url"));
				article.put("title", text(content, "title"));
				article.put("content", text(content, "detail"));
				article.put("thumbnail", text(content, "thumbnail"));
				if (!text(content, "logo").isEmpty()) {
					Map<String, Object> column = new LinkedHashMap<String, Object>();
					column.put("colName", category.getAttribute("name"));
					column.put("authorLogo", text(content, "logo"));
					article.put("column", column);
				}
				List<Object> images = new ArrayList<Object>();
				NodeList imageNodes = content.getElementsByTagName("image");
				for (int j = 0; j < imageNodes.getLength(); j++) {
					Element image = (Element) imageNodes.item(j);
					String large = image.getAttribute("url");
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("thumb", large.replace("/photo/", "/photo_thumb/"));
					item.put("large", large);
					item.put("caption", image.getAttribute("caption"));
					images.add(item);
				}
				article.put("images", images);
				articles.add(article);
			}
			Map<String, Object> section = new LinkedHashMap<String, Object>();
			section.put("sectionID", category.getAttribute("id"));
			section.put("sectionName", category.getAttribute("name"));
			section.put("date", date);
			section.put("articleItems", articles);
			return new Gson().toJson(section);
		}
		return null;
	}

	private static List<Element> categories(NewsServer news, String date) throws Exception {
		List<Element> categories = new ArrayList<Element>();
		File[] files = new File(news.getEditions(), date + "/text/category").listFiles();
		java.util.Arrays.sort(files);
		for (File file : files)
			categories.add(parse(news, file).getDocumentElement());
		return categories;
	}

	private static Document parse(NewsServer news, File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(news.read(file)));
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
