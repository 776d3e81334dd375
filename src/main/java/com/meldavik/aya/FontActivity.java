/*
 * Lets the user choose the display font for verse text. Each of the three fonts gets a radio
 * button showing the first four verses of chapter 1, joined by " * " and drawn in that font.
 * Tapping a button stores that font's name under "font_pref" in the default shared preferences and
 * closes the screen.
 */
package com.meldavik.aya;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.meldavik.aya.models.Verse;
import com.meldavik.aya.ui.MedinaFontTextView;
import com.meldavik.aya.utily.Utili;

public class FontActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);

		Verse[] text = Utili.getChapter(this, 1).getVersarray();
		String fatiha = "";
		// Reads indexes 0 to 3, so chapter 1 must have at least four verses.
		for (int i = 0; i < 4; i++) {
			fatiha += text[i].getAyaText() + " * ";
		}
		
		String[] fonts = new String[] { MedinaFontTextView.OTHMANI, MedinaFontTextView.MEDINA, MedinaFontTextView.NOOR };
		for (int i = 0; i < fonts.length; i++) {

			final String font = fonts[i];
			RadioButton tv1 = new RadioButton(this);
			tv1.setText(fatiha);
			tv1.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Large);
			tv1.setPadding(10, 10, 10, 10);
			// Each font constant also serves as the path of an asset loaded as a Typeface.
			final Typeface typeFace = Typeface.createFromAsset(getAssets(), fonts[i]);
			tv1.setTypeface(typeFace);
			tv1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					setSelectedFont(font);
					
				}
			});
			v.addView(tv1);
		}

		ScrollView main = new ScrollView(this);
		main.addView(v);
		setContentView(main);
	}

	private void setSelectedFont(String font) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// commit stores the choice synchronously before finish closes the screen.
		pref.edit().putString("font_pref", font).commit();
		finish();
	}
}
