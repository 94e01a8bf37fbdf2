/*
 * Robolectric tests that start ShelfActivity and drive it with the real models. Each test first
 * replaces the model singletons and resets the shared settings. Then start builds the activity, or
 * open builds it and waits for row 1's third book. Helpers read rows, cells and their subviews
 * through LibraryManager, and settle idles the main looper between short sleeps so pool tasks can
 * post their results. Most tests then act on the screen and wait for the effect on views, saved
 * files or model state.
 */
package com.caltalin.core.activityshelf;

import static com.caltalin.core.activityshelf.ShelfRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The shelf screen's jobs, run from ShelfActivity against stubs/library through a file: URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShelfActivityTest {
	/**
	 * Set by start, from the activity and the freshly created singletons.
	 */
	ActivityController<ShelfActivity> controller;
	LibraryManager manager;
	LibraryModel model;
	ShelfModel shelf;

	@Before
	public void reset() throws Exception {
		// Singletons outlive a test in Robolectric's sandbox: each test starts with new ones.
		clear(LibraryModel.class.getDeclaredField("libraryModel"));
		clear(ShelfModel.class.getDeclaredField("sharedModel"));
		MiniBitmapCache.getInstance().evictAll();
		Settings s = Settings.getSettings();
		// File.toURI ends an existing directory's URI with a slash, which LibraryModel needs when
		// it appends paths.
		s.libraryUrl = new File("stubs/library").toURI().toString();
		// Settings is shared by all tests, so each field a test changes is reset here.
		s.getBannerInfoFromXml = false;
		s.bannerUrl = "";
		s.flurryStatisticEnabled = false;
	}

	static void clear(Field singleton) throws IllegalAccessException {
		// Nulling the static field makes the next getter call build a new instance.
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	void start() {
		// setup runs the activity through create, start and resume, so onCreate's library load is
		// already under way.
		controller = Robolectric.buildActivity(ShelfActivity.class).setup();
		manager = controller.get().libraryManager;
		model = LibraryModel.getLibraryModel();
		shelf = ShelfModel.getSharedModel();
	}

	void open() throws Exception {
		start();
		// A named cell (1, 2) means the categories and row 1's first books have been received.
		idleUntil(() -> cell(1, 2) != null && text(cell(1, 2), R.id.bookName).length() > 0);
	}

	static void settle() throws InterruptedException {
		// Ten rounds of idling with a 50 ms sleep, about half a second, give pool threads time to
		// finish and post back.
		for(int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	View row(int category) {
		// The category index is the adapter position; getLiveListChild skips the header view.
		return ActivityUtils.getLiveListChild(manager.list, category);
	}

	View cell(int category, int book) {
		return manager.getShelfItem(new Coords(category, book));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int visibility(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	static boolean saved(String bookId, ResourceClass rclass, Quality quality, int page) {
		ResourceDefinition r = new ResourceDefinition();
		r.bookId = bookId;
		r.rclass = rclass;
		r.quality = quality;
		r.pageId = page;
		return FileManager.getSharedManager().fileExists(r);
	}

	@Test
	public void opensTheShelfWithOneRowPerCategory() throws Exception {
		// The load is held back until the screen has shown that the library is not loaded.
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor only queues the tasks, so the load cannot finish during start.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		start();
		assertEquals(View.INVISIBLE, manager.list.getVisibility());
		assertEquals(View.VISIBLE, manager.loading.getVisibility());
		// The executor is restored before the held tasks run, so any tasks they start execute
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		idleUntil(() -> cell(1, 2) != null && text(cell(1, 2), R.id.bookName).length() > 0);

		assertEquals(View.VISIBLE, manager.list.getVisibility());
		assertEquals(View.INVISIBLE, manager.loading.getVisibility());
		assertEquals("Demo Reader", text(manager.header, R.id.Shelf_ProfileHeaderLabel));
		assertEquals("Novels", text(row(0), R.id.Shelf_CategoryName));
		assertEquals("Comics", text(row(1), R.id.Shelf_CategoryName));
		// Row 0 spans more than one page, while row 1's books need neither a page indicator nor a
		// second row of cells.
		assertEquals(View.VISIBLE, visibility(row(0), R.id.Shelf_LibraryPagerIndicator));
		assertEquals(View.GONE, visibility(row(1), R.id.Shelf_LibraryPagerIndicator));
		assertEquals(View.GONE, visibility(row(1), R.id.Shelf_SecondRow));
		assertEquals("Dune Sea", text(cell(0, 0), R.id.bookName));
		assertEquals("Lost Issue", text(cell(1, 2), R.id.bookName));
	}

	@Test
	public void anEmptyLibraryShowsTheHeaderAlone() throws Exception {
		// A temporary directory acts as a server holding one user file with no categories.
		File server = Files.createTempDirectory("library").toFile();
		new File(server, "users").mkdir();
		Files.writeString(new File(server, "users/demo.json").toPath(), "{\"name\": \"Nobody\", \"categories\": []}");
		Settings.getSettings().libraryUrl = server.toURI().toString();
		start();
		// No cell ever appears, so the wait is on the model's loaded flag.
		idleUntil(() -> model.loaded);

		assertEquals("Nobody", text(manager.header, R.id.Shelf_ProfileHeaderLabel));
		assertEquals(View.VISIBLE, manager.list.getVisibility());
		assertNull(row(0).findViewById(R.id.Shelf_LibraryPager));
	}

	@Test
	public void swipingAPagerShowsItsPageAndLogsTheSwipe() throws Exception {
		// Set before opening, so the swipe below is logged.
		Settings.getSettings().flurryStatisticEnabled = true;
		open();
		ViewPager pager = (ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager);
		assertEquals(2, pager.getAdapter().getCount());

		// Page 1 of row 0 holds book 7, so its name appearing shows that the page was filled.
		pager.setCurrentItem(1);
		idleUntil(() -> "Last Lantern".equals(text(cell(0, 7), R.id.bookName)));
		// categoriesAt keeps each row's first book on its current page: page 1 of six-cell pages
		// starts at 6.
		assertEquals(6, (int) LibraryManager.categoriesAt.get(0));
		String event = ShadowLog.getLogsForTag("FlurryAgent").get(0).msg;
		assertTrue(event, event.startsWith("category_section_changed") && event.contains("id=novels") && event.contains("name=Novels") && event.contains("target=1"));
		// The last page holds the two books left; its other cells are hidden.
		assertEquals(View.GONE, pager.findViewWithTag(new Coords(0, 1)).findViewWithTag(2).getVisibility());

		// A rebuild recreates the rows, and row 0 must come back on the page it showed.
		manager.rebuild();
		settle();
		assertEquals(1, ((ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager)).getCurrentItem());
	}

	@Test
	public void aPageNotLoadedShowsItsSpinnerUntilItsBooksArrive() throws Exception {
		open();
		// Emptying slot 7 makes page 1 look not yet received.
		model.categories.get(0).books[7] = null;
		// Redrawing page 1 now shows its spinner and hides its first cell, tagged 0.
		manager.updateView(0, 1);
		View page = ((ViewPager) row(0).findViewById(R.id.Shelf_LibraryPager)).findViewWithTag(new Coords(0, 1));
		assertEquals(View.VISIBLE, visibility(page, R.id.Shelf_PageCircle));
		assertEquals(View.GONE, page.findViewWithTag(0).getVisibility());

		// The spinner goes away once the range is fetched again and the slot refilled.
		idleUntil(() -> visibility(page, R.id.Shelf_PageCircle) == View.INVISIBLE);
		assertEquals("Last Lantern", text(cell(0, 7), R.id.bookName));
	}

	@Test
	public void coversAreDownloadedAndShownFittedToTheCell() throws Exception {
		open();
		// Waits until every book's thumbnail has been handled, failures included, since
		// LibraryModel counts both.
		idleUntil(() -> model.downloadedThumbnails.size() == 11);
		// Lets the last covers decode and reach their views.
		settle();

		assertTrue(saved("n1", ResourceClass.BOOKTHUMB, Quality.THUMBNAIL, 0));
		ImageView cover = (ImageView) cell(0, 0).findViewById(R.id.bookCover);
		assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, visibility(cell(0, 0), R.id.ShelfItem_NoThumb));
		float[] m = new float[9];
		// In Android's matrix values, index 0 is the x scale and index 5 the y translation.
		cover.getImageMatrix().getValues(m);
		assertEquals(cover.getHeight(), m[5] + 80 * m[0], 1);

		// The book without a thumbnail keeps the placeholder until its first page is saved.
		assertEquals(View.VISIBLE, visibility(cell(0, 7), R.id.ShelfItem_NoThumb));
		// Downloading n8 saves its pages, after which the cell shows its first page in place of
		// the placeholder.
		shelf.addBookFromUrl("n8");
		ImageView firstPage = (ImageView) cell(0, 7).findViewById(R.id.bookCover);
		idleUntil(() -> ((BitmapDrawable) firstPage.getDrawable()).getBitmap().getWidth() == 90);
		assertEquals(View.GONE, visibility(cell(0, 7), R.id.ShelfItem_NoThumb));
	}

	@Test
	public void thumbnailsComeFromTheCurrentAndNextPageOfTheRows() throws Exception {
		open();
		idleUntil(() -> model.downloadedThumbnails.size() == 11);
		// Marks n2 and c3 as not handled, so getNextDownload has something to pick.
		model.downloadedThumbnails.remove("n2");
		model.downloadedThumbnails.remove("c3");
		// With every row on page 0, the first unhandled book on a current or next page is n2.
		assertEquals(new Coords(0, 1), manager.getNextDownload(null));
		// With row 0 on page 1, n2 lies behind its current page, so c3 in row 1 comes next.
		LibraryManager.categoriesAt.set(0, 6);
		assertEquals(new Coords(1, 2), manager.getNextDownload(null));
		model.downloadedThumbnails.add("c3");
		assertNull(manager.getNextDownload(null));
	}

	@Test
	public void tappingTheHeaderOpensTheProfileOrTheBanner() throws Exception {
		open();
		manager.header.performClick();
		// Without a banner, the header opens the profile's url from the user file.
		assertEquals("http://localhost:8080/", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		Settings.getSettings().getBannerInfoFromXml = true;
		Settings.getSettings().bannerTitle = "Banner";
		// The header reads the banner settings when the layout is initialized, so it is
		// initialized again.
		manager.initializeLayout();
		assertEquals("Banner", text(manager.header, R.id.Shelf_ProfileHeaderLabel));
		manager.header.performClick();
		// An empty banner url starts no activity.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		Settings.getSettings().bannerUrl = "http://localhost:8080/banner";
		manager.header.performClick();
		assertEquals("http://localhost:8080/banner", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void tappingABookDownloadsItToTheShelf() throws Exception {
		open();
		cell(0, 0).performClick();
		idleUntil(() -> visibility(cell(0, 0), R.id.ShelfItem_BookSavedIcon) == View.VISIBLE);
		assertTrue(shelf.savedBooks.contains("n1"));
		assertEquals(View.GONE, visibility(cell(0, 0), R.id.ShelfItem_DownloadBar));
		// Page 1, the book's second page, is on disk.
		assertTrue(saved("n1", ResourceClass.IMAGE, Quality.HIGH, 1));

		// A saved book tapped again is updated.
		cell(0, 0).performClick();
		idleUntil(() -> shelf.updatingBookControllers.get("n1").completelyDownloaded);
	}

	@Test
	public void theDownloadBarShowsPagesDoneOfTotal() throws Exception {
		open();
		// A made-up record with one page done of four.
		Book b = new Book();
		b.totalFiles = 4;
		b.pagesDownloaded = 1;
		shelf.activeBookControllers.put("n2", b);
		// Called directly, as ShelfModel would call it on progress.
		manager.onShelfProgressUpdated(shelf, "n2", false);
		ProgressBar p = (ProgressBar) cell(0, 1).findViewById(R.id.bookDownloadProgress);
		assertEquals(View.VISIBLE, visibility(cell(0, 1), R.id.ShelfItem_DownloadBar));
		assertEquals(4, p.getMax());
		assertEquals(1, p.getProgress());
	}

	@Test
	public void aFailedDownloadShowsTheReloadFrameAndATapRetries() throws Exception {
		open();
		// c3's download fails against this library, so the cell ends in its reload state.
		cell(1, 2).performClick();
		idleUntil(() -> visibility(cell(1, 2), R.id.ShelfItem_ReloadFrame) == View.VISIBLE);
		assertTrue(shelf.activeBookControllers.get("c3").canReload);
		assertEquals(View.INVISIBLE, visibility(cell(1, 2), R.id.ShelfItem_DownloadBar));

		Book failed = shelf.activeBookControllers.get("c3");
		cell(1, 2).performClick();
		// The failed record allows a restart, so the tap puts a new Book in its place.
		assertNotSame(failed, shelf.activeBookControllers.get("c3"));
	}

	void pull(int distance) {
		// One press at y 100, then moves every 20 px and a release; pull(200) sends ten moves and
		// lifts at y 300.
		manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for(int y = 20; y <= distance; y += 20)
			manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, 100 + y, 0));
		manager.pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(0, distance, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
	}

	@Test
	public void pullingTheListDownReloadsTheLibrary() throws Exception {
		open();
		Object old = model.categories;
		pull(200);
		// Pulled far enough, the view refreshes with the arrow turned over and the fill at full
		// width, while the old list stays visible.
		assertTrue(manager.pullToRefreshView.isRefreshing());
		assertEquals(View.VISIBLE, manager.ptrView.getVisibility());
		assertEquals(-180, manager.ptrArrow.getRotation(), 0);
		assertEquals(1, manager.ptrFill.getScaleX(), 0);
		assertEquals(View.VISIBLE, manager.list.getVisibility());

		idleUntil(() -> !manager.pullToRefreshView.isRefreshing());
		// A successful reload replaces the categories list.
		assertNotSame(old, model.categories);
		// Advances the clock by a second so the closing pull animation can end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, manager.ptrView.getVisibility());
		assertEquals(0, manager.pullToRefreshView.getScrollY());
	}

	@Test
	public void aRefreshThatFailsCompletesThePullAndKeepsTheLibrary() throws Exception {
		open();
		// A missing directory makes the next load fail.
		Settings.getSettings().libraryUrl = new File("target/nowhere").toURI().toString();
		pull(200);
		idleUntil(() -> !manager.pullToRefreshView.isRefreshing());
		assertFalse(manager.pullToRefreshView.isRefreshing());
		assertEquals("Dune Sea", text(cell(0, 0), R.id.bookName));
	}

	@Test
	public void rotatingRebuildsTheCellsForTheNewWidthAndKeepsTheScroll() throws Exception {
		open();
		// Scrolls to row 1, the position that must survive the rotation.
		manager.list.setSelection(1);
		settle();
		// Landscape qualifiers swap the width and height before the configuration change.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		settle();

		int width = controller.get().getResources().getDisplayMetrics().widthPixels;
		int height = controller.get().getResources().getDisplayMetrics().heightPixels;
		assertTrue(width > height);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cell(0, 0).getLayoutParams();
		// Cells take a third of the height, and the spare width is cut into six margins: at 640 x
		// 360 pixels a cell is 120 wide with a left margin of 46.
		assertEquals(height / 3, p.width);
		assertEquals((width - height) / 6, p.leftMargin);
		// The list keeps its first visible row through the rebuild.
		assertEquals(1, manager.list.getFirstVisiblePosition());
	}
}
