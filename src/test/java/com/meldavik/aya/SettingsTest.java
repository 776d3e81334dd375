/*
 * Covers the preferences screen and the standalone font picker. The translation list and the
 * show-translation checkbox are rebuilt from the files found in TRANSLATIONS_FOLDER. The screen
 * rescans that folder on each resume, so tests add or delete files and then pause and resume the
 * kept controller. Font rows write the chosen font key into preferences and close their dialog or
 * activity. A language change restarts QPlayer in a cleared task.
 */
package com.meldavik.aya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldavik.aya.ui.MedinaFontTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

/** J21 QplayerPreferences and J23 FontActivity. */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppCase {

	/**
	 * The controller is kept so tests can pause and resume the same screen after changing files on
	 * disk.
	 */
	private ActivityController<QplayerPreferences> controller;

	private QplayerPreferences open() {
		controller = Robolectric.buildActivity(QplayerPreferences.class).setup();
		return controller.get();
	}

	/**
	 * Creates an empty file, since only its presence in the folder matters to the screen.
	 */
	private File translation(String name) throws IOException {
		File f = new File(TranslationsActivity.TRANSLATIONS_FOLDER, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/**
	 * The font rows sit inside the scroll view's single child, not directly in the scroll view.
	 */
	private ViewGroup fonts(ScrollView v) {
		return (ViewGroup) v.getChildAt(0);
	}

	@Test
	public void translationSettingsFollowTheFilesOnDisk() throws Exception {
		// Every known translation file is deleted first, so the screen opens with none on disk.
		for (String name : app.getResources().getStringArray(R.array.translations_names))
			new File(TranslationsActivity.TRANSLATIONS_FOLDER, name).delete();
		pref.edit().putBoolean("show_translation", true).commit();
		QplayerPreferences p = open();
		ListPreference list = (ListPreference) p.findPreference("translation_file_chosen");
		CheckBoxPreference box = (CheckBoxPreference) p.findPreference("show_translation");
		assertFalse(list.isEnabled());
		assertFalse(box.isEnabled());
		assertEquals(app.getString(R.string.no_trans_files), list.getSummary().toString());
		// With no files, the screen forces show_translation back to false even though it was
		// stored as true.
		assertFalse(pref.getBoolean("show_translation", true));
		// one file: it becomes the choice
		translation("fr.hamidullah.txt");
		// Pausing and resuming makes the screen rescan the folder; a lone file becomes the stored
		// choice and the summary.
		controller.pause().resume();
		assertTrue(list.isEnabled());
		assertEquals("fr.hamidullah.txt", pref.getString("translation_file_chosen", ""));
		assertEquals("fr.hamidullah.txt", list.getSummary().toString());
		// the chosen file deleted: the first remaining one replaces it
		translation("en.sahih.txt");
		// When the chosen file is gone, the choice moves to the first file still present.
		new File(TranslationsActivity.TRANSLATIONS_FOLDER, "fr.hamidullah.txt").delete();
		controller.pause().resume();
		assertEquals("en.sahih.txt", pref.getString("translation_file_chosen", ""));
	}

	@Test
	public void fontDialogChecksTheSavedFontAndStoresTheTap() {
		pref.edit().putString(QplayerPreferences.FONT_PREF, MedinaFontTextView.NOOR).commit();
		QplayerPreferences p = open();
		Preference fonts = p.findPreference("font_settings");
		fonts.getOnPreferenceClickListener().onPreferenceClick(fonts);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup rows = fonts((ScrollView) shadowOf(d).getView());
		assertEquals(3, rows.getChildCount());
		assertFalse(((RadioButton) rows.getChildAt(0)).isChecked());
		// With NOOR saved, the third row is checked and the first is not. The first row's label
		// carries the " * " marker.
		assertTrue(((RadioButton) rows.getChildAt(2)).isChecked());
		assertTrue(((RadioButton) rows.getChildAt(0)).getText().toString().contains(" * "));
		rows.getChildAt(1).performClick();
		// Tapping the second row stores MEDINA and dismisses the dialog.
		assertEquals(MedinaFontTextView.MEDINA, pref.getString(QplayerPreferences.FONT_PREF, ""));
		assertFalse(d.isShowing());
	}

	@Test
	public void languageRestartsThePlayerAndLinksOpen() {
		QplayerPreferences p = open();
		Preference translations = p.findPreference("translations_download");
		translations.getOnPreferenceClickListener().onPreferenceClick(translations);
		assertEquals(TranslationsActivity.class.getName(),
				shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		ListPreference lang = (ListPreference) p.findPreference(QplayerApplication.LANG_SETTING);
		// The change listener accepts "ar" and restarts QPlayer with FLAG_ACTIVITY_CLEAR_TASK,
		// finishing this screen.
		assertTrue(lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "ar"));
		Intent restart = shadowOf(p).getNextStartedActivity();
		assertEquals(QPlayer.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(p.isFinishing());
		// The stored values are those the restarted player would find. The welcome flag is set so
		// QPlayer shows its own screen instead of redirecting to Welcome.
		pref.edit().putString(QplayerApplication.LANG_SETTING, "ar").putBoolean(Welcome.WELCOME_KEY, true).commit();
		QPlayer q = Robolectric.buildActivity(QPlayer.class, restart).setup().get();
		assertEquals("لا توجد سورة محفوظة", ((TextView) q.findViewById(R.id.empty_list_reciters)).getText().toString());
	}

	@Test
	public void backReturnsOk() {
		QplayerPreferences p = open();
		p.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	@Test
	public void fontActivityStoresTheTappedFont() {
		FontActivity f = Robolectric.buildActivity(FontActivity.class).setup().get();
		ViewGroup content = (ViewGroup) f.findViewById(android.R.id.content);
		// FontActivity places its scroll view directly as the content view's first child.
		ViewGroup rows = fonts((ScrollView) content.getChildAt(0));
		assertEquals(3, rows.getChildCount());
		rows.getChildAt(2).performClick();
		assertEquals(MedinaFontTextView.NOOR, pref.getString("font_pref", ""));
		assertTrue(f.isFinishing());
	}
}
