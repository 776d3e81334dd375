/*
 * Tests the static helpers that write one text file per chapter into the "base Files" folder under
 * PlayerHost.storage(). It also checks the single config file in the app's files folder and the
 * check for the system download UI. Each test reads back what the helper wrote, using the
 * application object from AppCase.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.meldavik.aya.utily.DownloadUtili;
import com.meldavik.aya.utily.Utili;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** J26 to J28: Utili.writeAll, Utili.ayatPrecentual, Utili.writeToFile, DownloadUtili. */
public class PublicCallsTest extends AppCase {

	/**
	 * The folder name is appended straight onto the storage path, and the file name is resolved
	 * inside that folder.
	 */
	private File base(String name) {
		return new File(PlayerHost.storage() + "base Files", name);
	}

	private List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void writeAllWritesEachChapterOfTheXml() throws Exception {
		Utili.writeAll(app);
		for (int sura : PlayerHost.CHAPTERS) {
			String name = Utili.threeDigitsFormat(sura) + ".txt";
			List<String> verses = lines(base(name));
			assertEquals(Utili.getChapterVerses(app, sura).length, verses.size());
			assertEquals(Utili.getChapterVerses(app, sura)[0].getAyaText(), verses.get(0));
		}
		// Chapter 2's file must not appear, so writeAll writes only the chapters the loop above
		// visits.
		assertFalse(base("002.txt").exists());
	}

	@Test
	public void ayatPrecentualAveragesSharesAndStopsWhereTimingsEnd() throws Exception {
		try {
			Utili.ayatPrecentual(app, "yasser-al-dossari");
			fail("chapter 2 has no timings");
		} catch (IndexOutOfBoundsException expected) {
			// only chapters 1, 112, 113 and 114 ship timings
		}
		// Chapter 1 was processed before the exception, so its file already holds one share per
		// verse: seven lines for seven verses.
		List<String> shares = lines(base("001.txt"));
		assertEquals(7, shares.size());
		float sum = 0;
		for (String s : shares) {
			assertTrue(Float.parseFloat(s) > 0);
			sum += Float.parseFloat(s);
		}
		// Each share must be positive. The total may fall short of 100 but never exceed it.
		assertTrue(sum > 93 && sum <= 100);
		assertFalse(base("002.txt").exists());
	}

	@Test
	public void configFileAndDownloadManagerCheck() throws Exception {
		Utili.writeToFile(app, "a=1");
		Utili.writeToFile(app, "b=2");
		byte[] read = Files.readAllBytes(new File(app.getFilesDir(), "config.txt").toPath());
		// The second write replaces the first rather than appending, so only "b=2" remains.
		assertArrayEquals("b=2".getBytes(StandardCharsets.UTF_8), read);
		// No activity for the download UI is registered yet, so the check fails.
		assertFalse(DownloadUtili.isDownloadManagerAvailable(app));
		ComponentName ui = new ComponentName("com.android.providers.downloads.ui",
				"com.android.providers.downloads.ui.DownloadList");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(ui);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addCategory(Intent.CATEGORY_DEFAULT);
		// The check passes only after the download UI activity is registered together with a
		// MAIN/LAUNCHER filter.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(ui, launcher);
		assertTrue(DownloadUtili.isDownloadManagerAvailable(app));
	}
}
