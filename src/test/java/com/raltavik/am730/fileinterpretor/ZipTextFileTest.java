/*
 * Reads edition text archives with ZipTextFile. One archive is copied from the stub server's
 * text.zip for edition 20261211 and checked for its categories, a category's articles and image
 * links, the page index and the paper page names. The other is built here with only a category
 * entry and must throw FileNotFoundException when the page index is asked for.
 */
package com.raltavik.am730.fileinterpretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltavik.am730.Device;
import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipTextFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheEditionsTextZip() throws Exception {
		// The stub server is started here because this class has no setUp.
		StubServer server = Device.start();
		File zip = folder.newFile("text_content.zip");
		try (InputStream is = new URL(server.base + "/editions/20261211/text.zip").openStream()) {
			Files.copy(is, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		ZipTextFile text = new ZipTextFile(zip, null);

		ArrayList<CategoryContentParser.CategoryCompact> categories = text.getCompactCategories();
		assertEquals(3, categories.size());
		assertEquals("港聞", categories.get(0).name);
		// The second category is stored at category/02_world.xml.
		assertEquals("category/02_world.xml", categories.get(1).zipPath);

		CategoryContentParser.Category world = text.getCategory(categories.get(1).zipPath);
		assertEquals(3, world.newsContents.size());
		assertTrue(world.newsContents.get(0).images.get(0).url.startsWith(server.base + "/editions/20261211/photo/"));

		// Four index entries, the third with page number 3.
		assertEquals(4, text.getNewsIndex().size());
		assertEquals(3, text.getNewsIndex().get(2).PageNo);
		assertEquals(4, text.getNewsPaperNames().size());
		assertTrue(text.getNewsPaperNames().get(0).PageNewspaper.endsWith("/paper/p01.png"));
	}

	@Test(expected = FileNotFoundException.class)
	public void aZipWithoutThePageIndexFails() throws Exception {
		// Holds just one category file, so the archive has no page index.
		File zip = folder.newFile("empty.zip");
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			zos.putNextEntry(new ZipEntry("category/01.xml"));
			zos.write("<category color=\"#000000\" date=\"20261211\" id=\"1\" name=\"x\" showad=\"0\"/>".getBytes("UTF-8"));
			zos.closeEntry();
		}
		new ZipTextFile(zip, null).getNewsIndex();
	}
}
