/*
 * The constant names become part of saved file names, so renaming one strands the files already
 * saved.
 */
package com.caltalin.core.resources;

public enum Quality {
	THUMBNAIL, HIGH
}
