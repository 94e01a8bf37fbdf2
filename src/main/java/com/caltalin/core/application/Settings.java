/*
 * Process-wide mutable settings that the library model and the shelf screen read each time they
 * need them, so changes take effect on the next read; the tests overwrite them.
 */
package com.caltalin.core.application;

/**
 * The app's settings, one shared instance with its defaults here.
 */
public class Settings {
	static Settings settings = new Settings();

	public static Settings getSettings() {
		return settings;
	}

	// The header shows bannerTitle and opens bannerUrl in place of the profile's name and URL.
	public boolean getBannerInfoFromXml = false;
	public String bannerTitle = "";
	public String bannerUrl = "";

	/**
	 * When true, the shelf logs statistic events, such as a pager swipe.
	 */
	public boolean flurryStatisticEnabled = false;

	// The library server's base URL, ending in a slash, and the user whose library the shelf opens.
	public String libraryUrl = "http://localhost:8080/";
	public String userId = "demo";
}
