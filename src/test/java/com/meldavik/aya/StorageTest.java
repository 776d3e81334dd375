/*
 * Exercises the reciter grid and the per-reciter screen, whose saved tab lists chapter files found
 * on disk and whose download tab lists the rest. Chapters are placed on disk with PlayerHost.save
 * before screens open. Results are read after idling, since loading and deletion finish on posted
 * work. Download actions are checked through the shadow DownloadManager's request count, and the
 * reciter of the last queued batch is kept in preferences. A download-complete broadcast reloads
 * the saved tab only when that stored reciter matches this screen's reciter.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.aya.utily.DownloadUtili;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

/** J18 to J20: RecitersGrid and ReciterSurahList with its saved and download tabs. */
public class StorageTest extends AppCase {
	private static final String RECITER = "mishari-alafasy";

	/**
	 * The reciter folder is passed as an extra, and the test idles after setup so the tabs' lists
	 * are loaded before any assertion.
	 */
	private ReciterSurahList open() {
		Intent i = new Intent(app, ReciterSurahList.class).putExtra(ReciterSurahList.RECITER_SOURCE, RECITER);
		ReciterSurahList a = Robolectric.buildActivity(ReciterSurahList.class, i).setup().get();
		PlayerHost.idle();
		return a;
	}

	/**
	 * Finds a tab by its fragment class among the activity's fragments and fails the test if none
	 * matches.
	 */
	private <T extends Fragment> T tab(ReciterSurahList a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type);
	}

	private ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.surah_list);
	}

	/**
	 * Reads the fragment's private action-mode field; it is null whenever no selection mode is
	 * open.
	 */
	private ActionMode mode(DownloadSurahFragment f) {
		return ReflectionHelpers.getField(f, "mActionMode");
	}

	private DownloadManager downloads() {
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Test
	public void gridShowsSavedCountsAndOpensTheReciter() throws Exception {
		PlayerHost.save(RECITER, 2);
		PlayerHost.save(RECITER, 5);
		RecitersGrid g = Robolectric.buildActivity(RecitersGrid.class).setup().get();
		// The grid loads off the main thread, so the test polls up to 50 times at 20 ms each
		// (about one second), idling the looper until the progress bar hides.
		for (int i = 0; i < 50 && g.findViewById(R.id.reciter_progressBar).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		GridView grid = (GridView) g.findViewById(R.id.reciter_girdView);
		assertEquals(2, grid.getAdapter().getCount());
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("Saved chapters: 2",
				((TextView) row.findViewById(R.id.grid_reciter_surah_count)).getText().toString());
		View other = grid.getAdapter().getView(1, null, grid);
		// The second reciter has no saved chapters, so its count line is hidden rather than
		// showing zero.
		assertEquals(View.GONE, other.findViewById(R.id.grid_reciter_surah_count).getVisibility());
		grid.performItemClick(row, 0, 0);
		Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(RECITER, next.getStringExtra(ReciterSurahList.RECITER_SOURCE));
	}

	@Test
	public void savedTabListsAndDeletesAfterAsking() throws Exception {
		File two = PlayerHost.save(RECITER, 2);
		try (RandomAccessFile big = new RandomAccessFile(PlayerHost.save(RECITER, 5), "rw")) {
			// Chapter 5 is grown to 1536 KiB so the folder crosses the 1 MB mark and the size line
			// is shown.
			big.setLength(1536 * 1024);
		}
		ReciterSurahList a = open();
		assertEquals("Mishari Alafasy", a.getTitle().toString());
		DiskSurahFragment disk = tab(a, DiskSurahFragment.class);
		ListView l = list(disk);
		assertEquals(2, l.getAdapter().getCount());
		// Saved chapters are listed by number and name, with chapter 2 first.
		assertEquals("2. Al-Baqarah", l.getAdapter().getItem(0).toString());
		TextView size = (TextView) disk.getView().findViewById(R.id.surah_list_download_count);
		assertEquals("Folder size: 1.0 MB", size.getText().toString());
		l.performItemClick(null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the file, and the positive button below deletes it and drops
		// its row.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PlayerHost.idle();
		assertTrue(two.exists());
		l.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertFalse(two.exists());
		assertEquals(1, l.getAdapter().getCount());
		assertEquals(View.VISIBLE, size.getVisibility());
		// deleting down to under 1 MB hides the size
		l.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertEquals(View.GONE, size.getVisibility());
	}

	@Test
	public void savedTabEmptyThenReloadsOnThisReciterDownload() throws Exception {
		ReciterSurahList a = open();
		DiskSurahFragment disk = tab(a, DiskSurahFragment.class);
		assertEquals(View.VISIBLE, disk.getView().findViewById(R.id.empty_list).getVisibility());
		PlayerHost.save(RECITER, 113);
		pref.edit().putString(DownloadUtili.DOWNLOAD_RECITER_NAME, "yasser-al-dossari").commit();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		PlayerHost.idle();
		// The broadcast names a different reciter, so the saved tab stays empty.
		assertEquals(0, list(disk).getAdapter().getCount());
		pref.edit().putString(DownloadUtili.DOWNLOAD_RECITER_NAME, RECITER).commit();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		PlayerHost.idle();
		// Once the stored reciter matches, the same broadcast reloads the tab and chapter 113
		// appears.
		assertEquals(1, list(disk).getAdapter().getCount());
	}

	@Test
	public void downloadTabCountsSelectsAllAndQueues() throws Exception {
		PlayerHost.save(RECITER, 2);
		PlayerHost.save(RECITER, 5);
		ReciterSurahList a = open();
		DownloadSurahFragment down = tab(a, DownloadSurahFragment.class);
		ListView l = list(down);
		// The saved chapters 2 and 5 are left out of the download tab: 114 minus 2 leaves 112
		// rows. Row 1 is therefore chapter 3.
		assertEquals(112, l.getAdapter().getCount());
		assertEquals("3. Ali 'Imran", l.getAdapter().getItem(1).toString());
		l.performItemClick(null, 0, 0);
		// Each tap toggles a row, and the action mode title shows the count. Clearing the last
		// selection closes the mode.
		assertEquals("1", mode(down).getTitle().toString());
		l.performItemClick(null, 1, 1);
		assertEquals("2", mode(down).getTitle().toString());
		l.performItemClick(null, 1, 1);
		l.performItemClick(null, 0, 0);
		assertNull(mode(down));
		l.performItemClick(null, 3, 3);
		// Select all marks every listed row, 112, whatever was tapped before.
		mode(down).getMenu().performIdentifierAction(R.id.action_select_all, 0);
		assertEquals("112", mode(down).getTitle().toString());
		mode(down).getMenu().performIdentifierAction(R.id.action_download, 0);
		assertEquals(112, shadowOf(downloads()).getRequestCount());
		// Queuing removes the chapters from the list and stores this reciter as the one being
		// downloaded.
		assertEquals(0, l.getAdapter().getCount());
		assertEquals(RECITER, pref.getString(DownloadUtili.DOWNLOAD_RECITER_NAME, ""));
	}

	@Test
	public void mobileDataAsksFirstWifiDoesNot() {
		network(ConnectivityManager.TYPE_MOBILE);
		ReciterSurahList a = open();
		DownloadSurahFragment down = tab(a, DownloadSurahFragment.class);
		list(down).performItemClick(null, 0, 0);
		mode(down).getMenu().performIdentifierAction(R.id.action_download, 0);
		// On mobile data, nothing is queued until the warning dialog is accepted.
		assertEquals(0, shadowOf(downloads()).getRequestCount());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.mobiledata_warning), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertEquals(1, shadowOf(downloads()).getRequestCount());
		// Accepting queues the one chapter, and the list drops from 114 to 113.
		assertEquals(113, list(down).getAdapter().getCount());
		// on Wi-Fi the download starts at once
		network(ConnectivityManager.TYPE_WIFI);
		list(down).performItemClick(null, 0, 0);
		mode(down).getMenu().performIdentifierAction(R.id.action_download, 0);
		assertEquals(2, shadowOf(downloads()).getRequestCount());
		// On Wi-Fi, the request is queued at once and the selection mode closes.
		assertNull(mode(down));
	}

	@Test
	public void savedOrOfflineChapterIsNotQueued() throws Exception {
		PlayerHost.save(RECITER, 7);
		// A chapter already on disk is refused with a toast naming it, and the call returns 0.
		assertEquals(0, DownloadUtili.downloadSurah(app, RECITER, 7));
		assertEquals(app.getString(R.string.already_exist, "Al-A'raf"), toast());
		network(-1);
		// A network type of -1 stands for no connection; the call again returns 0 and queues
		// nothing.
		assertEquals(0, DownloadUtili.downloadSurah(app, RECITER, 8));
		assertEquals(app.getString(R.string.no_internet_connection), toast());
		assertEquals(0, shadowOf(downloads()).getRequestCount());
	}

	@Test
	public void tabsAndSwipesStayInStep() {
		ReciterSurahList a = open();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// Swiping the pager selects the matching tab, and selecting a tab moves the pager.
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(0));
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(a.getSupportActionBar().getTabAt(1).getText());
	}
}
