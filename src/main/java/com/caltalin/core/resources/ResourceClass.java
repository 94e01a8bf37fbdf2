/*
 * FileManager writes the constant names into saved file names.
 */
package com.caltalin.core.resources;

public enum ResourceClass {
	BOOKTHUMB, IMAGE
}
