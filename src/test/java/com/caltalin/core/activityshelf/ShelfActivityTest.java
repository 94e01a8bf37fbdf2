package com.caltalin.core.activityshelf;

import static com.caltalin.core.activityshelf.ShelfRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltalin.core.application.Settings;
import com.caltalin.core.model.book.Book;
import com.caltalin.core.model.library.Coords;
import com.caltalin.core.model.library.LibraryModel;
import com.caltalin.core.model.shelf.ShelfModel;
import com.caltalin.core.resources.FileManager;
import com.caltalin.core.resources.Quality;
import com.caltalin.core.resources.ResourceClass;
import com.caltalin.core.resources.ResourceDefinition;
import com.caltalin.core.tools.ActivityUtils;
import com.mediaparts.visionkit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The shelf screen's jobs, run from ShelfActivity against the library server's stand-in in
 * stubs/library, read through a file: URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShelfActivityTest {
	ActivityController<ShelfActivity> controller;
	ShelfActivity activity;
	LibraryManager manager;
	LibraryModel model;
	ShelfModel shelf;

	@Before
	public void reset() throws Exception {
		// The singletons outlive a test in Robolectric's sandbox: each test starts with new ones.
		for(String[] singleton : new String[][] {{"model.library.LibraryModel", "libraryModel"}, {"model.shelf.ShelfModel", "sharedModel"}}) {
			java.lang.reflect.Field f = Class.forName("com.caltalin.core." + singleton[0]).getDeclaredField(singleton[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		MiniBitmapCache.getInstance().evictAll();
		Settings s = Settings.getSettings();
		s.libraryUrl = new File("stubs/library").toURI().toString();
		s.getBannerInfoFromXml = false;
		s.bannerTitle = "";
		s.bannerUrl = "";
		s.flurryStatisticEnabled = false;
	}

	void open() throws Exception {
		controller = Robolectric.buildActivity(ShelfActivity.class).setup();
		activity = controller.get();
		manager = activity.libraryManager;
		model = LibraryModel.getLibraryModel();
		shelf = ShelfModel.getSharedModel();
		idleUntil(() -> cell(1, 2) != null && name(cell(1, 2)).length() > 0);
	}

	static void settle() throws InterruptedException {
		for(int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	View row(int category) {
		return ActivityUtils.getLiveListChild(manager.list, category);
	}

	View cell(int category, int book) {
		return manager.getShelfItem(new Coords(category, book));
	}

	static String name(View cell) {
		return ((TextView) cell.findViewById(R.id.bookName)).getText().toString();
	}

	static int visibility(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	@Test
	public void opensTheShelfWithOneRowPerCategory() throws Exception {
		// The load is held back until the screen has shown that the library is not loaded.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		manager = Robolectric.buildActivity(ShelfActivity.class).setup().get().libraryManager;
		assertEquals(View.INVISIBLE, manager.list.getVisibility());
		assertEquals(View.VISIBLE, manager.loading.getVisibility());
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		open();

		assertEquals(View.VISIBLE, manager.list.getVisibility());
		assertEquals(View.INVISIBLE, manager.loading.getVisibility());
		assertEquals("Demo Reader", ((TextView) manager.header.findViewById(R.id.Shelf_ProfileHeaderLabel)).getText().toString());
		assertEquals("Novels", ((TextView) row(0).findViewById(R.id.Shelf_CategoryName)).getText().toString());
		assertEquals("Comics", ((TextView) row(1).findViewById(R.id.Shelf_CategoryName)).getText().toString());
		assertEquals(View.VISIBLE, visibility(row(0), R.id.Shelf_LibraryPagerIndicator));
		assertEquals(View.GONE, visibility(row(1), R.id.Shelf_LibraryPagerIndicator));
		assertEquals("Dune Sea", name(cell(0, 0)));
		assertEquals("Lost Issue", name(cell(1, 2)));
		assertEquals(View.INVISIBLE, visibility(cell(0, 0), R.id.ShelfItem_BookSavedIcon));
	}

	@Test
	public void anEmptyLibraryShowsTheHeaderAlone() throws Exception {
		File server = Files.createTempDirectory("library").toFile();
		new File(server, "users").mkdir();
		Files.writeString(new File(server, "users/demo.json").toPath(), "{\"name\": \"Nobody\", \"categories\": []}");
		Settings.getSettings().libraryUrl = server.toURI().toString();
		manager = Robolectric.buildActivity(ShelfActivity.class).setup().get().libraryManager;
		idleUntil(() -> LibraryModel.getLibraryModel().loaded);

		assertEquals(View.VISIBLE, manager.list.getVisibility());
		assertEquals("Nobody", ((TextView) manager.header.findViewById(R.id.Shelf_ProfileHeaderLabel)).getText().toString());
		assertNull(row(0).findViewById(R.id.Shelf_LibraryPager));
	}

	@Test
	public void swipingAPagerShowsItsPageAndLogsTheSwipe() throws Exception {
		Settings.getSettings().flurryStatisticEnabled = true;
		open();
		ViewPager pager = (ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, ((ViewPager) row(1).findViewById(R.id.Shelf_LibraryPager)).getAdapter().getCount());
		assertEquals(View.GONE, visibility(row(1), R.id.Shelf_SecondRow));

		pager.setCurrentItem(1);
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(6, (int) LibraryManager.categoriesAt.get(0));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.matches("category_section_changed \\{.*\\}"));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("target=1"));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("id=novels"));
		// The last page holds the two books left; its other cells are hidden.
		assertEquals("Last Lantern", name(cell(0, 7)));
		assertEquals(View.VISIBLE, cell(0, 6).getVisibility());
		assertEquals(View.GONE, pager.findViewWithTag(new Coords(0, 1)).findViewWithTag(2).getVisibility());

		manager.rebuild();
		settle();
		assertEquals(1, ((ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager)).getCurrentItem());
	}

	@Test
	public void aPageNotLoadedShowsItsSpinnerUntilItsBooksArrive() throws Exception {
		open();
		model.categories.get(0).books[7] = null;
		manager.updateView(0, 1);
		View page = ((ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager)).findViewWithTag(new Coords(0, 1));
		assertEquals(View.VISIBLE, visibility(page, R.id.Shelf_PageCircle));
		assertEquals(View.GONE, page.findViewWithTag(0).getVisibility());

		idleUntil(() -> model.categories.get(0).books[7] != null);
		settle();
		assertEquals(View.INVISIBLE, visibility(page, R.id.Shelf_PageCircle));
		assertEquals("Last Lantern", name(cell(0, 7)));
	}

	@Test
	public void coversAreDownloadedAndShownFittedToTheCell() throws Exception {
		open();
		idleUntil(() -> model.downloadedThumbnails.size() == 11);
		settle();

		ResourceDefinition r = new ResourceDefinition();
		r.bookId = "n1";
		r.rclass = ResourceClass.BOOKTHUMB;
		r.quality = Quality.THUMBNAIL;
		assertTrue(FileManager.getSharedManager().fileExists(r));
		ImageView cover = (ImageView) cell(0, 0).findViewById(R.id.bookCover);
		assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, visibility(cell(0, 0), R.id.ShelfItem_NoThumb));
		float[] m = new float[9];
		cover.getImageMatrix().getValues(m);
		assertEquals(cover.getHeight(), m[5] + 80 * m[0], 1);

		// The book without a thumbnail keeps the placeholder until its first page is saved.
		assertEquals(View.VISIBLE, visibility(cell(0, 7), R.id.ShelfItem_NoThumb));
		shelf.addBookFromUrl("n8");
		idleUntil(() -> shelf.savedBooks.contains("n8"));
		manager.updateView(0, 1);
		idleUntil(() -> MiniBitmapCache.getInstance().getBitmapFromMemCache("n8") != null);
		settle();
		assertEquals(90, ((BitmapDrawable) ((ImageView) cell(0, 7).findViewById(R.id.bookCover)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void thumbnailsComeFromTheCurrentAndNextPageOfTheRows() throws Exception {
		open();
		idleUntil(() -> model.downloadedThumbnails.size() == 11);
		model.downloadedThumbnails.remove("n2");
		model.downloadedThumbnails.remove("c3");
		assertEquals(new Coords(0, 1), manager.getNextDownload(null));
		LibraryManager.categoriesAt.set(0, 6);
		assertEquals(new Coords(1, 2), manager.getNextDownload(null));
		model.downloadedThumbnails.add("c3");
		assertNull(manager.getNextDownload(null));
	}

	@Test
	public void tappingTheHeaderOpensTheProfile() throws Exception {
		open();
		manager.header.performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost:8080/", i.getDataString());
	}

	@Test
	public void aBannerFromSettingsOpensOnlyWhenItHasAUrl() throws Exception {
		Settings.getSettings().getBannerInfoFromXml = true;
		Settings.getSettings().bannerTitle = "Banner";
		open();
		assertEquals("Banner", ((TextView) manager.header.findViewById(R.id.Shelf_ProfileHeaderLabel)).getText().toString());
		manager.header.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		Settings.getSettings().bannerUrl = "http://localhost:8080/banner";
		manager.header.performClick();
		assertEquals("http://localhost:8080/banner", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void tappingABookDownloadsItToTheShelf() throws Exception {
		open();
		cell(0, 0).performClick();
		idleUntil(() -> shelf.savedBooks.contains("n1"));
		settle();

		assertEquals(2, shelf.activeBookControllers.get("n1").pagesDownloaded);
		assertEquals(View.VISIBLE, visibility(cell(0, 0), R.id.ShelfItem_BookSavedIcon));
		assertEquals(View.GONE, visibility(cell(0, 0), R.id.ShelfItem_DownloadBar));
		ResourceDefinition r = new ResourceDefinition();
		r.bookId = "n1";
		r.rclass = ResourceClass.IMAGE;
		r.quality = Quality.HIGH;
		r.pageId = 1;
		assertTrue(FileManager.getSharedManager().fileExists(r));

		// A saved book tapped again is updated.
		cell(0, 0).performClick();
		assertFalse(shelf.updatingBookControllers.get("n1").completelyDownloaded);
		idleUntil(() -> shelf.updatingBookControllers.get("n1").completelyDownloaded);
	}

	@Test
	public void theDownloadBarShowsPagesDoneOfTotal() throws Exception {
		open();
		Book b = new Book();
		b.totalFiles = 4;
		b.pagesDownloaded = 1;
		shelf.activeBookControllers.put("n2", b);
		manager.onShelfProgressUpdated(shelf, "n2", false);
		settle();
		ProgressBar p = (ProgressBar) cell(0, 1).findViewById(R.id.bookDownloadProgress);
		assertEquals(View.VISIBLE, visibility(cell(0, 1), R.id.ShelfItem_DownloadBar));
		assertEquals(4, p.getMax());
		assertEquals(1, p.getProgress());
	}

	@Test
	public void aFailedDownloadShowsTheReloadFrameAndATapRetries() throws Exception {
		open();
		cell(1, 2).performClick();
		idleUntil(() -> shelf.activeBookControllers.get("c3").canReload);
		settle();
		assertEquals(View.VISIBLE, visibility(cell(1, 2), R.id.ShelfItem_ReloadFrame));
		assertEquals(View.INVISIBLE, visibility(cell(1, 2), R.id.ShelfItem_DownloadBar));

		Book failed = shelf.activeBookControllers.get("c3");
		cell(1, 2).performClick();
		assertNotSame(failed, shelf.activeBookControllers.get("c3"));
		idleUntil(() -> shelf.activeBookControllers.get("c3").canReload);
		assertFalse(shelf.savedBooks.contains("c3"));
	}

	void pull(int distance) {
		long t = SystemClock.uptimeMillis();
		manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for(int y = 20; y <= distance; y += 20)
			manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 100 + y, 0));
		manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 1, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
	}

	@Test
	public void pullingTheListDownReloadsTheLibrary() throws Exception {
		open();
		Object old = model.categories;
		pull(200);
		assertTrue(manager.pullToRefreshView.isRefreshing());
		assertEquals(View.VISIBLE, manager.ptrView.getVisibility());
		assertEquals(-180, manager.ptrArrow.getRotation(), 0);
		assertEquals(1, manager.ptrFill.getScaleX(), 0);
		assertEquals(View.VISIBLE, manager.list.getVisibility());

		idleUntil(() -> !manager.pullToRefreshView.isRefreshing());
		assertNotSame(old, model.categories);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, manager.ptrView.getVisibility());
		assertEquals(1, manager.ptrView.getAlpha(), 0);
		assertEquals(0, manager.pullToRefreshView.getScrollY());
	}

	@Test
	public void aRefreshThatFailsCompletesThePullAndKeepsTheLibrary() throws Exception {
		open();
		Settings.getSettings().libraryUrl = new File("target/nowhere").toURI().toString();
		pull(200);
		idleUntil(() -> !manager.pullToRefreshView.isRefreshing());
		assertFalse(manager.pullToRefreshView.isRefreshing());
		assertEquals(View.VISIBLE, manager.list.getVisibility());
		assertEquals("Dune Sea", name(cell(0, 0)));
	}

	@Test
	public void rotatingRebuildsTheCellsForTheNewWidthAndKeepsTheScroll() throws Exception {
		open();
		manager.list.setSelection(1);
		settle();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		settle();

		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		assertTrue(width > height);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cell(0, 0).getLayoutParams();
		assertEquals(height / 3, p.width);
		assertEquals((width - height) / 6, p.leftMargin);
		assertEquals(1, manager.list.getFirstVisiblePosition());
		assertNotNull(row(0));
	}
}
