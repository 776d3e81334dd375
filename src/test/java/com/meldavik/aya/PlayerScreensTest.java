/*
 * Robolectric tests of QPlayer's screens, driven through PlayerHost. They cover the saved verse
 * and reciter on launch, chapter stepping with wrap-around, storage mode with and without saved
 * files, and the verse, chapter and reciter lists. They also cover downloads through the
 * DownloadManager shadow, offline behaviour, translation lines read from a file, the
 * once-per-version dialog and the options menu. Each test starts from AppCase's fresh device,
 * changes preferences or files, opens the activity, then checks views, toasts, preferences and
 * PlayerService's static state.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.aya.utily.Utili;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;

/** J1, J6, J8 to J13, J16, J17: QPlayer's lists, modes, downloads, translation and menu. */
public class PlayerScreensTest extends AppCase {

	private int sura() {
		// Reads the chapter from the service's shared state, not from the screen, so it reflects
		// what PlayerService actually loaded.
		return PlayerService.ayaUtil.getSuraIndex();
	}

	private ListView list(PlayerHost h) {
		return (ListView) h.q.findViewById(R.id.listview);
	}

	private void tapRow(ListView l, int position) {
		// Measuring and populating the list makes its rows exist before the item click; the row
		// view passed in is built fresh for that position.
		l.measure(0, 0);
		shadowOf(l).populateItems();
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	/** Switches the action bar's source list as the user does, 1 being storage. */
	private PlayerHost source(PlayerHost h, int item) {
		// Selecting a navigation item runs the same listener as a user's tap; pump then delivers
		// any service intents it queued.
		h.q.getSupportActionBar().setSelectedNavigationItem(item);
		return h.pump();
	}

	@Test
	public void opensOnTheSavedVerseWithReciter() {
		// Written before launch, so QPlayer starts on chapter 112, verse 3.
		pref.edit().putInt("sura_index", 112).putInt("aya_number", 3).commit();
		PlayerHost h = PlayerHost.launch();
		assertEquals("3", h.text(R.id.aya_number_text));
		// Index 2 is the third verse, matching the shown number 3.
		assertEquals(Utili.getChapterVerses(app, 112)[2].getAyaText(), h.text(R.id.aya_text));
		// No reciter is stored, so the default reciter's name is shown.
		assertEquals("Yasser Al-Dossari", h.text(R.id.reciter_name));
		assertTrue(h.q.findViewById(R.id.play).isEnabled());
	}

	@Test
	public void chapterButtonsWrapAround() {
		// From 114 the next chapter wraps to 1, and the previous one from 1 wraps back to 114.
		PlayerHost h = PlayerHost.at(114).click(R.id.next_sura);
		assertEquals(1, sura());
		h.click(R.id.prev_sura);
		assertEquals(114, sura());
	}

	@Test
	public void storageModeStepsThroughSavedChapters() throws Exception {
		// Empty files are enough, because storage mode lists chapters by which files exist in the
		// reciter folder.
		PlayerHost.save("yasser-al-dossari", 112);
		PlayerHost.save("yasser-al-dossari", 114);
		PlayerHost h = source(PlayerHost.at(112), 1);
		assertTrue(PlayerService.ayaUtil.isfromDevice());
		assertEquals(View.GONE, h.q.findViewById(R.id.download_sura).getVisibility());
		// Only saved chapters are visited: 112 to 114, then wrapping back to 112, and previous
		// from 112 to 114.
		h.click(R.id.next_sura);
		assertEquals(114, sura());
		h.click(R.id.next_sura);
		assertEquals(112, sura());
		h.click(R.id.prev_sura);
		assertEquals(114, sura());
		// the chapter list holds the saved ones only
		h.click(R.id.sura_photo);
		assertEquals(2, list(h).getAdapter().getCount());
		// Rows take the "number. name" form, and the lowest saved chapter comes first.
		assertEquals("112. Al-Ikhlas", list(h).getAdapter().getItem(0));
	}

	@Test
	public void storageWithNothingSavedOpensReciters() {
		// Switching to storage with no files saved still records device mode but leaves nothing to
		// play.
		PlayerHost h = source(PlayerHost.at(1), 1);
		assertTrue(pref.getBoolean(QPlayer.DEVICE_MODE, false));
		assertEquals(app.getString(R.string.no_saved_chapter), toast());
		assertEquals(View.VISIBLE, h.q.findViewById(R.id.empty_list_reciters).getVisibility());
		// No reciter has a saved file, so the grid is empty and its empty view is shown instead.
		assertEquals(0, ((GridView) h.q.findViewById(R.id.reciter_girdView)).getAdapter().getCount());
		assertFalse(h.q.findViewById(R.id.play).isEnabled());
		// the chapter list then says so too
		h.click(R.id.sura_photo);
		assertEquals(app.getString(R.string.no_saved_chapter), h.text(R.id.surah_list_empty));
		// with no saved chapter to step to, the chapter buttons are off
		assertFalse(h.q.findViewById(R.id.next_sura).isEnabled());
		assertFalse(h.q.findViewById(R.id.prev_sura).isEnabled());
	}

	@Test
	public void allChaptersComesBackAfterStorageWithNothingSaved() {
		// Storage and then back to all chapters: verse 1 of 112 is loaded again and playing works,
		// so the empty storage state does not linger.
		PlayerHost h = source(source(PlayerHost.at(112), 1), 0);
		assertEquals(Utili.getChapterVerses(app, 112)[0].getAyaText(), h.text(R.id.aya_text));
		assertTrue(h.q.findViewById(R.id.play).isEnabled());
		assertTrue(h.q.findViewById(R.id.next_sura).isEnabled());
		h.click(R.id.play);
		assertTrue(PlayerService.player.isPlaying());
	}

	@Test
	public void verseListSeeksAndToggles() {
		// Tapping the verse text opens the verse list; chapter 1 has seven rows.
		PlayerHost h = PlayerHost.at(1).click(R.id.aya_text);
		assertEquals(View.VISIBLE, list(h).getVisibility());
		assertEquals(7, list(h).getAdapter().getCount());
		// Row 4 is verse 5; picking it shows that verse and hides the list again.
		tapRow(list(h), 4);
		h.pump();
		assertEquals("5", h.text(R.id.aya_number_text));
		assertEquals(View.INVISIBLE, list(h).getVisibility());
		// Two clicks on the verse number open and then close the list, so it ends hidden.
		h.click(R.id.aya_nb).click(R.id.aya_nb);
		assertEquals(View.INVISIBLE, list(h).getVisibility());
	}

	@Test
	public void chapterListStartsThePickedOne() {
		PlayerHost h = PlayerHost.at(1).click(R.id.sura_photo);
		assertEquals(114, list(h).getAdapter().getCount());
		// Positions are zero-based, so row 112 is chapter 113.
		tapRow(list(h), 112);
		h.pump();
		assertEquals(113, sura());
		assertEquals("1", h.text(R.id.aya_number_text));
	}

	@Test
	public void reciterPickIsKept() {
		PlayerHost h = PlayerHost.at(1).click(R.id.reciter_photo);
		GridView grid = (GridView) h.q.findViewById(R.id.reciter_girdView);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		// The first of the two grid items is picked; the assertion below names its folder.
		grid.performItemClick(null, 0, 0);
		h.pump();
		assertEquals("mishari-alafasy", PlayerService.ayaUtil.getReciterFolder());
		// A new QPlayer, started after the old one is destroyed, still shows the picked reciter.
		h.controller.pause().stop().destroy();
		PlayerHost again = PlayerHost.launch();
		assertEquals("Mishari Alafasy", again.text(R.id.reciter_name));
	}

	@Test
	public void storageReciterGridListsOnlyReciterWithFiles() throws Exception {
		// A single saved file makes its reciter the only one the storage grid offers.
		PlayerHost.save("mishari-alafasy", 113);
		PlayerHost h = source(PlayerHost.at(113), 1);
		h.click(R.id.reciter_photo);
		GridView grid = (GridView) h.q.findViewById(R.id.reciter_girdView);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		h.pump();
		assertEquals("mishari-alafasy", PlayerService.ayaUtil.getReciterFolder());
		assertTrue(PlayerService.ayaUtil.isfromDevice());
	}

	@Test
	public void downloadReloadsFromTheFile() throws Exception {
		// Chapter 112 is not saved, so the download button queues one DownloadManager request.
		PlayerHost h = PlayerHost.at(112).click(R.id.download_sura);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		assertEquals(1, sdm.getRequestCount());
		// The request id is stored under download_id, and that request's destination is the
		// reciter folder in this test's storage.
		long id = pref.getLong("download_id", 0);
		File dst = new File(PlayerHost.storage() + "yasser-al-dossari/112.mp3");
		assertEquals(dst.getPath(), shadowOf(sdm.getRequest(id)).getDestination().getPath());
		// The file is created before the completion broadcast, as a finished download would leave
		// it.
		PlayerHost.save("yasser-al-dossari", 112);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		h.pump();
		assertTrue(PlayerService.ayaUtil.isfromDevice());
		assertEquals(View.GONE, h.q.findViewById(R.id.download_sura).getVisibility());
		// once saved, another download only says so
		h.q.findViewById(R.id.download_sura).performClick();
		assertEquals(app.getString(R.string.already_exist, "Al-Ikhlas"), toast());
		// Still one request: the saved file keeps a second one from being queued.
		assertEquals(1, sdm.getRequestCount());
	}

	@Test
	public void offlineSaysSoForStreamAndDownload() {
		// -1 removes the active network before launch, so the first chapter cannot stream.
		network(-1);
		PlayerHost h = PlayerHost.at(1);
		assertEquals(app.getString(R.string.no_internet_connection), toast());
		assertFalse(h.q.findViewById(R.id.play).isEnabled());
		ShadowDownloadManager sdm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		h.click(R.id.download_sura);
		// No request is queued while offline.
		assertEquals(0, sdm.getRequestCount());
	}

	@Test
	public void translationFollowsTheVerse() throws Exception {
		// Translation files are read from TRANSLATIONS_FOLDER as lines of chapter|verse|text.
		File folder = new File(TranslationsActivity.TRANSLATIONS_FOLDER);
		folder.mkdirs();
		try (FileWriter w = new FileWriter(new File(folder, "en.sahih.txt"))) {
			// Lines for chapters 1, 112 and 113 let the test follow one verse step and one chapter
			// step.
			w.write("1|1|In the name\n1|2|Praise\n112|1|Say, He is One\n112|2|The Eternal\n113|1|Say, I seek\n");
		}
		pref.edit().putBoolean("show_translation", true).putString("translation_file_chosen", "en.sahih.txt").commit();
		PlayerHost h = PlayerHost.at(112);
		assertEquals("Say, He is One", h.text(R.id.aya_translation_text));
		// Next verse gives 112:2, and next chapter then gives 113:1.
		h.click(R.id.next);
		assertEquals("The Eternal", h.text(R.id.aya_translation_text));
		h.click(R.id.next_sura);
		assertEquals("Say, I seek", h.text(R.id.aya_translation_text));
	}

	@Test
	public void whatsNewOncePerVersion() {
		// Unlike PlayerHost.launch, no version is stored, so the what's-new dialog appears and the
		// version is saved afterwards.
		pref.edit().putBoolean(Welcome.WELCOME_KEY, true).commit();
		PlayerHost h = new PlayerHost();
		PlayerHost.registerMedia();
		h.controller = org.robolectric.Robolectric.buildActivity(QPlayer.class).setup();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		assertEquals(app.getString(R.string.whats_new_title), shadowOf(shown).getTitle().toString());
		assertEquals("1.2", pref.getString("version", ""));
		// Pausing and resuming raises no new dialog: the latest one is still the same instance.
		h.controller.pause().resume();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuOpensScreensAndSettingsReapply() {
		PlayerHost h = PlayerHost.at(1);
		// Each menu item starts an activity; getNextStartedActivity reads and removes the next one
		// from the queue in turn.
		shadowOf(h.q).clickMenuItem(R.id.action_storage);
		assertEquals(RecitersGrid.class.getName(), shadowOf(h.q).getNextStartedActivity().getComponent().getClassName());
		shadowOf(h.q).clickMenuItem(R.id.action_help);
		assertEquals(HelpActivity.class.getName(), shadowOf(h.q).getNextStartedActivity().getComponent().getClassName());
		shadowOf(h.q).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(h.q).getNextStartedActivity();
		assertEquals(QplayerPreferences.class.getName(), settings.getComponent().getClassName());
		// The settings are changed as the preference screen would change them, then its result is
		// delivered so QPlayer reapplies them: size 30, the default typeface and the translation
		// divider shown.
		pref.edit().putString("aya_text_size", "30").putBoolean("show_translation", true)
				.putBoolean("system_font", true).commit();
		shadowOf(h.q).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(30f, ((TextView) h.q.findViewById(R.id.aya_text)).getTextSize(), 0.1f);
		assertSame(Typeface.DEFAULT, ((TextView) h.q.findViewById(R.id.aya_text)).getTypeface());
		assertEquals(View.VISIBLE, h.q.findViewById(R.id.aya_translation_divide).getVisibility());
		// Reapplying the settings opens no further screen.
		assertNull(shadowOf(h.q).getNextStartedActivity());
	}
}
