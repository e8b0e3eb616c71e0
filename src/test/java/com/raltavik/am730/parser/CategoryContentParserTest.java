/*
 * Runs CategoryContentParser on an inline category XML. parse gives the compact header and
 * parseWithContent the category with its articles. An article without a title must make the read
 * throw Simple XML's ValueRequiredException.
 */
package com.raltavik.am730.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.ValueRequiredException;

import com.raltavik.am730.parser.CategoryContentParser.Category;
import com.raltavik.am730.parser.CategoryContentParser.CategoryCompact;

@RunWith(RobolectricTestRunner.class)
public class CategoryContentParserTest {
	/**
	 * Two articles: the first has detail, one image and a page number, while the second has only a
	 * title, which checks the defaults for missing parts.
	 */
	private static final String XML = "<category color=\"#cc0000\" date=\"20261212\" id=\"1\" name=\"港聞\" showad=\"1\">"
			+ "<news_content id=\"11\"><title>標題</title><detail>段落一\n段落二</detail>"
			+ "<images><image url=\"a.jpg\" caption=\"圖\"/></images><page_number>3</page_number></news_content>"
			+ "<news_content id=\"12\"><title>第二篇</title></news_content></category>";

	private static ByteArrayInputStream xml() {
		return new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsCompactAndFullCategory() throws Exception {
		CategoryCompact compact = new CategoryContentParser().parse(xml());
		assertEquals("港聞", compact.name);
		// showad="1" reads as true.
		assertTrue(compact.getShowAd());
		// "#cc0000" carries no alpha, so the expected int adds an opaque ff: 0xffcc0000.
		assertEquals(0xffcc0000, compact.getColor());

		Category category = new CategoryContentParser().parseWithContent(xml());
		assertEquals(2, category.newsContents.size());
		assertEquals("a.jpg", category.newsContents.get(0).images.get(0).url);
		assertEquals(3, category.newsContents.get(0).page_number);
		// A missing images element yields an empty list rather than null, and a missing
		// advertorial flag reads as false.
		assertTrue(category.newsContents.get(1).images.isEmpty());
		assertFalse(category.newsContents.get(1).getAdvertorial());
	}

	@Test(expected = ValueRequiredException.class)
	public void articleWithoutTitleFailsTheRead() throws Exception {
		// The news_content element here has no title child.
		new CategoryContentParser().parseWithContent(new ByteArrayInputStream(
				"<category color=\"#000000\" date=\"20261212\" id=\"1\" name=\"x\" showad=\"0\"><news_content id=\"1\"/></category>"
						.getBytes(StandardCharsets.UTF_8)));
	}
}
