/*
 * Each public method opens the zip, parses one or more entries with the matching parser and closes
 * the zip again, so no ZipFile is kept between calls and every call rereads the archive.
 * getCompactCategories lists the category entries and records each one's path, which getCategory
 * later takes to parse that category with its content.
 */
package com.raltavik.am730.fileinterpretor;

import android.content.res.Resources;

import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.am730.parser.NewsPaperIndexParser;
import com.raltavik.am730.parser.NewsPaperPageSecNameParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an edition's text zip: the page index ({@link #NEWS_INDEX}), the paper's page list
 * ({@link #NEWSPAPER_PAGES}) and one XML per category under {@link #CATEGORY_FOLDER}, in name order.
 */
public class ZipTextFile {

	private static final String NEWS_INDEX = "news_index.xml";
	private static final String NEWSPAPER_PAGES = "newspaper_pages.xml";
	private static final String CATEGORY_FOLDER = "category/";

	private final File file;

	public ZipTextFile(File file, Resources resources) {
		this.file = file;
	}

	public ArrayList<NewsPaperIndexParser.News.NewsIndex> getNewsIndex() throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			// The parser must read the stream fully here, because the finally block closes the zip
			// and the entry's stream with it.
			return new NewsPaperIndexParser().parse(open(zip, NEWS_INDEX)).newsIndexes;
		} finally {
			zip.close();
		}
	}

	public ArrayList<NewsPaperPageSecNameParser.News.PageIndex> getNewsPaperNames() throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			return new NewsPaperPageSecNameParser().parse(open(zip, NEWSPAPER_PAGES)).newsIndexes;
		} finally {
			zip.close();
		}
	}

	/** The categories without their articles; each one's zipPath names its entry for getCategory. */
	public ArrayList<CategoryContentParser.CategoryCompact> getCompactCategories() throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			ArrayList<String> names = new ArrayList<String>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Matches by prefix and suffix, so XML files in subfolders of category/ are
				// included too.
				if (name.startsWith(CATEGORY_FOLDER) && name.endsWith(".xml"))
					names.add(name);
			}
			// Sorting is by string, so "category/10.xml" comes before "category/2.xml".
			Collections.sort(names);
			ArrayList<CategoryContentParser.CategoryCompact> categories = new ArrayList<CategoryContentParser.CategoryCompact>();
			for (String name : names) {
				CategoryContentParser.CategoryCompact category = new CategoryContentParser().parse(open(zip, name));
				// zipPath is set after parsing so that getCategory can reopen the same entry.
				category.zipPath = name;
				categories.add(category);
			}
			return categories;
		} finally {
			zip.close();
		}
	}

	public CategoryContentParser.Category getCategory(String zipPath) throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			CategoryContentParser.Category category = new CategoryContentParser().parseWithContent(open(zip, zipPath));
			category.zipPath = zipPath;
			return category;
		} finally {
			zip.close();
		}
	}

	private static InputStream open(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		// A missing entry raises FileNotFoundException carrying the entry name, so no null stream
		// is returned.
		if (entry == null)
			throw new FileNotFoundException(name);
		return zip.getInputStream(entry);
	}
}
