/*
 * ShelfModel's callbacks: progress, with completed true once the book is saved, and a failed
 * download.
 */
package com.caltalin.core.model.shelf;

public interface ShelfLibraryDelegate {
	void onShelfProgressUpdated(ShelfModel model, String bookId, boolean completed);

	void onNeedsReload(ShelfModel model, String bookId);
}
