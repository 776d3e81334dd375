/*
 * Shows the app's settings screen, loaded from the settings XML. Changing the language restarts
 * QPlayer with a cleared task, and the font item opens a dialog that saves the tapped font under
 * FONT_PREF. Each resume rescans the translations folder and rebuilds the translation choices from
 * the files actually present. If no saved choice exists, or its file is gone, the first file found
 * is chosen. The translation settings are enabled only while at least one such file exists.
 * Pressing back always returns RESULT_OK to the caller.
 */
package com.meldavik.aya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.meldavik.aya.models.Verse;
import com.meldavik.aya.ui.MedinaFontTextView;
import com.meldavik.aya.utily.Utili;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class QplayerPreferences extends PreferenceActivity {

	/**
	 * Key in the default shared preferences that holds the chosen font's asset name. The font
	 * dialog reads it to pre-check a button and writes it on selection.
	 */
	public static final String FONT_PREF = "font_pref";

	private boolean startAnotherActivity = false;

	/**
	 * Holds the font dialog that is showing, so a radio button's click listener can dismiss it
	 * after saving.
	 */
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// The listener is attached only when the XML defines this preference, because
		// findPreference returns null for an unknown key.
		ListPreference language = (ListPreference) findPreference(QplayerApplication.LANG_SETTING);
		if (language != null) {
			language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					Intent i = new Intent(QplayerPreferences.this, QPlayer.class);
					// Clearing the task and starting QPlayer afresh rebuilds the whole activity
					// stack. Returning true lets the preference store the new value.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					finish();
					startActivity(i);
					return true;
				}
			});
		}
		Preference fonts = findPreference("font_settings");
		fonts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				fontChooseDialog();
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The translation state is rebuilt here rather than in onCreate, so returning from
		// TranslationsActivity after downloads or deletions shows the current files.
		translationPrefernces();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}


	private void translationPrefernces() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Log.i("translationPrefernces", "set trans values");
		Preference selectTranslation=findPreference("translations_download");
		selectTranslation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false lets the preference's default click handling continue after
				// TranslationsActivity is started.
				startAnotherActivity=true;
				startActivity(new Intent(QplayerPreferences.this, TranslationsActivity.class));
				return false;
			}
		});
		CharSequence noFilesSummary = getString(R.string.no_trans_files);
		// translation setting
		boolean showTranslation = pref.getBoolean("show_translation", false);
		// Only names from translations_names whose file exists in TRANSLATIONS_FOLDER are offered,
		// kept in array order. For example, three names with the first and third on disk give two
		// entries.
		final ArrayList<String> fileList = new ArrayList<String>();
		String[] names = getResources().getStringArray(R.array.translations_names);
		for (int i = 0; i < names.length; i++) {
			if (new File(TranslationsActivity.TRANSLATIONS_FOLDER, names[i]).exists()) {
				fileList.add(names[i]);
			}
		}
		
		boolean transFilesExist = fileList.size() > 0;
		
		String userSelectedTrans = pref.getString("translation_file_chosen", "");
		boolean noSelected=userSelectedTrans.equals("");
		// Catches a saved choice whose file has since been deleted.
		boolean noSelectedFile=!(new File(TranslationsActivity.TRANSLATIONS_FOLDER, userSelectedTrans).exists());

		final CheckBoxPreference translationsBox = (CheckBoxPreference) findPreference("show_translation");
		final ListPreference translationList = (ListPreference) findPreference("translation_file_chosen");
		
		
		if (transFilesExist){
			// attach the files to its prefernce
			String mfileList[] = fileList.toArray(new String[fileList.size()]);
			// Entries and entry values are both the file names, so the stored value is the file
			// name itself.
			translationList.setEntries(mfileList);
			translationList.setEntryValues(mfileList);
			
			translationList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					// Shows the new file name as the summary and enables the show-translation
					// checkbox.
					translationList.setSummary((String) o);
					translationsBox.setEnabled(true);
					return true;
				}

		
			});
			// user has not yet selected translation file.
			if(noSelected||noSelectedFile){
				// Falls back to the first file found and commits it at once, so the preference
				// always names an existing file. For example, if the saved file was deleted and
				// files [a, b] remain, "a" is stored.
				String chose=fileList.get(0);
				pref.edit().putString("translation_file_chosen",chose).commit();
				translationList.setSummary(chose);
				translationList.setValue(chose);
			}
		}
		
		// When files exist, this replaces any earlier summary with the current entry; otherwise it
		// shows the no-files message.
		translationList.setSummary(transFilesExist?translationList.getEntry():noFilesSummary);
		translationList.setEnabled(transFilesExist);
		translationsBox.setEnabled(transFilesExist);
		// The box shows as checked only when the user enabled translations and at least one file
		// exists; with no files it is unchecked and disabled.
		translationsBox.setChecked(showTranslation && transFilesExist);
	}

	
	private void fontChooseDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(this)
								.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {}
								})
								.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}

						});
		
		LinearLayout container=new LinearLayout(QplayerPreferences.this);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// The preview text is the first four verses of chapter 1, each followed by " * ". The
		// indexing assumes the chapter's verse array has at least four entries.
		final Verse[] text=Utili.getChapter(QplayerPreferences.this, 1).getVersarray();
		String fatiha="";
		for (int i = 0; i < 4; i++) {
			fatiha+=text[i].getAyaText()+" * ";
		}
			
		// These are the asset paths of the three fonts, each loaded with Typeface.createFromAsset.
		// OTHMANI is used when nothing is saved.
		final String[] fonts=new String[]{MedinaFontTextView.OTHMANI,MedinaFontTextView.MEDINA,MedinaFontTextView.NOOR};
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String savedFont = pref.getString(FONT_PREF, MedinaFontTextView.OTHMANI);//default font
		
		for (int i = 0; i < fonts.length; i++) {					
			final String font=fonts[i];

			RadioButton tv1=new RadioButton(QplayerPreferences.this);
			tv1.setText(fatiha);
			tv1.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
			tv1.setPadding(10, 10, 10, 10);
			Typeface typeFace=Typeface.createFromAsset(getAssets(),fonts[i]);
			tv1.setTypeface(typeFace);

			// mDialog is assigned before show(), so it is set by the time a button can be tapped.
			tv1.setOnClickListener(new View.OnClickListener() {  
				@Override
				public void onClick(View view) {
					setSelectedFont(font);
					mDialog.dismiss();
				}
			});
			if(savedFont.equals(font)){
				tv1.setChecked(true);
			}
			tv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.clickable_to_dark));
			container.addView(tv1);			
		}
		
		// A ScrollView wraps the buttons so all three long previews stay reachable on small
		// screens.
		ScrollView main=new ScrollView(QplayerPreferences.this);
		main.addView(container);
		
		d.setView(main);
		d.setTitle(getString(R.string.chose_font));
		mDialog = d.create();
		mDialog.show();
	}
	
	private void setSelectedFont(String font) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the new font is stored before the dialog closes.
		pref.edit().putString(FONT_PREF, font).commit();
		startAnotherActivity=true;
		

	}

	



}
