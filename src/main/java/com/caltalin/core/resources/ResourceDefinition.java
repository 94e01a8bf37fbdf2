/*
 * The key of one saved file; FileManager builds its path from all four fields.
 */
package com.caltalin.core.resources;

/**
 * Names one file of a book: its class, quality and page.
 */
public class ResourceDefinition {
	public String bookId;
	public int pageId;
	public ResourceClass rclass;
	public Quality quality;
}
