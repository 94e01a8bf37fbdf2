/*
 * Progress of one book download; the fields are volatile because a pool thread writes them while
 * the main thread reads them.
 */
package com.caltalin.core.model.book;

/**
 * One book's download to the shelf: its pages done of total, and how it ended.
 */
public class Book {
	public volatile int totalFiles;
	public volatile int pagesDownloaded;
	public volatile boolean completelyDownloaded;
	public volatile boolean canReload;
}
