/*
 * A plain record that LibraryModel fills from the user's JSON, sizing books from count.
 */
package com.caltalin.core.model.library;

/**
 * One category of the library. books holds count slots, each null until its book is received.
 */
public class Category {
	public String id;
	public String name;
	public int count;
	public ShelfBook[] books;
}
