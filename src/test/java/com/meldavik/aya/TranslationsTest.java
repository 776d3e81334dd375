/*
 * Tests the translations screen, which splits the known translation files into one list already on
 * disk and one list available to download. It also tests the parser that reads the chosen file. A
 * download-complete broadcast makes the screen rescan the folder. Deleting a file asks first;
 * queuing a file requires a connection and targets the translations folder. The parser reads lines
 * of the form chapter|verse|text.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.meldavik.aya.utily.Utili;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** J22 TranslationsActivity and the translation file it saves. */
public class TranslationsTest extends AppCase {

	/**
	 * Writes the given text as the whole file content, creating the folder when needed.
	 */
	private File write(String name, String lines) throws Exception {
		File f = new File(TranslationsActivity.TRANSLATIONS_FOLDER, name);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(lines);
		}
		return f;
	}

	/**
	 * Known files are deleted before opening, so all three translations start out in the available
	 * list.
	 */
	private TranslationsActivity open() throws Exception {
		for (String name : app.getResources().getStringArray(R.array.translations_names))
			new File(TranslationsActivity.TRANSLATIONS_FOLDER, name).delete();
		return Robolectric.buildActivity(TranslationsActivity.class).setup().get();
	}

	private ListView list(TranslationsActivity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/**
	 * Taps the given button on the newest dialog, then idles so the screen's reaction completes.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		PlayerHost.idle();
	}

	@Test
	public void downloadedOnesAskThenDelete() throws Exception {
		TranslationsActivity a = open();
		File f = write("en.sahih.txt", "1|1|x\n");
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		PlayerHost.idle();
		ListView disk = list(a, R.id.trans_disk_list);
		assertEquals(1, disk.getAdapter().getCount());
		// One file on disk moves one of the three entries out of the available list.
		assertEquals(2, list(a, R.id.trans_list).getAdapter().getCount());
		disk.performItemClick(null, 0, 0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(f.exists());
		disk.performItemClick(null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(f.exists());
		assertEquals(0, list(a, R.id.trans_disk_list).getAdapter().getCount());
		// After deletion, the entry returns to the available list.
		assertEquals(3, list(a, R.id.trans_list).getAdapter().getCount());
	}

	@Test
	public void availableOneIsQueuedOrRefusedOffline() throws Exception {
		TranslationsActivity a = open();
		ListView available = list(a, R.id.trans_list);
		ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		network(-1);
		available.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.no_internet_connection), toast());
		// Offline, the tap only shows a toast and the list keeps all three entries.
		assertEquals(3, available.getAdapter().getCount());
		network(android.net.ConnectivityManager.TYPE_WIFI);
		available.performItemClick(null, 0, 0);
		assertEquals(1, dm.getRequestCount());
		File dst = new File(TranslationsActivity.TRANSLATIONS_FOLDER, "en.sahih.txt");
		// The request saves into the translations folder under the translation's file name.
		assertEquals(dst.getPath(), shadowOf(dm.getRequest(0)).getDestination().getPath());
		assertEquals(2, available.getAdapter().getCount());
	}

	@Test
	public void parserReadsOneChapterOfTwo() throws Exception {
		write("en.sahih.txt", "1|1|first\n1|2|second\n2|1|Alif\n2|2|That\n2|3|Who\n");
		pref.edit().putString(TranslationsActivity.TRANSLATIONS_CHOSEN_KEY, "en.sahih.txt").commit();
		// The result starts with the chapter number as text, followed by that chapter's verse
		// texts only.
		assertEquals(Arrays.asList("2", "Alif", "That", "Who"), Utili.gettranslation(app, 2));
		assertEquals(Arrays.asList("1", "first", "second"), Utili.gettranslation(app, 1));
		pref.edit().putString(TranslationsActivity.TRANSLATIONS_CHOSEN_KEY, "fr.hamidullah.txt").commit();
		// When the chosen file is not on disk, the parser returns null.
		assertNull(Utili.gettranslation(app, 1));
	}
}
