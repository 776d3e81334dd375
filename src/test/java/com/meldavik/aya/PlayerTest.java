/*
 * Robolectric tests of playback driven through PlayerHost. ShadowMediaPlayer plays the chapters at
 * the durations PlayerHost registers, and the main looper's clock stands in for time. The tests
 * cover the foreground notification and its pause button, the verse following the audio, and the
 * next chapter starting at the end. They also cover verse and chapter stepping across boundaries,
 * seeking, headset and audio focus changes, load failures, a chapter without timings, the Wi-Fi
 * lock, player errors, and restarting or leaving the activity.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldavik.aya.utily.Utili;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;

/** J3, J4, J5, J7, J14, J15: playing a chapter through QPlayer and PlayerService. */
public class PlayerTest extends AppCase {

	private String verse(int sura, int aya) {
		return Utili.getChapterVerses(app, sura)[aya - 1].getAyaText();
	}

	/** The default reciter's i-th timing of this chapter. */
	private int timing(int sura, int i) {
		// Index i is zero-based, so timing(112, 1) is where verse 2 starts, as the tests below use
		// it.
		return PlayerHost.timings(app, "yasser-al-dossari", sura).get(i);
	}

	private int icon(PlayerHost h) {
		// Reads which drawable resource the play button was last given, which tells the play icon
		// from the pause icon.
		return shadowOf(((ImageButton) h.q.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playShowsNotificationAndPauseKeepsPosition() {
		PlayerHost h = PlayerHost.at(1).click(R.id.play);
		assertTrue(PlayerService.player.isPlaying());
		assertEquals(R.drawable.btn_pause_bkg, icon(h));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the one the service posts while playing.
		Notification n = shadowOf(nm).getNotification(1);
		// the service plays in the foreground, under that notification
		assertNotNull(shadowOf(h.service.get()).getLastForegroundNotification());
		// Applying the remote views gives real views to read and click.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("Yasser Al-Dossari", ((TextView) v.findViewById(R.id.not_reciter)).getText().toString());
		assertEquals("Al-Fatihah", ((TextView) v.findViewById(R.id.not_surah)).getText().toString());
		assertEquals(QPlayer.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// the notification's button pauses
		v.findViewById(R.id.not_play_pause).performClick();
		h.pump();
		assertFalse(PlayerService.isplaying());
		// Three seconds later the position is unchanged, so playback really stopped there.
		int kept = PlayerService.player.getCurrentPosition();
		h.play(3000);
		assertEquals(kept, PlayerService.player.getCurrentPosition());
		h.click(R.id.play);
		assertTrue(PlayerService.player.isPlaying());
		h.click(R.id.play);
		assertEquals(R.drawable.btn_play_bkg, icon(h));
	}

	@Test
	public void verseFollowsAudioAndChapterEndGoesOn() {
		PlayerHost h = PlayerHost.at(112).click(R.id.play);
		// 1.5 seconds past verse 2's start, the shown verse has moved to 2.
		h.play(timing(112, 1) + 1500);
		assertEquals("2", h.text(R.id.aya_number_text));
		assertEquals(verse(112, 2), h.text(R.id.aya_text));
		SeekBar seek = (SeekBar) h.q.findViewById(R.id.seek_bar);
		assertTrue(seek.getProgress() > timing(112, 1));
		assertNotEquals("00:00", h.text(R.id.current_time));
		// 75 minutes 5 seconds is 4505000 ms, which prints as 1:15:05.
		assertEquals("1:15:05", h.q.formatTime(75 * 60000 + 5000));
		// Twenty more seconds run past the chapter's end, which is its last timing plus 2000 ms,
		// so completion loads chapter 113 and playback goes on.
		h.play(20000);
		assertEquals(113, PlayerService.ayaUtil.getSuraIndex());
		assertTrue(PlayerService.player.isPlaying());
	}

	@Test
	public void nextAndPreviousVerseCrossChapters() {
		// Next while paused moves to verse 2 without starting playback.
		PlayerHost h = PlayerHost.at(113).click(R.id.next);
		assertEquals("2", h.text(R.id.aya_number_text));
		assertEquals(verse(113, 2), h.text(R.id.aya_text));
		// paused: the position is the new verse's start, so playing stays on it
		assertEquals(timing(113, 1) + 1, PlayerService.player.getCurrentPosition());
		h.click(R.id.play).play(1500);
		assertEquals("2", h.text(R.id.aya_number_text));
		// Pause first; previous then goes back to verse 1, and previous again crosses into chapter
		// 112 at verse 1.
		h.click(R.id.play).click(R.id.preview);
		assertEquals("1", h.text(R.id.aya_number_text));
		h.click(R.id.preview);
		assertEquals(112, PlayerService.ayaUtil.getSuraIndex());
		assertEquals(verse(112, 1), h.text(R.id.aya_text));
		// Three next clicks from verse 1 reach verse 4, the last of 112, and one more crosses into
		// 113.
		for (int i = 1; i < 4; i++)
			h.click(R.id.next);
		assertEquals(verse(112, 4), h.text(R.id.aya_text));
		h.click(R.id.next);
		assertEquals(113, PlayerService.ayaUtil.getSuraIndex());
		assertEquals(verse(113, 1), h.text(R.id.aya_text));
	}

	@Test
	public void seekBarShowsAndSeeksToTheVerseUnderTheThumb() {
		PlayerHost h = PlayerHost.at(112);
		SeekBar seek = (SeekBar) h.q.findViewById(R.id.seek_bar);
		// Halfway between the starts of verses 2 and 3, so the thumb sits inside verse 2.
		int between = (timing(112, 1) + timing(112, 2)) / 2;
		h.q.onStartTrackingTouch(seek);
		seek.setProgress(between);
		// While the thumb is dragged, the shown verse follows it before any seek happens.
		assertEquals("2", h.text(R.id.aya_number_text));
		h.q.onStopTrackingTouch(seek);
		h.pump();
		assertEquals("2", h.text(R.id.aya_number_text));
		// On release the player seeks to verse 2's start plus 1 ms, not to the thumb position.
		assertEquals(timing(112, 1) + 1, PlayerService.player.getCurrentPosition());
		h.click(R.id.play).play(1500);
		assertEquals("2", h.text(R.id.aya_number_text));
	}

	@Test
	public void headsetAndAudioFocus() {
		PlayerHost h = PlayerHost.at(1).click(R.id.play);
		// A plug followed by an unplug; the unplug pauses playback.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		h.pump();
		assertFalse(PlayerService.player.isPlaying());
		PlayerService s = h.service.get();
		h.click(R.id.play);
		// Ducking lowers the volume to 0.1, and regaining focus restores it to 1.0.
		s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(PlayerService.player).getLeftVolume(), 0.001f);
		s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(PlayerService.player).getLeftVolume(), 0.001f);
		// A transient loss pauses and sets paused.
		s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(PlayerService.player.isPlaying());
		assertTrue(PlayerService.paused);
		// focus back after a short loss: playing goes on
		s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.player.isPlaying());
		// A permanent loss stops playing and clears paused.
		s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(PlayerService.isplaying());
		assertFalse(PlayerService.paused);
		// the chapter can no longer be loaded: the controls come back for another try
		ShadowMediaPlayer.addException(DataSource.toDataSource(
				Utili.getUrlFromSourceTxt(app, "yasser-al-dossari") + "001.mp3"), new IOException());
		h.click(R.id.play);
		assertTrue(h.q.findViewById(R.id.play).isEnabled());
		// and so they do when the chapter before it fails to load
		ShadowMediaPlayer.addException(DataSource.toDataSource(
				Utili.getUrlFromSourceTxt(app, "yasser-al-dossari") + "114.mp3"), new IOException());
		h.click(R.id.prev_sura);
		assertTrue(h.q.findViewById(R.id.play).isEnabled());
	}

	@Test
	public void chapterWithoutTimingsPlaysOnAndSeeks() {
		// chapter 2 ships no text or timings
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utili.getUrlFromSourceTxt(app,
				"yasser-al-dossari") + "002.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PlayerHost h = PlayerHost.at(1).click(R.id.play);
		// 5 seconds past chapter 1's last verse start is beyond its registered end of that start
		// plus 2000 ms, so chapter 2 starts.
		h.play(timing(1, 7) + 5000);
		assertEquals(2, PlayerService.ayaUtil.getSuraIndex());
		assertTrue(PlayerService.player.isPlaying());
		SeekBar seek = (SeekBar) h.q.findViewById(R.id.seek_bar);
		h.q.onStartTrackingTouch(seek);
		seek.setProgress(30000);
		h.q.onStopTrackingTouch(seek);
		h.pump();
		// With no timings to snap to, the seek lands at or after the thumb's 30000 ms.
		assertTrue(PlayerService.player.getCurrentPosition() >= 30000);
	}

	@Test
	public void stoppedServiceHoldsNoWifiLock() throws Exception {
		// each chapter load takes the lock, the second while the first still holds it
		PlayerHost h = PlayerHost.at(112).click(R.id.next_sura);
		// wifiLock is private, so it is read by reflection from the live service.
		Field f = PlayerService.class.getDeclaredField("wifiLock");
		f.setAccessible(true);
		WifiManager.WifiLock lock = (WifiManager.WifiLock) f.get(h.service.get());
		// Destroying the activity stops the service, and pump then destroys it; the lock has to be
		// released although it was taken twice.
		h.controller.pause().stop().destroy();
		h.pump();
		assertFalse(lock.isHeld());
	}

	@Test
	public void playerErrorIsShown() {
		PlayerHost.at(1).click(R.id.play);
		// The toast joins the error's name with the extra code.
		shadowOf(PlayerService.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 7);
		assertEquals("MEDIA ERROR SERVER DIED 7", toast());
	}

	@Test
	public void playWorksAfterQPlayerRestartsItself() {
		PlayerHost old = PlayerHost.at(112).click(R.id.next).click(R.id.next);
		// Android's order: the new QPlayer is resumed, then the old one is destroyed and stops the
		// idle service, which is destroyed before the next intent starts a new one
		PlayerHost h = new PlayerHost();
		// The new host reuses the running service, so the stop sent by the old activity reaches
		// it.
		h.service = old.service;
		h.controller = Robolectric.buildActivity(QPlayer.class, PlayerHost.launcher()).setup();
		h.q = h.controller.get();
		h.pump();
		old.controller.pause().stop().destroy();
		h.click(R.id.play);
		assertTrue(PlayerService.player.isPlaying());
		assertTrue(h.q.findViewById(R.id.play).isEnabled());
		// on from verse 3, the one shown
		assertEquals("3", h.text(R.id.aya_number_text));
		// Index 2 is verse 3's start, and the position has already passed it.
		assertTrue(PlayerService.player.getCurrentPosition() > PlayerHost.timings(app, "yasser-al-dossari", 112).get(2));
	}

	@Test
	public void comingBackRefreshesAndLeavingIdleStopsTheService() {
		PlayerHost h = PlayerHost.at(112).click(R.id.play);
		// While the activity is paused the audio plays past verse 2's start; on resume the screen
		// must show verse 2 and the pause icon.
		h.controller.pause();
		h.play(timing(112, 1) + 1500);
		h.controller.resume();
		h.pump();
		assertEquals("2", h.text(R.id.aya_number_text));
		assertEquals(R.drawable.btn_pause_bkg, icon(h));
		h.click(R.id.play);
		// Playback was paused just before, so leaving the activity asks for the service to stop.
		h.controller.pause().stop().destroy();
		assertEquals(PlayerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
