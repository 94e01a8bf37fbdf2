/*
 * The entry activity points FileManager at the app's files dir, builds the shelf views through
 * LibraryManager, and starts the library load unless a model loaded earlier is still there. After
 * a configuration change it has LibraryManager rebuild its views.
 */
package com.caltalin.core.activityshelf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;

import com.caltalin.core.application.Settings;
import com.caltalin.core.model.library.LibraryModel;
import com.caltalin.core.resources.FileManager;
import com.mediaparts.visionkit.R;

/**
 * The shelf screen, the app's start: the library of the configured user.
 */
public class ShelfActivity extends Activity {
	public LibraryManager libraryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf);
		// This must run before any book file is read or saved, because every path FileManager
		// builds starts at root.
		FileManager.getSharedManager().root = getFilesDir();

		libraryManager = new LibraryManager(this, Typeface.DEFAULT);
		libraryManager.setupLayout();
		// The unload flag makes the screen show the not-loaded state until the categories arrive.
		if(!LibraryModel.getLibraryModel().loaded)
			LibraryModel.getLibraryModel().changeUserId(Settings.getSettings().userId, true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		libraryManager.rebuild();
	}
}
