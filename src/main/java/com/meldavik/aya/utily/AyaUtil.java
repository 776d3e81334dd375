/*
 * Tracks a playback position, a sura index and a verse number, and turns it into an audio
 * location. That location is the sura's mp3 under the app and reciter folders on external storage
 * when the file exists, and otherwise the reciter's base URL read from its source.txt asset plus
 * the three-digit sura name. Stepping past the last verse or before the first switches sura, which
 * reloads the chapter's verses and the timings list from assets. Reciter folder and device mode
 * are read from default preferences once, in the constructor. Each link generation also sets
 * fromDevice.
 */
package com.meldavik.aya.utily;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.meldavik.aya.QPlayer;
import com.meldavik.aya.models.Chapter;
import com.meldavik.aya.models.Verse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class help to generate verses link according to well-known pattern for audio files
 *
 */
public class AyaUtil {

    public static final String PREF_RECITER_LINK_DEFAULT ="http://download.quranicaudio.com/quran/yasser_ad-dussary/";
    public static final String PREF_RECITER_NAME="Reciter_name";
    public static final String PREF_RECITER_NAME_DEFAULT="yasser-al-dossari";
    /**
     * Set only in parsetimings from the first line of source.txt; if that asset cannot be opened
     * it keeps its earlier value.
     */
    String RECITER_LINK;
    private ArrayList<Integer> timings;
    /**
     * Upper bound for stepping outside device mode: past 114 wraps to 1 and below 1 wraps to 114.
     */
    int surasCount = 114;

    public boolean fromDevice = false;
    /**
     * When true, sura steps go to the next or previous sura found on disk for the reciter instead
     * of counting through 1 to 114.
     */
    private boolean deviceMode = false;

    int ayaNumber;
    private int suraIndex;
    int CurrentSuraAyat;
    Context ctx;
    Chapter chapter;
    String RECITER_FOLDER;

    /**
     * A sura index of zero or below becomes 1; the verse index is stored unchecked, so later text
     * lookups need it within 1 and the verse count.
     */
    public AyaUtil(Context c, int suraIndex, int ayaIndex) {
        if (suraIndex <= 0)
            suraIndex = 1;
        this.setSuraIndex(suraIndex);
        this.ayaNumber = ayaIndex;
        ctx = c;

        chapter = Utili.getChapter(ctx, suraIndex);

        CurrentSuraAyat = chapter.getVersarray().length;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        RECITER_FOLDER = pref.getString(PREF_RECITER_NAME, PREF_RECITER_NAME_DEFAULT);
        deviceMode=pref.getBoolean(QPlayer.DEVICE_MODE,false);
        // Must follow the RECITER_FOLDER read, because the timing and source asset paths are built
        // from it.
        setTimings(parsetimings());
    }

    public String currentLink() {
        return generateLink();
    }

    /**
     * Moves the position first and then builds the link, so the returned link is for the new
     * position.
     */
    public String nextLink() {
        incrementAya();
        return generateLink();
    }

    public String previousLink() {
        decrementAya();
        return generateLink();
    }

    /**
     * In a 7-verse sura, verse 6 becomes 7, while verse 7 moves to the next sura at verse 1.
     */
    public void incrementAya() {
        if (ayaNumber < CurrentSuraAyat)
            ayaNumber++;
        else
            incrementSuraIndex();
    }

    /**
     * Device mode asks Utili for the neighbouring sura on disk for this reciter; otherwise 114
     * wraps to 1.
     */
    private void incrementSuraIndex() {
        if(deviceMode) {
            suraIndex=Utili.nextDiskSurahIndex(this.RECITER_FOLDER, this.suraIndex);
        } else {
            if (getSuraIndex() < surasCount)
                setSuraIndex(getSuraIndex() + 1);
            else
                setSuraIndex(1);
        }
        newSuraParams();
    }

    /**
     * Verse 1 moves to the previous sura, and newSuraParams then sets verse 1 there, not that
     * sura's last verse: sura 2 verse 1 goes to sura 1 verse 1.
     */
    public void decrementAya() {
        if (ayaNumber > 1)
            ayaNumber--;
        else
            decrementSuraIndex();
    }

    private void decrementSuraIndex() {
        if(deviceMode) {
            suraIndex=Utili.prevDiskSurahIndex(this.RECITER_FOLDER, this.suraIndex);
        } else {
        if (getSuraIndex() > 1)
         setSuraIndex(getSuraIndex() - 1);
        else
            setSuraIndex(surasCount);
        }
        newSuraParams();
    }

    /**
     * Must run after every sura change: it resets the verse to 1 and reloads the chapter, verse
     * count and timings (which also rereads RECITER_LINK) for the new index.
     */
    private void newSuraParams() {
        ayaNumber = 1;
        chapter = Utili.getChapter(ctx, suraIndex);
        CurrentSuraAyat = chapter.getVersarray().length;
        setTimings(parsetimings());
    }

    @SuppressLint("DefaultLocale")
    private String generateLink() {
        String suraFileName = Utili.threeDigitsFormat(getSuraIndex());
        String link = RECITER_LINK + suraFileName
                + ".mp3";
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/"+DownloadUtili.APP_FOLDER+"/" + RECITER_FOLDER + "/" + suraFileName
                + ".mp3";
        File deviceFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"+DownloadUtili.APP_FOLDER+"/" + RECITER_FOLDER + "/", suraFileName
                + ".mp3");
        // A file already on disk wins over the network link, and fromDevice records which one this
        // call returned.
        if (deviceFile.exists()) {
            link = filePath;
            fromDevice = true;
        } else {
            fromDevice = false;
        }
        return link;
    }

    public boolean isfromDevice() {
        return fromDevice;
    }

    public int getseekAya() {
        return getseekAyaNumber(ayaNumber);
    }

    /**
     * For verse 1 this passes 0, which the index clamp in getseekAyaNumber can pull up to the
     * first timing.
     */
    public int getPrevseekAya() {
        return getseekAyaNumber(ayaNumber - 1);
    }
    
    public int getseekAyaNumber(int ayanumber) {
        // The timings list may hold more entries than the sura has verses, and the surplus sits at
        // the front. Example: 8 timings and 7 verses put verse 1 at index 1. A negative index
        // clamps to 0. With no timings (a missing asset), the track's start stands for each verse.
        int position = ayanumber - 1 + (timings.size() - CurrentSuraAyat);
        if (position < 0)
            position = 0;
        return getTimings().isEmpty() ? 0 : getTimings().get(position);
    }
    
    public int getAyanumber() {
        return ayaNumber;
    }

    public void setAyanumber(int a) {
        ayaNumber = a;
    }

    /**
     * With no timings the track counts as one verse: it never moves on by itself, and Next goes to
     * the next sura.
     */
    public boolean isLastVerse() {
        return ayaNumber == CurrentSuraAyat || timings.isEmpty();
    }

    public String getCurrentSura() {
        return chapter.getSuraName();
    }

    /**
     * Reloads the chapter if it is missing; an empty verse array gives "", otherwise the verse
     * number picks the entry at verse minus one.
     */
    public String getCurrentAyaText() {
        if (chapter == null)
            chapter = Utili.getChapter(ctx, suraIndex);
        return chapter.getVersarray().length == 0? "": chapter.getVersarray()[ayaNumber - 1]
                .getAyaText();
    }

    public int getCurrentAyaNumber() {
        if (chapter == null)
            chapter = Utili.getChapter(ctx, suraIndex);
        // An empty verse array reports verse 1 rather than indexing.
        return chapter.getVersarray().length==0?1: chapter.getVersarray()[ayaNumber - 1]
                .getAyaNumber();
    }

    public Verse[] getCurrentSuraVerses() {
        return chapter.getVersarray();
    }

    /**
     * One integer per line, one file per reciter and sura. A missing asset leaves the list empty
     * (the seek getters then give 0), and a non-numeric line throws NumberFormatException, which
     * is not caught here.
     */
    private ArrayList<Integer> parsetimings() {
        ArrayList<Integer> ayaSeekList = new ArrayList<Integer>();
        BufferedReader reader;
        try {
            // Reads the asset timings/<reciter folder>/<three-digit sura>.txt, one integer per
            // line, into the list in file order.
            reader = new BufferedReader(new InputStreamReader(ctx.getAssets()
                    .open("timings/" + RECITER_FOLDER + "/"
                            + Utili.threeDigitsFormat(getSuraIndex()) + ".txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int t = Integer.parseInt(line);
                ayaSeekList.add(t);
            }
            reader.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after the timings read and on every sura change, so RECITER_LINK is refreshed each
        // time the sura switches.
        try {
            reader = new BufferedReader(new InputStreamReader(ctx.getAssets()
                    .open("timings/" + RECITER_FOLDER + "/" + "source.txt"),
                    "UTF-8"));
            RECITER_LINK = reader.readLine();
            reader.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ayaSeekList;
    }

    public ArrayList<Integer> getTimings() {
        return timings;
    }

    public void setTimings(ArrayList<Integer> timings) {
        this.timings = timings;
    }

    public int getSuraIndex() {
        return suraIndex;
    }

    public void setSuraIndex(int suraIndex) {
        this.suraIndex = suraIndex;
    }

    public String getReciterFolder() {
        return RECITER_FOLDER;
    }
}
