/*
 * Base of the Robolectric tests. Before each test it points the app folder at that test's external
 * storage, releases and clears the player state PlayerService holds in static fields, and fakes a
 * connected Wi-Fi network. Subclasses call network to change connectivity and toast to read the
 * latest message.
 */
package com.meldavik.aya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * A fresh device for each test: this test's storage, no player left by another test, Wi-Fi on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected Application app;
	protected SharedPreferences pref;

	@Before
	public void freshDevice() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		PlayerHost.storage();
		// These PlayerService fields are static, so they are released and cleared here instead of
		// being left over from whatever ran earlier.
		if (PlayerService.player != null)
			PlayerService.player.release();
		PlayerService.player = null;
		PlayerService.ayaUtil = null;
		PlayerService.playing = false;
		PlayerService.paused = false;
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** Sets the active network: a connected one of this type, or none for -1. */
	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type sets no active network, which ConnectionManager reads as offline; any
		// other type gives a connected network of that type, for example TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
