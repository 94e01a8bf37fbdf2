/*
 * A value key for a library position, compared by value so it works in hash maps and as a view
 * tag.
 */
package com.caltalin.core.model.library;

/**
 * A place in the library: a category and an index in it (a book, or a page where views are tagged).
 */
public class Coords {
	public int category;
	public int book;

	public Coords(int category, int book) {
		this.category = category;
		this.book = book;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Coords && ((Coords) o).category == category && ((Coords) o).book == book;
	}

	@Override
	public int hashCode() {
		// Equal coords hash equally; (1, 2) gives 33.
		return category * 31 + book;
	}
}
