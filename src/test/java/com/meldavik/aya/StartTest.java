/*
 * Checks that the manifest's launcher intent resolves to QPlayer, and that a fresh launch shows
 * chapter 1, verse 1, with the default reciter.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;

import com.meldavik.aya.utily.Utili;

import org.junit.Test;

/** The start: QPlayer launches through the manifest and shows chapter 1's first verse. */
public class StartTest extends AppCase {
	@Test
	public void launcherShowsFirstVerse() {
		assertEquals(QPlayer.class.getName(), PlayerHost.launcher().getComponent().getClassName());
		PlayerHost h = PlayerHost.launch();
		assertEquals("1", h.text(R.id.aya_number_text));
		assertEquals(Utili.getChapterVerses(app, 1)[0].getAyaText(), h.text(R.id.aya_text));
		assertEquals("Yasser Al-Dossari", h.text(R.id.reciter_name));
	}
}
