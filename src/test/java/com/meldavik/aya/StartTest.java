package com.meldavik.aya;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsFirstVerse() {
		PlayerHost h = PlayerHost.launch();
		assertEquals("1", ((TextView) h.q.findViewById(R.id.aya_number_text)).getText().toString());
		String first = com.meldavik.aya.utily.Utili.getChapterVerses(h.q, 1)[0].getAyaText();
		assertEquals(first, ((TextView) h.q.findViewById(R.id.aya_text)).getText().toString());
	}
}
