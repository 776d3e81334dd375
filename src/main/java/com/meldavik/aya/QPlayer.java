/*
 * Shows the aya currently recited by a separate playback service and drives that service by
 * sending it start-service intents. Taps, seek bar drags and list picks become intents to
 * PlayerService: intialService, comandService, SeekToTime and SeekToAya. The service reports back
 * through four broadcasts, which the inner receiver applies to the views and to suraIndex and
 * ayaNumber. The chapter, aya, reciter and mode live in default shared preferences, and the
 * position is saved on pause. The action bar spinner switches between all chapters and chapters
 * stored on the device. The activity also reads PlayerService's static player and ayaUtil
 * directly, so their null checks decide whether the service has to be started again.
 */
package com.meldavik.aya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavik.aya.adapters.ReciterAdapter;
import com.meldavik.aya.adapters.TitleNavigationAdapter;
import com.meldavik.aya.adapters.VersesAdapter;
import com.meldavik.aya.models.DiskFile;
import com.meldavik.aya.models.ReciterInfo;
import com.meldavik.aya.models.SpinnerNavItem;
import com.meldavik.aya.models.Verse;
import com.meldavik.aya.ui.MedinaFontTextView;
import com.meldavik.aya.utily.ConnectionManager;
import com.meldavik.aya.utily.DownloadUtili;
import com.meldavik.aya.utily.Utili;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, seek bar and navigation listener, so a single onClick switches on the
 * view id for every button.
 */
public class QPlayer extends ActionBarActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, ActionBar.OnNavigationListener {

	public TextView ayaText;
	private TextView transText;
	public TextView reciterName;
	public TextView ayaNumberTv;
	private ImageView suraPhoto;
	private ImageView reciterPhoto;
	private ImageView ayaImg;
	private ImageButton NextButton;
	private ImageButton PrevButton;
	private ImageButton playButton;
	private ImageButton nextSurah;
	private ImageButton PrevSurah;
	private ImageButton downloadSurah;
	private ProgressBar loadingView;
	private GridView reciterGridView;
	private View reciterEmptyView;
	private ListView mlistView;
	public TextView startTimeField;
	public TextView endTimeField;
	private SeekBar seekbar;
	/**
	 * Position and length in milliseconds from the last SEEK_DATA broadcast; they set the seek
	 * bar's progress and max and feed formatTime.
	 */
	private double currentPosition = 0;
	private double finalTime = 0;
	private String[] suwarLists;
	private ArrayList<String> trans;
	/**
	 * Chapter number, kept between 1 and 114 by the wrap-around in onClick; the service's AYA_DATA
	 * broadcasts update it and saveCurrentData persists it.
	 */
	private int suraIndex = 1;
	/**
	 * One-based aya number within suraIndex; it is also the index into trans, whose element 0
	 * holds the chapter number.
	 */
	private int ayaNumber = 1;
	/**
	 * Set from the start to the end of a user drag; while set, SEEK_DATA and AYA_DATA broadcasts
	 * are ignored so they don't move the thumb or change the aya under the finger.
	 */
	private boolean inSeekBarTraking = false;
	/**
	 * True when only chapters saved on the device are offered; it is mirrored in preferences under
	 * DEVICE_MODE and by spinner position 1.
	 */
	private boolean deviceMode = false;
	private ActionBar mActionBar;
	private ArrayList<ReciterInfo> mReciters;
	/**
	 * Preference keys and broadcast actions; the filter in registerBroadcast lists exactly the
	 * four action strings, so a sender must use these exact values.
	 */
	public static String RECITER_ID = "reciter_id";
	public static String DEVICE_MODE = "device_mode";
	public static String ENABLE_ACTION = "com.e_quran.action.ENABLE";
	public static String DISABLE_ACTION = "com.e_quran.action.DISABLE";
	public static String SEEK_DATA_ACTION = "com.e_quran.action.SEEK_DATA";
	public static String AYA_DATA_ACTION = "com.e_quran.action.AYA_DATA";
	/**
	 * Request codes that onActivityResult matches to decide between restarting the activity and
	 * reapplying the preferences.
	 */
	private static final int WELCOME_REQUEST = 100;
	private static final int PREFERENCES_REQUEST = 101;
	SharedPreferences pref;
	/**
	 * Reciter key, used as the asset photo name "photos/<key>.png", for the on-disk lookups and
	 * for downloads; it is persisted as "Reciter_name".
	 */
	String reciterSourceName;
	/**
	 * At most one download receiver is registered at a time; a new download replaces it and
	 * onDestroy unregisters it.
	 */
	BroadcastReceiver mCurrentDownloadReciever;
	private String TAG = "QPlayer";
	boolean showTranslation = false;

	/**
	 * The views must exist before the preferences are applied, and the position must be restored
	 * before the chapter image is chosen from suraIndex.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language goes first, so the layout is inflated in it.
		QplayerApplication.updateLanguage(this);
		setContentView(R.layout.main);
		pref = PreferenceManager.getDefaultSharedPreferences(QPlayer.this);
		suwarLists = getResources().getStringArray(R.array.sura_index_names);
		deviceMode = pref.getBoolean(DEVICE_MODE, false);
		reciterSourceName = pref.getString("Reciter_name", "yasser-al-dossari");
		initUi();

		// The saved position is read only when no player is playing; otherwise onResume asks the
		// service for its current data.
		if (PlayerService.player == null || !PlayerService.isplaying()) {
			restoreData();
		}
		Log.d("deviceMode", "" + deviceMode);

		// The reciter key doubles as the asset file name, so every reciter needs a matching PNG
		// under photos/.
		Bitmap bmp = getBitmapFromAsset("photos/" + reciterSourceName + ".png");

		reciterPhoto.setImageBitmap(getCircleBitmap(bmp));
		suraPhoto.setImageBitmap(getBitmapFromAsset("snames/sname_" + suraIndex
				+ ".png"));
		reciterName.setText(Utili.getReciterNameFormSource(this,
				reciterSourceName));

		actionbarInitial();
	}

	/**
	 * Binds the views, wires the listeners and applies the font, size and translation preferences;
	 * onActivityResult calls it again so changed settings take effect without recreating the
	 * activity.
	 */
	private void initUi() {

		ayaText = (TextView) findViewById(R.id.aya_text);
		transText = (TextView) findViewById(R.id.aya_translation_text);
		reciterName = (TextView) findViewById(R.id.reciter_name);
		ayaNumberTv = (TextView) findViewById(R.id.aya_number_text);
		suraPhoto = (ImageView) findViewById(R.id.sura_photo);
		ayaImg = (ImageView) findViewById(R.id.aya_nb);
		reciterPhoto = (ImageView) findViewById(R.id.reciter_photo);
		reciterGridView = (GridView) findViewById(R.id.reciter_girdView);
		mlistView = (ListView) findViewById(R.id.listview);
		startTimeField = (TextView) findViewById(R.id.current_time);
		endTimeField = (TextView) findViewById(R.id.total_time);
		seekbar = (SeekBar) findViewById(R.id.seek_bar);
		loadingView = (ProgressBar) findViewById(R.id.loading);
		reciterEmptyView = findViewById(R.id.empty_list_reciters);
		nextSurah = (ImageButton) findViewById(R.id.next_sura);
		PrevSurah = (ImageButton) findViewById(R.id.prev_sura);
		downloadSurah = (ImageButton) findViewById(R.id.download_sura);
		playButton = (ImageButton) findViewById(R.id.play);
		NextButton = (ImageButton) findViewById(R.id.next);
		PrevButton = (ImageButton) findViewById(R.id.preview);

		playButton.setOnClickListener(this);
		NextButton.setOnClickListener(this);
		PrevButton.setOnClickListener(this);
		reciterPhoto.setOnClickListener(this);
		suraPhoto.setOnClickListener(this);
		nextSurah.setOnClickListener(this);
		PrevSurah.setOnClickListener(this);
		downloadSurah.setOnClickListener(this);
		seekbar.setOnSeekBarChangeListener(this);
		seekbar.setClickable(false);
		ayaText.setOnClickListener(this);
		ayaImg.setOnClickListener(this);

		// Set font and style
		if (!pref.getBoolean("system_font", false)) {
			String prefFont = pref.getString("font_pref", MedinaFontTextView.OTHMANI);
			Typeface uthmaniTypeFace = Typeface.createFromAsset(getAssets(),
					prefFont);
			ayaText.setTypeface(uthmaniTypeFace);

		} else
			ayaText.setTypeface(Typeface.DEFAULT);
		// Text sizes are stored as strings and parsed here, so a non-numeric stored value throws
		// NumberFormatException.
		int ayaFontSize = Integer.parseInt(pref.getString("aya_text_size", "22"));
		ayaText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ayaFontSize);
		// set translation
		showTranslation = pref.getBoolean("show_translation", false);
		if (showTranslation) {
			// Loaded for whatever suraIndex holds at this point; showCurrentTranslation reloads
			// the list when the chapter no longer matches.
			trans = Utili.gettranslation(QPlayer.this, suraIndex);
			int transFontSize = Integer.parseInt(pref.getString(
					"trans_text_size", "14"));
			transText.setTextSize(TypedValue.COMPLEX_UNIT_SP, transFontSize);
		}
		FrameLayout divider = (FrameLayout) findViewById(R.id.aya_translation_divide);
		divider.setVisibility(showTranslation ? View.VISIBLE : View.GONE);
		transText.setVisibility(showTranslation ? View.VISIBLE : View.GONE);
	}

	/**
	 * Element 0 of trans names the chapter the list belongs to, and element n is aya n. Example:
	 * suraIndex 2, trans.get(0) is "2" and ayaNumber 5, so trans.get(5) is shown. If the list is
	 * stale it is reloaded once; if it still doesn't match, an empty string is shown.
	 */
	private void showCurrentTranslation() {
		if (showTranslation && trans != null) {
			String str = "";
			if (trans.get(0).equalsIgnoreCase("" + suraIndex)) {
				str = trans.get(ayaNumber);
			} else {
				trans = Utili.gettranslation(QPlayer.this, suraIndex);
				if (trans.get(0).equalsIgnoreCase("" + suraIndex)) {
					str = trans.get(ayaNumber);
				}
			}
			transText.setText(str);
		}

	}

	/**
	 * Builds the two-entry spinner; onNavigationItemSelected treats item id 1 as storage mode, so
	 * that entry's order here matters.
	 */
	private void actionbarInitial() {
		mActionBar = getSupportActionBar();
		ColorDrawable actionBkg = new ColorDrawable(0xff5D5048);
		mActionBar.setBackgroundDrawable(actionBkg);
		mActionBar.setIcon(R.drawable.ic_stat_notify);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Spinner Drop down elements
		ArrayList<SpinnerNavItem> navSpinner = new ArrayList<SpinnerNavItem>();
		navSpinner.add(new SpinnerNavItem(getString(R.string.nav_all_chapter),
				R.drawable.ic_action_web_site));
		navSpinner.add(new SpinnerNavItem(getString(R.string.nav_storage),
				R.drawable.ic_action_sd_storage));
		// Title Spinner adapter
		TitleNavigationAdapter adapter = new TitleNavigationAdapter(
				getApplicationContext(), navSpinner);
		mActionBar.setListNavigationCallbacks(adapter, this);

	}

	/**
	 * Persists the chosen mode, then makes sure the service has something to play. With an
	 * existing player, switching modes starts nothing new unless device mode lacks the current
	 * chapter. Returning false in every branch leaves the selection to the spinner's default
	 * handling.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Log.d("onNavigationItemSelected", "itemId  " + itemId);
		Log.d("onNavigationItemSelected", "deviceMode  " + deviceMode);
		deviceMode = itemId == 1;
		pref.edit().putBoolean(DEVICE_MODE, deviceMode).commit();
		log("onNavigationItemSelected + surahindex= " + suraIndex);
		// In device mode the current chapter must be on disk; if it is not, playback moves to the
		// first saved chapter of this reciter, or stops when there is none.
		if (deviceMode) {
			boolean isSurahOnDisk = Utili.reciterSurahExistOnDisk(suraIndex,
					reciterSourceName);
			if (!isSurahOnDisk) {
				log("onNavigationItemSelected !isSurahOnDisk");
				ArrayList<DiskFile> recitersuwar = Utili.deviceReciterFiles(
						suwarLists, reciterSourceName);
				if (recitersuwar.size() > 0) {
					// Takes the first entry of the reciter's disk files and starts it at aya 1.
					suraIndex = recitersuwar.get(0).surahIndex;
					intialService(suraIndex, 1);
				} else {
					// Stopping the service leaves no player, so "all chapters" starts it again.
					stopService(new Intent(this, PlayerService.class));
					recitersView();
					Toast.makeText(this,
							getString(R.string.no_saved_chapter),
							Toast.LENGTH_LONG).show();
					ayaText.setText(getString(R.string.no_saved_chapter));
					disableUI();
					// No saved chapter to step to: enableUI turns these on again.
					nextSurah.setEnabled(false);
					PrevSurah.setEnabled(false);
					// Leaves the reciters' grid open.
					return false;

				}
			} else {
				if (PlayerService.player == null) {
					intialService(suraIndex, ayaNumber);
				}
			}
		} else {
			if (PlayerService.player == null) {
				intialService(suraIndex, ayaNumber);
			}
		}
		// Closes any open list or grid so the aya text is what shows after the switch.
		mlistView.setVisibility(View.INVISIBLE);
		ayaText.setVisibility(View.VISIBLE);
		reciterGridView.setVisibility(View.INVISIBLE);
		reciterEmptyView.setVisibility(View.GONE);
		return false;

	}

	/**
	 * Applies service broadcasts to the UI. DISABLE shows the loading state. ENABLE restores the
	 * controls, sets the play or pause icon from "state" and hides the download button for audio
	 * that comes from the device. SEEK_DATA and AYA_DATA are skipped during a drag.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			String action = serviceIntent.getAction();
			if (action.equals(QPlayer.DISABLE_ACTION)) {
				disableUI();

			} else if (action.equals(QPlayer.ENABLE_ACTION)) {
				enableUI();
				boolean isplaying = serviceIntent.getExtras().getBoolean(
						"state", false);

				boolean isFormDevice = serviceIntent.getExtras().getBoolean(
						"isfromDevice", false);
				playButton
						.setImageResource((isplaying) ? R.drawable.btn_pause_bkg
								: R.drawable.btn_play_bkg);

				downloadSurah.setEnabled(!isFormDevice);
				downloadSurah
						.setVisibility((isFormDevice) ? View.GONE : View.VISIBLE);

			} else if (action.equals(QPlayer.SEEK_DATA_ACTION)
					&& !inSeekBarTraking) {
				// "c" is the current position and "d" the duration, both in milliseconds; a
				// missing extra reads as 0.
				currentPosition = serviceIntent.getExtras().getInt("c");
				finalTime = serviceIntent.getExtras().getInt("d");
				seekbar.setMax((int) finalTime);
				seekbar.setProgress((int) currentPosition);
				endTimeField.setText(formatTime(finalTime));
				startTimeField.setText(formatTime(currentPosition));
			}

			else if (action.equals(QPlayer.AYA_DATA_ACTION)
					&& !inSeekBarTraking) {

				// "i" is the chapter, "a" the aya text and "n" the aya number; suraIndex and
				// ayaNumber change only here and in the navigation and chapter-change paths.
				suraIndex = serviceIntent.getExtras().getInt("i");
				String aya = serviceIntent.getExtras().getString("a");
				ayaNumber = serviceIntent.getExtras().getInt("n");
				ayaText.setText(aya);
				ayaNumberTv.setText(ayaNumber + "");
				suraPhoto.setImageBitmap(getBitmapFromAsset("snames/sname_"
						+ suraIndex + ".png"));
				showCurrentTranslation();
			}

		}
	};

	/**
	 * Paired with unregisterReceiver in onPause, so broadcasts reach the activity only while it is
	 * in the foreground.
	 */
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ENABLE_ACTION);
		filter.addAction(DISABLE_ACTION);
		filter.addAction(SEEK_DATA_ACTION);
		filter.addAction(AYA_DATA_ACTION);
		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Asks the service to load chapter s at aya a and disables the controls until the service
	 * answers with ENABLE_ACTION. suraIndex is left as it is; the following AYA_DATA broadcast
	 * sets it.
	 */
	private void intialService(int s, int a) {
		Intent i = new Intent(this, PlayerService.class);
		i.setAction(PlayerService.ActionInitial);
		i.putExtra("s", s);
		i.putExtra("a", a);
		startService(i);
		disableUI();
		trans = Utili.gettranslation(QPlayer.this, s);

		log("initialService s= " + s + " a= " + a);
	}

	/**
	 * Registers the receiver before requesting data, so the reply to ActionSendData can arrive.
	 * Without a player the saved position and mode are restored and the spinner is set to match;
	 * with one, the play icon and download button are read from the service's static state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcast();
		if (PlayerService.player == null) {
			restoreData();
			mActionBar.setSelectedNavigationItem((deviceMode) ? 1 : 0);

		} else {
			comandService(PlayerService.ActionSendData);
			if (PlayerService.ayaUtil != null) {
				suraIndex = PlayerService.ayaUtil.getSuraIndex();
			}
			boolean isplaying = PlayerService.player.isPlaying();
			boolean isFormDevice = PlayerService.ayaUtil != null && PlayerService.ayaUtil.isfromDevice();
			playButton
					.setImageResource((isplaying) ? R.drawable.btn_pause_bkg
							: R.drawable.btn_play_bkg);

			downloadSurah.setEnabled(!isFormDevice);
			downloadSurah
					.setVisibility((isFormDevice) ? View.GONE : View.VISIBLE);

		}
		if (showTranslation && trans == null) {
			trans = Utili.gettranslation(QPlayer.this, suraIndex);
		}
		// The welcome screen opens on every resume until the preference named by WELCOME_KEY is
		// set to true.
		if (!pref.getBoolean(Welcome.WELCOME_KEY, false)) {

			startActivityForResult(new Intent(this, Welcome.class),
					WELCOME_REQUEST);

		}

		checkWhatsNew();

	}

	/**
	 * Saves before unregistering; position changes broadcast while paused are never seen, so the
	 * saved values are the last ones received.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveCurrentData();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * The service is stopped only when nothing is playing, so playback continues after the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCurrentDownloadReciever != null) {
			unregisterReceiver(mCurrentDownloadReciever);
			mCurrentDownloadReciever = null;
		}
		if (!PlayerService.isplaying())
			stopService(new Intent(this, PlayerService.class));

		Log.i("onDestroy ",
				"PlayerService.isplaying() " + PlayerService.isplaying());

	}

	/**
	 * Back closes overlays one at a time: first the list, then the reciters' grid, and only then
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mlistView.getVisibility() == View.VISIBLE) {
			mlistView.setVisibility(View.INVISIBLE);
			ayaText.setVisibility(View.VISIBLE);
			log("mlistView back");

		} else if (reciterGridView.getVisibility() == View.VISIBLE) {
			reciterGridView.setVisibility(View.INVISIBLE);
			reciterEmptyView.setVisibility(View.GONE);
			LinearLayout inforeciter = (LinearLayout) findViewById(R.id.reciter_info_holder);
			inforeciter.setVisibility(View.VISIBLE);
			ayaText.setVisibility(View.VISIBLE);
			log("gridview back");
		} else {
			finish();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Storage and help open plain activities; settings opens for a result, so a RESULT_OK reply
	 * reapplies the UI preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_storage:
			Intent storageIntent = new Intent(this, RecitersGrid.class);
			startActivity(storageIntent);
			break;
		case R.id.action_help:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);

			break;
		case R.id.action_settings:
			Intent settings = new Intent(this, QplayerPreferences.class);
			startActivityForResult(settings, PREFERENCES_REQUEST);

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * After the welcome screen returns OK, the activity restarts itself with its own intent;
	 * overridePendingTransition(0, 0) hides the transition.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == WELCOME_REQUEST && resultCode == Activity.RESULT_OK) {
			Intent intent = getIntent();
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
		if (requestCode == PREFERENCES_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			initUi();
		}
	}

	/**
	 * Next and previous chapter wrap around outside device mode: 114 goes to 1, and 1 goes to 114.
	 * In device mode the neighbour comes from the reciter's saved chapters, and suraIndex is set
	 * first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_sura:
			downloadCurrentSurah(suraIndex);
			break;

		case R.id.next_sura:
			if (deviceMode) {

				suraIndex = Utili.nextDiskSurahIndex(reciterSourceName,
						suraIndex);
				intialService(suraIndex, 1);
			} else {

				if (suraIndex < 114) {
					intialService(suraIndex + 1, 1);
				} else {
					intialService(1, 1);
				}
			}
			break;
		case R.id.sura_photo:
			getSuraList();
			break;
		case R.id.prev_sura:
			if (deviceMode) {
				suraIndex = Utili.prevDiskSurahIndex(reciterSourceName,
						suraIndex);
				intialService(suraIndex, 1);
			} else {
				if (suraIndex > 1) {
					intialService(suraIndex - 1, 1);
				} else {
					intialService(114, 1);
				}
			}

			break;

		case R.id.reciter_photo:
			recitersView();
			break;

		case R.id.preview:
			comandService(PlayerService.ActionPrev);
			break;
		case R.id.aya_nb:
			getAyatList();
			break;
		case R.id.next:
			comandService(PlayerService.ActionNext);
			break;
		// The icon changes at once, before any ENABLE broadcast confirms the new state.
		case R.id.play:
			if (PlayerService.isplaying()) {
				comandService(PlayerService.ActionPause);
				playButton.setImageResource(R.drawable.btn_play_bkg);
			} else {
				comandService(PlayerService.ActionPlay);
				playButton.setImageResource(R.drawable.btn_pause_bkg);
			}
			break;
		case R.id.aya_text:
			getAyatList();
			break;
		}
	}

	/**
	 * Sends a bare action to the service; startService delivers it to the running service or
	 * starts one.
	 */
	private void comandService(String action) {
		Intent i = new Intent(this, PlayerService.class);
		i.setAction(action);
		startService(i);
	}

	/**
	 * Leaves the chapter-step buttons alone; enableUI turns them back on along with the rest.
	 */
	private void disableUI() {
		NextButton.setEnabled(false);
		playButton.setEnabled(false);
		PrevButton.setEnabled(false);
		loadingView.setVisibility(View.VISIBLE);
		seekbar.setEnabled(false);
		seekbar.setVisibility(View.INVISIBLE);
		ayaText.setEnabled(false);
		ayaImg.setEnabled(false);

	}

	private void enableUI() {
		nextSurah.setEnabled(true);
		PrevSurah.setEnabled(true);
		NextButton.setEnabled(true);
		playButton.setEnabled(true);
		PrevButton.setEnabled(true);
		loadingView.setVisibility(View.GONE);
		seekbar.setVisibility(View.VISIBLE);
		seekbar.setEnabled(true);
		mlistView.setVisibility(View.INVISIBLE);
		ayaText.setVisibility(View.VISIBLE);
		ayaText.setEnabled(true);
		ayaImg.setEnabled(true);

	}

	/**
	 * Example: 75000 ms gives "01:15", and 3725000 ms is 62 minutes 5 seconds, which gives
	 * "1:02:05". Exactly 3600000 ms is not greater than one hour, so it prints "60:00".
	 */
	@SuppressLint("DefaultLocale")
	public String formatTime(double time) {

		String s = String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS
				.toMinutes((long) time), TimeUnit.MILLISECONDS
				.toSeconds((long) time)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
						.toMinutes((long) time)));

		// Past one hour, a leading hours field is added and the minutes count within the hour.
		if (time > (1000 * 60 * 60)) {

			s = String.format(Locale.ENGLISH, "%01d:%02d:%02d", TimeUnit.MILLISECONDS
					.toHours((long) time), TimeUnit.MILLISECONDS
					.toMinutes((long) time)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
							.toHours((long) time)), TimeUnit.MILLISECONDS
					.toSeconds((long) time)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
							.toMinutes((long) time)));
		}
		return s;
	}

	/**
	 * Paints a circle centred on the bitmap with the source as shader; the new ARGB_8888 bitmap
	 * starts transparent, so everything outside the circle stays clear. The radius is half the
	 * width, so the source is expected to be square.
	 */
	private Bitmap getCircleBitmap(Bitmap bitmap) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		final Paint paint = new Paint();
		paint.setShader(shader);
		Canvas c = new Canvas(output);
		c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, paint);
		return output;
	}

	private void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Decodes one image from the APK assets by relative path, such as "snames/sname_3.png".
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs only while the user drags the thumb. It shows the aya whose end time is the first
		// timing at or after the thumb position. After the leading 0, index i maps to aya i.
		// Example: timings [0, 5000, 12000] and progress 7000 give i = 2, so aya 2 is shown.
		if (PlayerService.ayaUtil != null && inSeekBarTraking) {
			ArrayList<Integer> listTimings = PlayerService.ayaUtil.getTimings();
			int a;
			// If the progress is past every timing, no entry matches and the shown aya number
			// stays unchanged.
			for (int i = 0; i < listTimings.size(); i++) {
				if (progress <= listTimings.get(i)) {
					if (i == 0) {
						a = 1;
					} else {
						a = i;
					}
					ayaNumberTv.setText(a + "");
					break;

				}
			}
		}
	}

	/**
	 * Blocks the broadcast updates from here until onStopTrackingTouch.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		inSeekBarTraking = true;
	}

	/**
	 * The seek is sent before the flag is cleared, so updates resume only after the service has
	 * been told the new position.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		SeekToTime(seekBar.getProgress());
		inSeekBarTraking = false;

	}

	/**
	 * Seeks by position in milliseconds, taken straight from the seek bar's progress.
	 */
	private void SeekToTime(int time) {

		Intent i = new Intent(this, PlayerService.class);
		i.putExtra("time", time);
		i.setAction(PlayerService.ActionSeek);
		startService(i);
	}

	/**
	 * Seeks by one-based aya number within the current chapter.
	 */
	private void SeekToAya(int ayaNumber) {

		Intent i = new Intent(this, PlayerService.class);
		i.putExtra("a", ayaNumber);
		i.setAction(PlayerService.ActionSeekToAya);
		startService(i);
	}

	/**
	 * Toggles the chapter list over the aya text. Every row starts with "<number>.", and a click
	 * parses that prefix; for example "2. <name>" starts chapter 2 at aya 1. Device-mode rows must
	 * use the same prefix for the parse to work.
	 */
	private void getSuraList() {

		TextView emptyTv = (TextView) findViewById(R.id.surah_list_empty);
		ArrayList<String> currentSurahList = new ArrayList<String>();
		if (mlistView.getVisibility() == View.INVISIBLE) {
			mlistView.setVisibility(View.VISIBLE);
			ayaText.setVisibility(View.GONE);
			if (deviceMode) {
				String[] deviceSuwar = Utili.deviceSurahListForReciter(
						suwarLists, reciterSourceName);
				currentSurahList = new ArrayList<String>(
						Arrays.asList(deviceSuwar));
				emptyTv.setVisibility((deviceSuwar.length > 0) ? View.GONE
						: View.VISIBLE);
				emptyTv.setText((deviceSuwar.length > 0) ? "" : getString(R.string.no_saved_chapter));

			} else {
				for (int i = 0; i < suwarLists.length; i++) {
					currentSurahList.add((i + 1) + ". " + suwarLists[i]);
				}
				emptyTv.setVisibility(View.GONE);
			}
			ArrayAdapter<String> swarAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, currentSurahList);
			mlistView.setAdapter(swarAdapter);
			mlistView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							TextView tv = (TextView) view;
							String str = tv.getText().toString();
							String in = str.substring(0, str.indexOf("."));
							int index = Integer.parseInt(in);
							intialService(index, 1);
							mlistView.setVisibility(View.INVISIBLE);
							ayaText.setVisibility(View.VISIBLE);

						}
					});
			swarAdapter.notifyDataSetChanged();
		} else {
			mlistView.setVisibility(View.INVISIBLE);
			ayaText.setVisibility(View.VISIBLE);
			emptyTv.setVisibility(View.GONE);
		}

	}

	/**
	 * Toggles the verse list for the current chapter; row position p seeks to aya p + 1, since the
	 * rows are in aya order starting at 1.
	 */
	private void getAyatList() {

		if (mlistView.getVisibility() == View.INVISIBLE) {
			mlistView.setVisibility(View.VISIBLE);
			ayaText.setVisibility(View.GONE);
			Verse[] ayatLists = Utili.getChapterVerses(QPlayer.this, suraIndex);
			ArrayList<Verse> mVerses = new ArrayList<Verse>();
			for (int i = 0; i < ayatLists.length; i++) {
				mVerses.add(ayatLists[i]);
			}
			VersesAdapter Adapter = new VersesAdapter(getApplicationContext(),
					R.layout.list_row_aya, mVerses);
			mlistView.setAdapter(Adapter);
			mlistView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							SeekToAya(position + 1);
							mlistView.setVisibility(View.INVISIBLE);
							ayaText.setVisibility(View.VISIBLE);

						}
					});

		} else {

			mlistView.setVisibility(View.INVISIBLE);
			ayaText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows the reciters' grid, listing only reciters found on disk in device mode. A pick saves
	 * the reciter and restarts the service. In device mode the current position is kept if that
	 * chapter is on disk; otherwise playback moves to the first saved chapter, parsed from its
	 * "<number>." prefix.
	 */
	private void recitersView() {
		if (deviceMode) {
			mReciters = Utili.getDiskReciters(this);
		} else {
			mReciters = Utili.getRecitersList(this);
		}
		ReciterAdapter mReciterAdapter = new ReciterAdapter(this,
				R.layout.grid_row, mReciters);
		reciterGridView.setAdapter(mReciterAdapter);
		reciterGridView.setEmptyView(reciterEmptyView);

		reciterGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ReciterInfo rc = mReciters.get(position);
						reciterPhoto.setImageBitmap(getCircleBitmap(rc.photo));
						reciterName.setText(rc.name);
						pref.edit().putString("Reciter_name", rc.source)
								.commit();
						reciterSourceName = rc.source;
						reciterGridView.setVisibility(View.INVISIBLE);
						LinearLayout inforeciter = (LinearLayout) findViewById(R.id.reciter_info_holder);
						inforeciter.setVisibility(View.VISIBLE);
						ayaText.setVisibility(View.VISIBLE);
						if (deviceMode) {
							String[] deviceSuwar = Utili
									.deviceSurahListForReciter(suwarLists,
											rc.source);
							String str = deviceSuwar[0];
							String in = str.substring(0, str.indexOf("."));
							int index = Integer.parseInt(in);
							if (Utili.reciterSurahExistOnDisk(suraIndex,
									rc.source)) {
								intialService(suraIndex, ayaNumber);
							} else {
								intialService(index, 1);
							}

						} else {
							intialService(suraIndex, ayaNumber);
						}

					}
				});
		LinearLayout inforeciter = (LinearLayout) findViewById(R.id.reciter_info_holder);
		inforeciter.setVisibility(View.GONE);
		mlistView.setVisibility(View.INVISIBLE);
		ayaText.setVisibility(View.INVISIBLE);
		reciterGridView.setVisibility(View.VISIBLE);

	}

	/**
	 * Stores the download id, chapter and reciter so the completion receiver can tell whether the
	 * finished download belongs to what is on screen. The previous receiver is unregistered first,
	 * so only one is registered at a time.
	 */
	private void downloadCurrentSurah(int surah) {
		if (!ConnectionManager.isOnline(getApplicationContext())) {
			Toast.makeText(this, getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG).show();
		} else {

			long downId = DownloadUtili.downloadSurah(this, reciterSourceName,
					surah);
			pref.edit()
					.putLong(DownloadUtili.DOWNLOAD_ID, downId)
					.putInt(DownloadUtili.DOWNLOAD_SURAH_INDEX, surah)
					.putString(DownloadUtili.DOWNLOAD_RECITER_NAME,
							reciterSourceName).commit();
			if (mCurrentDownloadReciever != null) {
				unregisterReceiver(mCurrentDownloadReciever);
				mCurrentDownloadReciever = null;
			}
			mCurrentDownloadReciever = new CurrentDownloadReciever();
			registerReceiver(mCurrentDownloadReciever, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		}
	}

	/**
	 * commit writes synchronously, so the position is on disk before onPause goes on to unregister
	 * the receiver.
	 */
	private void saveCurrentData() {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("sura_index", suraIndex);
		edit.putInt("aya_number", ayaNumber);
		edit.commit();
	}

	/**
	 * Both values default to 1, so a first launch opens chapter 1 at aya 1.
	 */
	private void restoreData() {
		suraIndex = pref.getInt("sura_index", 1);
		ayaNumber = pref.getInt("aya_number", 1);
	}

	/**
	 * Shows the what's-new dialog once for each version name; the new name is stored right after
	 * the dialog is shown, so closing the dialog doesn't affect it.
	 */
	private void checkWhatsNew() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (!pref.getString("version", "").equals(versionName)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.whats_new_title));
			builder.setMessage(getString(R.string.whats_new_dialog));
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			pref.edit().putString("version", versionName).commit();
		}
	}

	/**
	 * Acts only when the finished id matches the stored one and the user is still on the same
	 * chapter and reciter. It then reloads the service at the current aya, and sends play as well
	 * when audio was playing.
	 */
	private class CurrentDownloadReciever extends BroadcastReceiver {
		DownloadManager downloadManager;
		SharedPreferences preferenceManager;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				preferenceManager = PreferenceManager
						.getDefaultSharedPreferences(context);
				long lastDownloadId = preferenceManager.getLong(
						DownloadUtili.DOWNLOAD_ID, 0);
				int lastsurahIndex = preferenceManager.getInt(
						DownloadUtili.DOWNLOAD_SURAH_INDEX, -1);
				String lastreciter = preferenceManager.getString(
						DownloadUtili.DOWNLOAD_RECITER_NAME, "");
				if (downloadId == lastDownloadId && suraIndex == lastsurahIndex
						&& reciterSourceName.equals(lastreciter)) {

					if (PlayerService.isplaying()) {
						intialService(suraIndex, ayaNumber);
						comandService(PlayerService.ActionPlay);
					} else {

						intialService(suraIndex, ayaNumber);
					}

				}
			}
		}

	}

}
