/*
 * Tests for reading articles: opening one from the home grid, its paragraphs, links and image, the
 * title list on large screens, sharing, the image viewer's zoom and pan, the jump to the paper
 * page, the images setting, and images taken from a cached photo zip. The helpers open an article,
 * find the pager page on screen and wait for its text. touch, pinchOut and drag build raw
 * multi-touch events for gestures.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.flipper.ReaderView;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {

	private StubServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		main = Device.home(Device.launch());
	}

	/**
	 * The grid position is the article's index, and the activity is built from the intent that the
	 * tap started.
	 */
	private ContentActivity open(int article) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		grid.performItemClick(null, article, article);
		Intent intent = Device.nextStarted("ContentActivity", ContentActivity.class);
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	/** The article page on screen. */
	private static View shown(ContentActivity content) {
		// The pager keeps neighbouring pages as children. The one whose left edge equals the
		// scroll offset is on screen. The result is null when no page lines up, for example before
		// layout.
		ViewPager pager = (ViewPager) content.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		return null;
	}

	private static List<TextView> article(ContentActivity content, String firstParagraph) {
		// The wait is on the page's text because the content loads asynchronously and the pager
		// may still show the previous page.
		Device.waitFor("the article's paragraphs", () -> shown(content) != null
				&& Views.strings(shown(content).findViewById(android.R.id.list)).toString().contains(firstParagraph));
		// The texts are in the same order as Views.strings, so an index found in the strings picks
		// the matching TextView.
		return Views.texts(shown(content).findViewById(android.R.id.list));
	}

	private static AsyncImageView image(ContentActivity content) {
		// Null when the shown page has no image view.
		return (AsyncImageView) shown(content).findViewById(R.id.aimgThumbnail);
	}

	@Test
	public void aTitleOpensTheArticleWithItsParagraphsLinksAndImage() {
		ContentActivity content = open(0);
		List<TextView> texts = article(content, "這是第一段");
		// on a phone the article fills the width, with no title list
		assertEquals(null, content.findViewById(R.id.listview));
		// On a phone the pager's width equals the window's width.
		assertEquals(content.getWindow().getDecorView().getWidth(), content.findViewById(R.id.viewPager).getWidth());
		List<String> strings = Views.strings(shown(content).findViewById(android.R.id.list));
		assertTrue(strings.contains("港聞"));
		assertTrue(strings.contains("政府公布新一份施政報告（12日）"));
		assertTrue(strings.contains("港聞圖片1"));
		TextView first = texts.get(strings.indexOf("政府公布新一份施政報告（12日）。這是第一段，內有相關連結。"));
		// Exactly one clickable span. Its onClick starts a view intent for the link.
		ClickableSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(first);
		assertEquals("http://www.news.example/more/news",
				shadowOf(content).getNextStartedActivity().getData().toString());
		Device.waitFor("the article's image", () -> image(content).getDrawable() != null);

		ViewPager pager = (ViewPager) content.findViewById(R.id.viewPager);
		// Without a smooth scroll the new page lines up at once, so shown() can find it.
		pager.setCurrentItem(1, false);
		article(content, "港鐵新線下月通車（12日）。第一段內容。");
		// The second article has no image view.
		assertEquals(null, image(content));
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheTitleListPicksTheArticle() {
		ContentActivity content = open(0);
		article(content, "這是第一段");
		ListView titles = (ListView) content.findViewById(R.id.listview);
		// The list shows three titles. Tapping item 2 must select the third article.
		Device.waitFor("the titles", () -> titles.getChildCount() == 3);
		assertEquals("天文台料本週轉涼（12日）", ((TextView) titles.getChildAt(2).findViewById(R.id.txtTitle)).getText().toString());
		titles.performItemClick(titles.getChildAt(2), 2, 2);
		// the pager scrolls to the article; Robolectric draws no frames for its smooth scroll
		assertEquals(2, ((ViewPager) content.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void shareSendsTheArticlesUrlAndTitle() throws Exception {
		ContentActivity content = open(0);
		article(content, "這是第一段");
		// the share item's provider keeps the intent in ActionBarSherlock's chooser model
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", android.content.Context.class, String.class);
		get.setAccessible(true);
		java.lang.reflect.Method getIntent = model.getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(get.invoke(null, content,
				com.actionbarsherlock.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("[am730] 政府公布新一份施政報告（12日）", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text begins with the article's link, then a newline.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.news.example/article/20261212/news/1\n"));
	}

	@Test
	public void anImageOpensTheViewerWithItsCaption() {
		ContentActivity content = open(0);
		article(content, "這是第一段");
		Device.waitFor("the article's image", () -> image(content).getDrawable() != null);
		image(content).performClick();
		Intent intent = Device.nextStarted("ImageViewerActivity", ImageViewerActivity.class);
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		assertEquals("港聞圖片1", ((TextView) viewer.findViewById(R.id.txtCaption)).getText().toString());
		ReaderView reader = (ReaderView) viewer.findViewById(R.id.readerView);
		Device.waitFor("the image", () -> reader.getSelectedView() != null
				&& ((AsyncImageView) reader.getSelectedView()).getDrawable() != null);
		View image = reader.getSelectedView();
		int width = image.getWidth();
		pinchOut(reader);
		// Zooming in makes the image wider than before.
		Device.waitFor("the zoom", () -> image.getWidth() > width);
		int left = image.getLeft();
		drag(reader, 40);
		Device.waitFor("the pan", () -> image.getLeft() != left);
		// A 40 px drag to the right moves the left edge by 40 but never past 0. A left of -150
		// becomes -110, and a left of -20 becomes 0.
		assertEquals(Math.min(0, left + 40), image.getLeft());
	}

	private static MotionEvent touch(long time, int action, float... xy) {
		// xy holds an x, y pair for each finger, so six values make three pointers. Each pointer's
		// id equals its index, and the event is stamped with one time for both its down time and
		// event time.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers move apart over the view's centre. */
	private static void pinchOut(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long time = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, x - 100, y));
		// The second finger goes down as pointer index 1, encoded in the action's pointer-index
		// bits.
		view.dispatchTouchEvent(touch(time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
		// Each move spreads the fingers 20 px further on each side. After five moves they are 400
		// px apart instead of 200.
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(touch(time + 10 + 20 * i, MotionEvent.ACTION_MOVE, x - 100 - 20 * i, y, x + 100 + 20 * i, y));
		// Pointer index 1 lifts first, then the last finger ends the gesture.
		view.dispatchTouchEvent(touch(time + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 200, y, x + 200, y));
		view.dispatchTouchEvent(touch(time + 210, MotionEvent.ACTION_UP, x - 200, y));
	}

	/** One finger drags across the view by dx. */
	private static void drag(View view, int dx) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long time = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, x, y));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(touch(time + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y));
		view.dispatchTouchEvent(touch(time + 100, MotionEvent.ACTION_UP, x + dx, y));
	}

	@Test
	public void thePaperEditionOpensAtTheArticlesPage() {
		ContentActivity content = open(0);
		article(content, "這是第一段");
		content.getSupportActionBar().setSelectedNavigationItem(1);
		Intent intent = Device.nextStarted("FlipperActivity", FlipperActivity.class);
		assertEquals("20261212", ((CPDate) intent.getSerializableExtra("CPDate")).CPubDate);
		// The paper screen opens on the article's page, index 1.
		assertEquals(1, intent.getIntExtra("PageTag", -1));
	}

	@Test
	public void noImagesWhenImagesAreOff() {
		// commit() stores the setting before the article is opened and reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putBoolean(main.getString(R.string.key_load_images), false).commit();
		ContentActivity content = open(0);
		article(content, "這是第一段");
		assertEquals(null, image(content));
		// With images off, the caption is not shown either.
		assertFalse(Views.strings(shown(content).findViewById(android.R.id.list)).contains("港聞圖片1"));
	}

	@Test
	public void imagesComeFromThePhotoZipBeforeTheServer() throws Exception {
		CPDate cpDate = main.getCPDate();
		File zip = new File(Commons.getCacheFolderByCPubDate(main, cpDate), "text_content_photo.zip");
		// Copies the server's photo zip into the edition's folder under the name that the app
		// looks for.
		try (InputStream is = new URL(server.base + "/editions/20261212/photo.zip").openStream()) {
			Files.copy(is, zip.toPath());
		}
		server.news.getRequests().clear();
		ContentActivity content = open(0);
		article(content, "這是第一段");
		Device.waitFor("the article's image", () -> image(content).getDrawable() != null);
		// The image is shown without any request for its own file, so it came from the zip.
		assertFalse(server.news.getRequests().contains("/editions/20261212/photo/20261212_news_1.png"));
	}
}
