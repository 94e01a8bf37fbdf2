/*
 * Callbacks through which LibraryModel reports loads, received book ranges and saved thumbnails.
 * getNextDownload is the one whose answer steers the model, choosing each thumbnail download.
 */
package com.caltalin.core.model.library;

import com.caltalin.core.resources.ResourceDefinition;

import java.util.List;

public interface LibraryModelDelegate {
	/**
	 * reload is true when the previous library stayed shown through the load.
	 */
	void onCategoriesUpdated(LibraryModel model, boolean reload);

	void onCategoryUpdated(LibraryModel model, int category, int begin, int end, List<ShelfBook> ids);

	// A load of the categories failed; what was loaded before stays.
	void onUpdateCancelled(LibraryModel libraryModel);

	// The next book whose thumbnail to download, or null. delayed holds the thumbnails that failed.
	Coords getNextDownload(List<ResourceDefinition> delayed);

	void thumbnailDownloaded(String bookId);
}
