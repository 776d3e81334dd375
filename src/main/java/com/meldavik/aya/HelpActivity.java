/*
 * Builds the help screen. Its top half is a sample: the chapter-name image for chapter 1, the
 * photo and name of one fixed reciter source, and an aya number of "12", whose click handler does
 * nothing. For each reciter from Utili.getRecitersList, it then adds the name, the folder name and
 * the base link from Utili.getUrlFromSourceTxt, followed by a divider. The mail label opens an app
 * chooser for a feedback message whose subject carries the installed version name.
 */
package com.meldavik.aya;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavik.aya.models.ReciterInfo;
import com.meldavik.aya.utily.Utili;

import java.util.ArrayList;

public class HelpActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		ImageView suraPhoto = (ImageView) findViewById(R.id.sura_photo);
		suraPhoto.setImageBitmap(Utili.getBitmapFromAsset(this, "snames/sname_1.png"));

		TextView reciterName = (TextView) findViewById(R.id.reciter_name);
		ImageView reciterPhoto = (ImageView) findViewById(R.id.reciter_photo);

		// The reciter source also names its photo, which is loaded from "photos/<source>.png" in
		// the assets.
		String reciterSourceName = "yasser-al-dossari";
		Bitmap bmp = Utili.getBitmapFromAsset(this, "photos/" + reciterSourceName + ".png");
		reciterPhoto.setImageBitmap(bmp);
		reciterName.setText(Utili.getReciterNameFormSource(this, reciterSourceName));

		TextView ayaNumberTv = (TextView) findViewById(R.id.aya_number_text);
		ayaNumberTv.setText("12");

		ayaNumberTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		TextView mail = (TextView) findViewById(R.id.help_send_mail);
		mail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMail();
			}
		});

		LinearLayout linksAndFolders = (LinearLayout) findViewById(R.id.help_reciters_links);
		// Clears whatever the layout put in this container, so the list holds only the rows built
		// below.
		linksAndFolders.removeAllViews();

		ArrayList<ReciterInfo> allReciter = Utili.getRecitersList(this);
		for (int i = 0; i < allReciter.size(); i++) {

			ReciterInfo reciter = allReciter.get(i);
			TextView tvname = new TextView(this);
			tvname.setTextAppearance(this, R.style.HelpSubtitle);
			tvname.setText(reciter.name);
			linksAndFolders.addView(tvname);

			TextView tvlinks = new TextView(this);
			tvlinks.setTextAppearance(this, R.style.HelpSubtitleReciter);

			String baseLink = Utili.getUrlFromSourceTxt(this, reciter.source);
			tvlinks.setText("Folder: " + reciter.source + "\nLink: " + baseLink);
			linksAndFolders.addView(tvlinks);

			// The divider is inflated against the container without attaching, so it takes that
			// parent's layout parameters before addView adds it.
			FrameLayout divide = (FrameLayout) getLayoutInflater().inflate(R.layout.divider, linksAndFolders, false);

			linksAndFolders.addView(divide);
		}
	}

	private void sendMail() {

		String versionInfo = "";
		try {
			// When the package lookup fails, the subject is left with no version suffix.
			versionInfo = "  V " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" type limits the targets to apps that handle mail.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.comments_and_suggestions)+versionInfo);
		try {
			startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
		}
	}
}
