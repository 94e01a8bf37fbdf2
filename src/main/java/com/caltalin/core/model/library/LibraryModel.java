/*
 * A singleton that loads one user's library through background tasks and reports each result to
 * one LibraryModelDelegate. changeUserId must succeed first: it replaces the profile and
 * categories, sets loaded and clears the per-load state. The delegate then asks for book ranges
 * with receiveBooks, which fills the categories' slots. It also drives thumbnail downloads through
 * nextDownload, which asks it for the next book each time and chains one download at a time. The
 * delegate must be set before any of these calls.
 */
package com.caltalin.core.model.library;

import com.caltalin.core.application.Settings;
import com.caltalin.core.resources.FileManager;
import com.caltalin.core.resources.Quality;
import com.caltalin.core.resources.ResourceClass;
import com.caltalin.core.resources.ResourceDefinition;
import com.caltalin.core.tools.MyAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The library of one user as the library server holds it: the profile, the categories and, as they
 * are asked for, their books. It also downloads the books' thumbnails, one at a time.
 *
 * The server is read at Settings' libraryUrl: users/USER.json (profile and categories),
 * categories/ID.json (a category's books) and books/ID/thumb.png.
 */
public class LibraryModel {
	public static class Profile {
		public String name;
		public String url;
	}

	static LibraryModel libraryModel;

	public static LibraryModel getLibraryModel() {
		if(libraryModel == null)
			libraryModel = new LibraryModel();
		return libraryModel;
	}

	/**
	 * False until a load of the profile and categories succeeds; nextDownload does nothing while
	 * it is false.
	 */
	public boolean loaded = false;
	public Profile profile = new Profile();
	public List<Category> categories = new ArrayList<Category>();
	public String userId;
	/**
	 * Ids of books whose thumbnail was tried in this load, whether it was saved or failed.
	 */
	public Set<String> downloadedThumbnails = new HashSet<String>();

	LibraryModelDelegate delegate;
	/**
	 * Failed thumbnails of this load, handed to the delegate with each request.
	 */
	List<ResourceDefinition> delayed = new ArrayList<ResourceDefinition>();
	/**
	 * Pending fetches keyed as "ID:begin-end", for example "ID:0-5"; a key leaves when its fetch
	 * answers.
	 */
	Set<String> askedRanges = new HashSet<String>();
	boolean downloading = false;

	public void setDelegate(LibraryModelDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Opens a file of the library server.
	 */
	public static InputStream open(String path) throws IOException {
		// The path is appended as is, so libraryUrl needs its trailing slash: the base plus
		// "users/demo.json" names the user file.
		return new URL(Settings.getSettings().libraryUrl + path).openStream();
	}

	public static String read(String path) throws IOException {
		try(InputStream in = open(path)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Loads the user's profile and categories. With unload, the library shows as not loaded until
	 * they arrive; otherwise the old one stays until then, and stays when the load fails.
	 */
	public void changeUserId(final String userId, final boolean unload) {
		this.userId = userId;
		if(unload) {
			loaded = false;
			// The delegate is told at once, so the screen can show the not-loaded state before the
			// request is sent.
			delegate.onCategoriesUpdated(this, false);
		}

		new MyAsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					// Any failure, whether of the connection or of the JSON, becomes null and is
					// handled on the main thread.
					return new JSONObject(read("users/" + userId + ".json"));
				} catch(Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject user) {
				// On failure the profile and categories stay as they were, and the delegate only
				// hears that the update ended.
				if(user == null) {
					delegate.onUpdateCancelled(LibraryModel.this);
					return;
				}
				profile = new Profile();
				profile.name = user.optString("name");
				profile.url = user.optString("url", null);

				categories = new ArrayList<Category>();
				JSONArray a = user.optJSONArray("categories");
				for(int i = 0; a != null && i < a.length(); i++) {
					Category c = new Category();
					c.id = a.optJSONObject(i).optString("id");
					c.name = a.optJSONObject(i).optString("name");
					c.count = a.optJSONObject(i).optInt("count");
					// Each slot stays null until receiveBooks stores its book.
					c.books = new ShelfBook[c.count];
					categories.add(c);
				}
				// The per-load state goes with the old categories, so every thumbnail can be tried
				// again and every range asked for anew.
				downloadedThumbnails.clear();
				delayed.clear();
				askedRanges.clear();
				loaded = true;
				delegate.onCategoriesUpdated(LibraryModel.this, !unload);
			}
		}.asyncExecute();
	}

	/**
	 * Fetches the books begin..end of a category and tells the delegate. A range already asked for
	 * is not asked again until it is answered.
	 */
	public void receiveBooks(final int category, final int begin, final int end) {
		final Category c = categories.get(category);
		final String range = c.id + ":" + begin + "-" + end;
		// Set.add returns false for a key already present, so a range still in flight is not
		// fetched twice.
		if(!askedRanges.add(range))
			return;

		new MyAsyncTask<Void, Void, JSONArray>() {
			@Override
			protected JSONArray doInBackground(Void... params) {
				try {
					// The whole category file is read, and only begin..end is taken from it.
					return new JSONArray(read("categories/" + c.id + ".json"));
				} catch(Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray a) {
				// The key is removed before the failure check, so a range that failed may be asked
				// for again.
				askedRanges.remove(range);
				if(a == null)
					return;
				List<ShelfBook> books = new ArrayList<ShelfBook>();
				// end is inclusive: begin 0 and end 5 store six books.
				for(int i = begin; i <= end; i++) {
					ShelfBook b = new ShelfBook();
					b.id = a.optJSONObject(i).optString("id");
					b.name = a.optJSONObject(i).optString("name");
					c.books[i] = b;
					books.add(b);
				}
				delegate.onCategoryUpdated(LibraryModel.this, category, begin, end, books);
			}
		}.asyncExecute();
	}

	/**
	 * Downloads the next thumbnail that the delegate asks for, then the one after it, until the
	 * delegate has none. A thumbnail that fails is delayed and not asked for again in this load.
	 */
	public void nextDownload() {
		if(!loaded || downloading)
			return;
		// The delegate chooses the book; it gets the failed thumbnails so it can pass them by.
		Coords c = delegate.getNextDownload(delayed);
		if(c == null)
			return;

		final ResourceDefinition r = new ResourceDefinition();
		// The book at c must already be received, since getBook returns its slot.
		r.bookId = getBook(c.category, c.book).id;
		r.rclass = ResourceClass.BOOKTHUMB;
		r.quality = Quality.THUMBNAIL;
		r.pageId = 0;
		downloading = true;

		new MyAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A thumbnail already on disk is not fetched again, but it still counts as
					// done.
					if(!FileManager.getSharedManager().fileExists(r))
						FileManager.getSharedManager().save(r, open("books/" + r.bookId + "/thumb.png"));
					return true;
				} catch(IOException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				// The flag is cleared before nextDownload, or the chained call would return at its
				// guard.
				downloading = false;
				// A delayed thumbnail counts as handled, so that the delegate passes it by.
				downloadedThumbnails.add(r.bookId);
				if(done)
					delegate.thumbnailDownloaded(r.bookId);
				else
					delayed.add(r);
				// The chain goes on to the next thumbnail until the delegate returns null or the
				// library is unloaded.
				nextDownload();
			}
		}.asyncExecute();
	}

	public ShelfBook getBook(int category, int index) {
		return categories.get(category).books[index];
	}

	public List<Coords> getBookCoords(String bookId) {
		List<Coords> coords = new ArrayList<Coords>();
		for(int i = 0; i < categories.size(); i++)
			for(int j = 0; j < categories.get(i).books.length; j++)
				if(categories.get(i).books[j] != null && categories.get(i).books[j].id.equals(bookId))
					coords.add(new Coords(i, j));
		return coords;
	}
}
