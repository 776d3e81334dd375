/*
 * Test driver that stands in for the device around QPlayer. The static helpers prepare the
 * environment in order: storage points the app folder at the test's external storage,
 * registerMedia gives ShadowMediaPlayer a duration for every chapter under both its URL and its
 * saved path, and launch or at store preferences, then build and set up the activity. An instance
 * holds the activity and service controllers. pump, play and click each end by delivering the
 * queued service stop and start intents to PlayerService and idling the main looper.
 */
package com.meldavik.aya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.meldavik.aya.utily.DownloadUtili;
import com.meldavik.aya.utily.Utili;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the device's part around QPlayer: hands each startService intent to PlayerService, as
 * Android would, and lets ShadowMediaPlayer answer for the audio.
 */
public class PlayerHost {
	/**
	 * The chapters whose timings are read from the assets; registerMedia throws if any of them
	 * lacks a timings file.
	 */
	public static final int[] CHAPTERS = { 1, 112, 113, 114 };
	public ActivityController<QPlayer> controller;
	public QPlayer q;
	public ServiceController<PlayerService> service;
	/**
	 * Incremented on every delivered start, so each startCommand gets a new id, as Android numbers
	 * them.
	 */
	private int startId;

	/** Registers each shipped chapter, streamed or saved, with a duration past its last timing. */
	public static void registerMedia() {
		Application app = RuntimeEnvironment.getApplication();
		for (String reciter : app.getResources().getStringArray(R.array.folders_names)) {
			for (int sura : CHAPTERS) {
				String name = Utili.threeDigitsFormat(sura) + ".mp3";
				List<Integer> timings = timings(app, reciter, sura);
				// Two seconds past the last verse's start, so the audio runs through the last
				// verse before it completes; a last timing of 15000 gives 17000 ms.
				int duration = timings.get(timings.size() - 1) + 2000;
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
				// The same info answers both the streaming URL and the saved file path, so a
				// chapter plays from whichever source the app picks.
				ShadowMediaPlayer.addMediaInfo(
						DataSource.toDataSource(Utili.getUrlFromSourceTxt(app, reciter) + name), info);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
						new File(DownloadUtili.APP_FOLDER_PATH + reciter, name).getPath()), info);
			}
		}
	}

	/** A reciter's timings for a chapter, as shipped in the assets. */
	static List<Integer> timings(Application app, String reciter, int sura) {
		List<Integer> timings = new ArrayList<Integer>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open(
				"timings/" + reciter + "/" + Utili.threeDigitsFormat(sura) + ".txt")))) {
			// Each line is read as one integer, in file order; a non-numeric line throws
			// NumberFormatException.
			for (String line; (line = r.readLine()) != null;)
				timings.add(Integer.parseInt(line));
		} catch (IOException e) {
			// A missing asset fails loudly instead of returning an empty list, on which
			// registerMedia would read index -1.
			throw new RuntimeException(e);
		}
		return timings;
	}

	/**
	 * DownloadUtili.APP_FOLDER_PATH is read once per class load, while Robolectric gives each test
	 * its own external storage: point it at this test's, as on a device where both agree.
	 */
	public static String storage() {
		DownloadUtili.APP_FOLDER_PATH = Environment.getExternalStorageDirectory().getPath() + "/"
				+ DownloadUtili.APP_FOLDER + "/";
		return DownloadUtili.APP_FOLDER_PATH;
	}

	/** Saves an empty chapter file as a finished download would. */
	public static File save(String reciter, int sura) throws IOException {
		File f = new File(storage() + reciter, Utili.threeDigitsFormat(sura) + ".mp3");
		// The reciter folder is created first; createNewFile leaves an existing file untouched, so
		// saving twice still leaves one empty file.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** The intent Android's launcher sends: the activity the manifest marks MAIN/LAUNCHER. */
	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolves which activity answers MAIN/LAUNCHER in this package and makes the intent
		// explicit for it; a null resolution would throw here.
		return i.setClassName(app, app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
	}

	/** Opens QPlayer as the launcher does, with the welcome screen already seen. */
	public static PlayerHost launch() {
		storage();
		// A stored version of 1.2 keeps back the what's-new dialog, which PlayerScreensTest sees
		// when no version is stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Welcome.WELCOME_KEY, true).putString("version", "1.2").commit();
		PlayerHost h = new PlayerHost();
		// Registered before the activity exists, so the first chapter load the pump delivers finds
		// its duration.
		registerMedia();
		h.controller = Robolectric.buildActivity(QPlayer.class, launcher()).setup();
		h.q = h.controller.get();
		h.pump();
		return h;
	}

	/** Opens QPlayer on verse 1 of this chapter. */
	public static PlayerHost at(int sura) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("sura_index", sura).putInt("aya_number", 1).commit();
		return launch();
	}

	public String text(int id) {
		return ((TextView) q.findViewById(id)).getText().toString();
	}

	/** Runs every service intent the app has asked for (a stop destroys it), then the main looper. */
	public PlayerHost pump() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Idling first runs posted work, such as a stopService call, before the queues are read.
		idle();
		// Only one pending stop is consumed, and it destroys the whole service; the next start
		// then builds a new one, as Android does after a stop.
		if (shadowOf(app).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(PlayerService.class).create();
			// Each intent goes through onStartCommand, then the looper is idled so that the work
			// it posts, and any start that work asks for, is handled in this same loop.
			service.withIntent(i).startCommand(0, ++startId);
			idle();
		}
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the audio play on for the given time. */
	public PlayerHost play(long millis) {
		// Advances the main looper's clock, which moves ShadowMediaPlayer's position and fires
		// timed callbacks such as completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return pump();
	}

	public PlayerHost click(int id) {
		q.findViewById(id).performClick();
		return pump();
	}
}
