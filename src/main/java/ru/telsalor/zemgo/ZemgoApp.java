/*
 * Runs process-wide setup once at launch: it keeps a static application Context and initialises
 * preferences, fonts, TestFlight and the database helper. It releases the helper in onTerminate.
 */
package ru.telsalor.zemgo;

import android.app.Application;
import android.content.Context;

import com.testflightapp.lib.TestFlight;

import java.io.File;

import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;

public class ZemgoApp extends Application {

	private static Context cont;

	@Override
	public void onCreate() {
		cont = getApplicationContext();

		Prefs.init(cont); // Инициализация Префов
		// When external storage has no cache directory, internal cache is used instead.
		File f = getExternalCacheDir();
		if (f == null) {
			f = getCacheDir();
		}
		f.mkdirs();
		Utils.initFonts(cont);
		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
		HelperFactory.setHelper(getApplicationContext());

	}

	@Override
	public void onTerminate() {
		HelperFactory.releaseHelper();
		super.onTerminate();
	}

}
