/*
 * The result of ActivityUtils.embed; the sizes are floats and are not rounded.
 */
package com.caltalin.core.tools;

/**
 * A size fitted into a frame: x and y are the fitted width and height, factor the scale that gives them.
 */
public class Embed {
	public float x;
	public float y;
	public float factor;
}
