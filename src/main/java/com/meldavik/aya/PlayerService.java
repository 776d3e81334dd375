/*
 * A started Android service plays recitation audio one chapter file at a time and keeps a current
 * verse in step with playback. Intents handled by onStartCommand pick an action. initial and Play
 * load the current link into one shared static MediaPlayer with prepareAsync, and onPrepared then
 * either holds the player paused or starts it, moves the service to the foreground and schedules
 * the position task. That task, the seek methods and the verse-stepping methods move the verse
 * held in the static AyaUtil, and each change is broadcast to QPlayer as verse and seek data.
 * Audio focus changes, headset unplugging and a finished track feed back into the same pause, stop
 * and next paths.
 */
package com.meldavik.aya;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meldavik.aya.utily.AyaUtil;
import com.meldavik.aya.utily.ConnectionManager;
import com.meldavik.aya.utily.Utili;

import java.util.ArrayList;

/**
 * The service itself is the focus listener and the player's prepared, completion and error
 * listener, so all these callbacks act on the same static state.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	

	private static final String TAG = "play service";

	/**
	 * onPrepared clears this after its one use. newLink sets it to the opposite of playing, so a
	 * chapter change made while not playing loads the new file without starting it.
	 */
	private boolean initial = false; // true: prepare the track without starting playback

	public boolean isPausedInCall = false;
	
	/**
	 * These are the actions onStartCommand compares against. INITIAL reads extras "s" and "a",
	 * SEEK reads "time", and SEEKTOAYA reads "a".
	 */
	public static String ActionInitial = "com.equran.action.INITIAL";
	public static String ActionPlay = "com.equran.action.PLAY";
	public static String ActionPause = "com.equran.action.PAUSE";
	public static String ActionStop = "com.equran.action.STOP";
	public static String ActionNext = "com.equran.action.NEXT";
	public static String ActionPrev = "com.equran.action.PREV";
	public static String ActionSeek = "com.equran.action.SEEK";
	public static String ActionSeekToAya = "com.equran.action.SEEKTOAYA";
	public static String ActionSendData = "com.equran.action.SENDDATA";
	

	/**
	 * Holds the chapter, verse number, verse timings and links. It is first built by an INITIAL
	 * intent, and the other actions read it as already set.
	 */
	public static AyaUtil ayaUtil;
	
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	private AudioManager audioManager;
	// Static like ayaUtil and player, so a service started again after the last one was stopped
	// plays the current chapter.
	private static String Mp3;
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Created lazily by intializePlayer. onDestroy releases it and sets it to null, so the next
	 * service instance builds a new one.
	 */
	public static MediaPlayer player;

	private int NOTIFICATION_ID = 1;

	/**
	 * playing is true from start until Pause or Stop. paused is set by Pause or by an initial
	 * preparation, and it makes Play resume with start instead of loading the file again.
	 */
	public static boolean playing = false; // mean current player playing
	public static boolean paused; // mean current player paused

	@Override
	public void onCreate() {
		super.onCreate();
		Context c = getApplicationContext();
		audioManager = (AudioManager) c
				.getSystemService(Context.AUDIO_SERVICE);
		wifiManager = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the system restarts a sticky service, it can deliver a null intent, and then no
		// action runs.
		if (intent != null) {
			String action = intent.getAction();

			if (action.equals(ActionInitial)) {
				int sura = intent.getExtras().getInt("s");
				int aya = intent.getExtras().getInt("a");
				initial(sura,aya);
			} else if (action.equals(ActionPlay)) {
				Play();
			} else if (action.equals(ActionStop)) {
				Stop();
			} else if (action.equals(ActionPrev)) {
				previous();				
			} else if (action.equals(ActionNext)) {
				next();
			} else if (action.equals(ActionPause)) {
				Pause();
			} else if (action.equals(ActionSeek)) {
				int time = intent.getExtras().getInt("time");
				seekto(time);
			}
			else if (action.equals(ActionSeekToAya)) {
				int a = intent.getExtras().getInt("a");
				SeekToAya(a);
			}
			else if (action.equals(ActionSendData)) {
				sendAyaData();
			}
		}
		return START_STICKY;
	}
	
	
	/**
	 * The partial wake lock keeps the CPU running during playback. The listeners route
	 * preparation, completion and errors back into this service.
	 */
	private void intializePlayer() {
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);		
		player.setOnErrorListener(this);
	}
	
	/**
	 * Any running playback is paused first. A new AyaUtil is then built for chapter s at verse a,
	 * and initial is set so that onPrepared leaves the track loaded but not started. When the
	 * device is offline and the audio is not stored on it, only a toast is shown and nothing is
	 * loaded.
	 */
	private void initial(int s, int a) {
		if (player == null) {
			intializePlayer();
		} else {
			if (player.isPlaying())
				Pause();
		}

		ayaUtil = new AyaUtil(getApplicationContext(), s, a);
		Mp3 = ayaUtil.currentLink();
		initial = true;
		sendAyaData();

		if (!ConnectionManager.isOnline(getApplicationContext())
				&& !ayaUtil.isfromDevice()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG).show();
		} else
			try {
				// reset returns the player to the idle state, so setDataSource accepts the new
				// source even if a track was already loaded.
				player.reset();
				player.setDataSource(Mp3);
				// The call returns at once. The rest of the work happens in onPrepared.
				player.prepareAsync();
				int result = audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);

				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.i(TAG, "Could not get audio focus");
				}
				AquireWifiLock();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(TAG, "Unable to start playback: " + ex);
				// Nothing is preparing, so the controls that QPlayer disabled come back.
				enableUI();
			}

	}

	/**
	 * There are two paths. A paused, existing player simply resumes with start. Otherwise the
	 * current link is loaded, and onPrepared starts it because initial is false.
	 */
	private void Play() {
		if (paused && player != null) {
			playing = true;
			player.start();
			StartForeground();	
			// On resume, the position task first runs after 500 ms.
			myHandler.postDelayed(UpdateSongTime, 500);
			enableUI();
		} else {
			if (player == null)
				intializePlayer();
			if (!player.isPlaying()) {
				if (!ConnectionManager.isOnline(getApplicationContext())
						&& !ayaUtil.isfromDevice()) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_internet_connection),
							Toast.LENGTH_LONG).show();
				} else
					try {
						// QPlayer's controls stay disabled until onPrepared, or the catch below,
						// sends the enable broadcast.
						disableUI();
						player.setDataSource(Mp3);
						player.prepareAsync();
						int result = audioManager.requestAudioFocus(this,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);

						if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							Log.i(TAG, "Could not get audio focus");
						}
						AquireWifiLock();
						StartForeground();
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.i(TAG, "Unable to start playback: " + ex);
						// Nothing is preparing, so the controls come back for another try.
						enableUI();
					}
			}
		}
	}

	/**
	 * Only a player that is playing gets paused, has its verse saved and has its headset receiver
	 * unregistered. The paused flag and the removal of the position task apply even when it was
	 * not playing.
	 */
	private void Pause() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
				playing = false;
				enableUI();
				saveCurrentData();
				showUpNotification();
				if (phoneStateListener != null)
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				unregisterReceiver(headsetReceiver);
			}
			paused = true;
			myHandler.removeCallbacks(UpdateSongTime);
		}
	}

	public static int currentPosition = 0;

	/**
	 * Moves to the requested time, then snaps the position to a verse boundary using the timing
	 * list, and finally broadcasts the resulting position and verse.
	 */
	private void seekto(int msec) {
		if (player != null) {
					
			player.seekTo(msec);
			ArrayList<Integer> listTimings = ayaUtil.getTimings();
			boolean find = false;
			// snap to the first verse timing at or after msec
			for (int i = 0; i < listTimings.size(); i++) {
				if (msec > listTimings.get(i))
					continue;
				// Seeks 1 ms past the verse start, the timing before i. Timings [0, 4000, 9000]
				// with msec 5000 land on i=2, seek to 4001 and set verse 2. msec 0 lands on i=0,
				// seek to 1 and set verse 1.
				currentPosition = listTimings.get(Math.max(i - 1, 0)) + 1;
				player.seekTo(currentPosition);
				if (i == 0)
					ayaUtil.setAyanumber(1);
				else
					ayaUtil.setAyanumber(i);
				find = true;
				if (player.isPlaying())				
					myHandler.postDelayed(UpdateSongTime, 1000);
				break;
			}
			
			// Past the last timing, the position snaps to the last entry. With no timings, the plain
			// seek above stands.
			if (!find && !listTimings.isEmpty()) {
				// With timings [0, 4000, 9000] and msec 9500, no entry is at or after 9500, so the
				// verse becomes 2 and the position becomes 9001.
				ayaUtil.setAyanumber(listTimings.size()-1);
				currentPosition = listTimings.get(listTimings.size()-1) + 1;
				player.seekTo(currentPosition);
				if (player.isPlaying())				
					myHandler.postDelayed(UpdateSongTime, 1000);
			}
			
			sendSeekData();
			sendAyaData();
		}
	}
	
	/**
	 * Seeks to the start time that AyaUtil gives for index a-1 and sets that verse as current.
	 * currentPosition is copied only when not playing, because the position task keeps it current
	 * during playback.
	 */
	private void SeekToAya(int a) {
		int p = ayaUtil.getseekAyaNumber(a-1);
		player.seekTo(p);
		if(a ==0)
			ayaUtil.setAyanumber(1);
		else
			ayaUtil.setAyanumber(a);
		
		if(!playing)
			currentPosition = player.getCurrentPosition();
		
		sendSeekData();
		sendAyaData();
	}

	/**
	 * Inside a chapter, a playing player just seeks to the current verse's end, and the position
	 * task advances the verse once playback passes it. A paused player advances the verse here and
	 * broadcasts the change itself. At the last verse, the next chapter's link is loaded instead.
	 */
	private void next() {

		if (!ayaUtil.isLastVerse()) {
			if (player != null) {
				if (player.isPlaying())
					player.seekTo(ayaUtil.getseekAya());
				else {
					// The current verse's end is the next verse's start.
					player.seekTo(ayaUtil.getseekAya() + 1);
					ayaUtil.incrementAya();
					currentPosition = player.getCurrentPosition();
					sendAyaData();
					sendSeekData();
				}
			}
		}else {
			Mp3 = ayaUtil.nextLink();
			newLink();						
		}
	}

	/**
	 * initial is computed before Stop clears playing. A chapter change while playing therefore
	 * starts the new file, while a change while not playing only loads it. Stop resets the player
	 * and clears paused, so Play takes its loading path with the new link.
	 */
	private void newLink() {
		initial = !playing;
		sendBroadcast(new Intent(QPlayer.DISABLE_ACTION));
		Stop();
		Play();
	}

	/**
	 * At verse 1, the previous chapter is loaded. Otherwise the verse steps back and the player
	 * seeks to its start.
	 */
	private void previous() {
		if (ayaUtil.getAyanumber() == 1) {
			Mp3 = ayaUtil.previousLink();
			newLink();
		} else {
			ayaUtil.decrementAya();
			player.seekTo(ayaUtil.getPrevseekAya());
			if (!player.isPlaying())
				currentPosition = player.getCurrentPosition();
			sendAyaData();
			sendSeekData();
		}
	}

	/**
	 * Returns the player to idle and clears both flags. It also leaves the foreground, gives up
	 * audio focus and drops the Wi-Fi lock. The notification is posted again at the end and shows
	 * a play button, since the player no longer plays.
	 */
	private void Stop() {		
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				try {
					// A failure here is printed and ignored, so the remaining stop steps still
					// run.
					unregisterReceiver(headsetReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveCurrentData();
				myHandler.removeCallbacks(UpdateSongTime);
			}
			player.reset();
			paused = false;
			playing = false;
			stopForeground(true);
			audioManager.abandonAudioFocus(this);
			ReleaseWifiLock();		
			myHandler.removeCallbacks(UpdateSongTime);
			showUpNotification();
		}
	}

	private void disableUI() {
		sendBroadcast(new Intent(QPlayer.DISABLE_ACTION));
	}

	/**
	 * Tells QPlayer whether the player is playing and whether the audio comes from the device.
	 */
	private void enableUI() {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("state", player.isPlaying());
		dataIntent.putExtra("isfromDevice", ayaUtil.isfromDevice());
		dataIntent.setAction(QPlayer.ENABLE_ACTION);
		sendBroadcast(dataIntent);
	}

	/**
	 * Sends the position as "c" and the duration as "d", both in milliseconds.
	 */
	private void sendSeekData() {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("c", player.getCurrentPosition());
		dataIntent.putExtra("d", player.getDuration());
		dataIntent.setAction(QPlayer.SEEK_DATA_ACTION);
		sendBroadcast(dataIntent);
	}

	private void sendAyaData() {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("s", ayaUtil.getCurrentSura());
		dataIntent.putExtra("i", ayaUtil.getSuraIndex());
		dataIntent.putExtra("a", ayaUtil.getCurrentAyaText());
		dataIntent.putExtra("n", ayaUtil.getCurrentAyaNumber());
		dataIntent.setAction(QPlayer.AYA_DATA_ACTION);
		sendBroadcast(dataIntent);
	}

	/**
	 * commit writes the chapter index and verse number synchronously before returning.
	 */
	private void saveCurrentData() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("sura_index", ayaUtil.getSuraIndex());
		edit.putInt("aya_number", ayaUtil.getCurrentAyaNumber());
		edit.commit();
	}


	/**
	 * Each call registers the headset receiver. Pause and Stop unregister it when the player was
	 * playing.
	 */
	private void StartForeground() {
		
		startForeground(NOTIFICATION_ID, showUpNotification());
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));		
	}


	/**
	 * Builds the custom notification, posts it under NOTIFICATION_ID and returns it for
	 * startForeground. Its button sends PAUSE back to this service while playing and PLAY
	 * otherwise, and the button image is chosen the same way.
	 */
	private Notification showUpNotification() {
		Context context = getApplicationContext();	
		String reciterName = Utili.getReciterNameFormSource(getApplicationContext(), ayaUtil.getReciterFolder());
		
		Intent resultIntent = new Intent(this, QPlayer.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
		PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    context,
			    0,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
		
		//Start pause_play
		String action = null;
		Intent service_intent = new Intent(this, PlayerService.class);		
		if(player.isPlaying())
			action = ActionPause;
		else
			action = ActionPlay;
		
		service_intent.setAction(action);
		PendingIntent pausePlayIntent = PendingIntent.getService(context, 0, service_intent, 0);
		

		//Start not_layout
		RemoteViews mRemoteView = new RemoteViews(this.getPackageName(), R.layout.notification_layout);		
		mRemoteView.setTextViewText(R.id.not_reciter, reciterName);
		mRemoteView.setTextViewText(R.id.not_surah, ayaUtil.getCurrentSura());
		// The reciter photo is read from assets at photos/ followed by the reciter folder and
		// .png.
		Bitmap bmp = Utili.getBitmapFromAsset(context, "photos/"+ayaUtil.getReciterFolder()+".png");
		mRemoteView.setImageViewBitmap(R.id.not_reciter_photo, bmp);
		
		int resPlayButton = player.isPlaying() ? R.drawable.btn_pause_bkg : R.drawable.btn_play_bkg;
		mRemoteView.setImageViewResource(R.id.not_play_pause, resPlayButton);
		mRemoteView.setOnClickPendingIntent(R.id.not_play_pause, pausePlayIntent);
		mRemoteView.setOnClickPendingIntent(R.id.not_main, resultPendingIntent);
		
		
		//Start NotificationCompat Builder
		NotificationCompat.Builder mBuilder =
				  new NotificationCompat.Builder(context)
				  .setSmallIcon(R.drawable.ic_stat_notify)				  
				  .setAutoCancel(false)
				  .setOngoing(true)
				  .setContentIntent(resultPendingIntent)
				  .setContent(mRemoteView);
		
		Notification mNotification = mBuilder.build();		
		
		NotificationManager  notificationmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
						
		// The same id is used each time, so every call replaces the one notification, the one
		// startForeground shows too. onDestroy cancels it with the same id.
		notificationmanager.notify(NOTIFICATION_ID, mNotification);			
		return mNotification;
	}


	private void AquireWifiLock() {
		// The lock is created lazily. Release nulls it, so the next acquire builds a new one. It is
		// not counted, so loading again while held needs no second release.
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"e_quran_lock");
			wifiLock.setReferenceCounted(false);
		}

		wifiLock.acquire();
	}

	private void ReleaseWifiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	// Set by a transient focus loss while playing, so the next focus gain resumes playback.
	private boolean wasplaying = false;

	/**
	 * Gaining focus restores full volume and resumes playback if a transient loss paused it. A
	 * permanent loss stops playback. A transient loss pauses it. A duckable loss lowers the volume
	 * to 10 percent while playing.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (player == null) 
				intializePlayer();
			
			if (wasplaying) {
				wasplaying = false;
				// Pause set paused, so this takes Play's resume branch.
				Play();
			}

			player.setVolume(1.0f, 1.0f);
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			if (player != null) {
				if (player.isPlaying()){
					
					Stop();
				}			
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (player != null) {
				if (player.isPlaying())
					wasplaying = true;
				Pause();
			}
			

			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (player != null) {
				if (player.isPlaying())
					player.setVolume(0.1f, 0.1f);
			}
			break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "onPrepared");	
		
		// Verse 1 needs no seek. Any other stored verse is positioned after preparation,
		// because seeking needs a prepared player; this also lets a service started again (QPlayer
		// restarted itself) play on from the verse shown.
		if(ayaUtil.getAyanumber()!=1)
			SeekToAya(ayaUtil.getAyanumber());
		// For an initial load, the player stays prepared but unstarted, and paused is set so that
		// a later PLAY resumes with start.
		if (initial){
			initial = false;
			paused = true;
		}else{
			
			playing = true;
			player.start();
			
			StartForeground();			
			myHandler.postDelayed(UpdateSongTime, 1000);
		}
		
		enableUI();
		sendSeekData();
		sendAyaData();
		
	}

	/**
	 * While playing, a finished file goes through next. At the last verse, that loads the
	 * following chapter, which starts because playing is still true when newLink reads it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onPrepared");
		if (playing)
			next();
		else
			player.reset();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Toast.makeText(this,
					"MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra,
					Toast.LENGTH_SHORT).show();
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Toast.makeText(this, "MEDIA ERROR SERVER DIED " + extra,
					Toast.LENGTH_SHORT).show();
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Toast.makeText(this, "MEDIA ERROR UNKNOWN " + extra,
					Toast.LENGTH_SHORT).show();
			break;
		}
		// Returning false makes MediaPlayer also call onCompletion after the error.
		return false;
	}

	/**
	 * Stops playback and releases the shared player. It also stops the position task and removes
	 * the notification.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (player != null) {
			Stop();
			player.release();
			player = null;
			if (phoneStateListener != null)
				telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);								
		}
		
		myHandler.removeCallbacks(UpdateSongTime);
		NotificationManager  notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			
		notificationmanager.cancel(NOTIFICATION_ID);	
	}

	/**
	 * Pauses only on a change from connected to disconnected. The sticky plug broadcast, delivered
	 * when the receiver is registered, sets the flag if a headset is already in. An unplug without
	 * an earlier plug event is ignored.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		private boolean headsetConnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "ACTION_HEADSET_PLUG Intent received");

			if (intent.hasExtra("state")) {
				if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
					headsetConnected = false;
					Log.v(TAG, "State =  Headset disconnected");
					Pause();
				} else if (!headsetConnected&& intent.getIntExtra("state", 0) == 1) {
					headsetConnected = true;
				}
			}
						
		}
	};

	public static boolean isplaying() {
		return playing;
	}

	/**
	 * The handler is bound to the thread that creates the service, so the position task runs on
	 * the main thread.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Runs about once a second while playing. It broadcasts the position and advances the verse
	 * once the position passes the current verse's end. For example, with an end of 12000 and a
	 * position of 12500, the verse is incremented and its data is sent. At the last verse it does
	 * not advance.
	 */
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {
			
			currentPosition = player.getCurrentPosition();
			sendSeekData();
			int seektoAya =  ayaUtil.getseekAya();
						
			if (currentPosition > seektoAya && !ayaUtil.isLastVerse()) {				
				ayaUtil.incrementAya();
				sendAyaData();
				Log.i("UpdateSongTime","auto seek to Aya " + ayaUtil.getAyanumber());
			}
			
			// Reposts itself until Pause, Stop, onDestroy or seekto removes it.
			myHandler.postDelayed(this, 1000);
		}
	};
}
