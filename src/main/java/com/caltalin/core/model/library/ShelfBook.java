/*
 * One book slot's id and display name, as read from a category file.
 */
package com.caltalin.core.model.library;

public class ShelfBook {
	public String id;
	public String name;
}
