/*
 * A singleton that downloads books to disk and reports to one ShelfLibraryDelegate. addBookFromUrl
 * picks the first-download map or the update map, depending on whether the book is saved, and
 * records a new Book there. A pool task then reads the page count and saves each page, publishing
 * progress after the count and after every page. On the main thread the delegate hears each
 * progress step, then either a reload request on failure or completion once the id joins
 * savedBooks.
 */
package com.caltalin.core.model.shelf;

import com.caltalin.core.model.book.Book;
import com.caltalin.core.model.library.LibraryModel;
import com.caltalin.core.resources.FileManager;
import com.caltalin.core.resources.Quality;
import com.caltalin.core.resources.ResourceClass;
import com.caltalin.core.resources.ResourceDefinition;
import com.caltalin.core.tools.MyAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The books on the user's shelf and their downloads. A book is downloaded from the library server:
 * books/ID/book.json gives its page count, books/ID/N.png its pages.
 */
public class ShelfModel {
	static ShelfModel sharedModel;

	public static ShelfModel getSharedModel() {
		if(sharedModel == null)
			sharedModel = new ShelfModel();
		return sharedModel;
	}

	/**
	 * Ids whose download completed in this process; a later request for one of them goes to the
	 * update map.
	 */
	public Set<String> savedBooks = new HashSet<String>();
	// Book id to its download: first downloads, and downloads of saved books again (updates).
	public Map<String, Book> activeBookControllers = new HashMap<String, Book>();
	public Map<String, Book> updatingBookControllers = new HashMap<String, Book>();

	ShelfLibraryDelegate libraryDelegate;

	public void setLibraryDelegate(ShelfLibraryDelegate libraryDelegate) {
		this.libraryDelegate = libraryDelegate;
	}

	/**
	 * Downloads the book's pages to the shelf, unless it is downloading already. A saved book is
	 * downloaded again as an update.
	 */
	public void addBookFromUrl(final String bookId) {
		Map<String, Book> controllers = savedBooks.contains(bookId) ? updatingBookControllers : activeBookControllers;
		Book running = controllers.get(bookId);
		// Only a download that is still running is left alone; a finished or failed record is
		// replaced.
		if(running != null && !running.completelyDownloaded && !running.canReload)
			return;
		final Book book = new Book();
		controllers.put(bookId, book);

		new MyAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// totalFiles is set before the first progress call, so the bar can show 0 of
					// its total.
					book.totalFiles = new JSONObject(LibraryModel.read("books/" + bookId + "/book.json")).getInt("pages");
					publishProgress();
					for(int n = 0; n < book.totalFiles; n++) {
						ResourceDefinition r = new ResourceDefinition();
						r.bookId = bookId;
						r.rclass = ResourceClass.IMAGE;
						r.quality = Quality.HIGH;
						r.pageId = n;
						FileManager.getSharedManager().save(r, LibraryModel.open("books/" + bookId + "/" + n + ".png"));
						book.pagesDownloaded++;
						publishProgress();
					}
					book.completelyDownloaded = true;
				} catch(Exception e) {
					// Any failure, in the count file or in a page, ends the download there; pages
					// saved so far stay on disk.
					book.canReload = true;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				libraryDelegate.onShelfProgressUpdated(ShelfModel.this, bookId, false);
			}

			@Override
			protected void onPostExecute(Void result) {
				if(book.canReload)
					libraryDelegate.onNeedsReload(ShelfModel.this, bookId);
				else {
					savedBooks.add(bookId);
					libraryDelegate.onShelfProgressUpdated(ShelfModel.this, bookId, true);
				}
			}
		}.asyncExecute();
	}
}
