/*
 * Static helpers for the app's Quran text, reciter audio and translations. Verse text comes from
 * per-sura asset files named by threeDigitsFormat, and sura names come from a string array indexed
 * by sura number minus one. Reciters are found by listing the "timings" asset folder and pairing
 * each entry by position with the reciter names array. Downloaded audio is matched by listing mp3
 * files under DownloadUtili.APP_FOLDER_PATH plus the reciter's folder and parsing the zero-padded
 * sura number from each file name. writeAll and ayatPrecentual produce per-sura text files in
 * external storage through writeStringAsFile.
 */
package com.meldavik.aya.utily;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldavik.aya.R;
import com.meldavik.aya.TranslationsActivity;
import com.meldavik.aya.models.Chapter;
import com.meldavik.aya.models.DiskFile;
import com.meldavik.aya.models.ReciterInfo;
import com.meldavik.aya.models.Verse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Utili {

    /**
     * Asset folder prefix; getChapterVerses appends "NNN.txt" to it, so it must end with a slash.
     */
    public static String QURAN_TEXT_FOLDER = "Text Files/";

    /**
     * Returns the first line of timings/<reciterSourceName>/source.txt, or null if the asset can't
     * be opened or is empty.
     */
    public static String getUrlFromSourceTxt(Context ctx, String reciterSourceName) {
        BufferedReader reader = null;
        String reciterLink = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open("timings/" + reciterSourceName + "/source.txt"), "UTF-8"));

            reciterLink = reader.readLine();
            reader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return reciterLink;
    }

    @SuppressLint("DefaultLocale")
    public static String generateLink(int SurahIndex, String urlBase) {

        return urlBase + threeDigitsFormat(SurahIndex) + ".mp3";
    }

    public static String threeDigitsFormat(int SurahIndex) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. Numbers pad to
        // three digits (7 becomes "007", 114 stays "114"), and larger numbers keep all their
        // digits.
        return String.format(Locale.ENGLISH, "%03d", SurahIndex);
    }

    /**
     * index is 1-based: sura 1 reads name slot 0 and the asset "Text Files/001.txt".
     */
    public static Chapter getChapter(Context c, int index) {
        String[] suwarLists = c.getResources().getStringArray(R.array.sura_index_names);

        Chapter mChapter = new Chapter();
        mChapter.setSuraIndex(index);
        mChapter.setSuraName(suwarLists[index - 1]);
        mChapter.setVersarray(getChapterVerses(c, index));

        return mChapter;
    }

    @SuppressLint("DefaultLocale")
    public static Verse[] getChapterVerses(Context c, int surahIndex) {
        String digits = threeDigitsFormat(surahIndex);

        String filePath = QURAN_TEXT_FOLDER + digits + ".txt";
        ArrayList<Verse> vlist = new ArrayList<Verse>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(c.getAssets().open(filePath), "UTF-8"));

            String line = null;
            int i = 1;
            while ((line = reader.readLine()) != null) {
                Verse mVerse = new Verse();
                mVerse.setAyaNumber(i);
                mVerse.setAyaText(line);

                vlist.add(mVerse);
                i++;
            }
            reader.close();

        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        return vlist.toArray(new Verse[0]);
    }


    /**
     * Names and folders are paired by position: the i-th entry listed under "timings" gets
     * reciters_names[i], and its photo is photos/<folder>.png.
     */
    public static ArrayList<ReciterInfo> getRecitersList(Context c) {

        ArrayList<ReciterInfo> reciters = new ArrayList<ReciterInfo>();

        String[] sources = null;

        String[] recitersnames = c.getResources().getStringArray(R.array.reciters_names);

        try {
            sources = c.getAssets().list("timings");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        int i = 0;
        for (String source : sources) {

            ReciterInfo r = new ReciterInfo();
            r.name = recitersnames[i];
            r.source = source;
            r.photo = getBitmapFromAsset(c, "photos/" + source + ".png");
            reciters.add(r);

            i++;
        }

        return reciters;
    }

    /**
     * Returns only reciters whose folder in the app's external storage directory has at least one
     * entry that mp3FilesList accepts. surahDiskCount is the number of those entries.
     */
    public static ArrayList<ReciterInfo> getDiskReciters(Context c) {

        ArrayList<ReciterInfo> reciters = new ArrayList<ReciterInfo>();

        String[] recitersnames = c.getResources().getStringArray(R.array.reciters_names);

        String appFolderpath = Environment.getExternalStorageDirectory().getPath() + "/"
                + DownloadUtili.APP_FOLDER + "/";

        String[] sources = null;

        try {
            sources = c.getAssets().list("timings");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (sources != null) {
            int i = 0;
            for (String reciterName : sources) {

                // folder for this reciter recitation files
                File reciterFolder = new File(appFolderpath, reciterName);

                // The .nomedia step runs for every reciter folder, including folders that don't
                // exist yet.
                DownloadUtili.createNoMedia(appFolderpath);
                DownloadUtili.createNoMedia(appFolderpath + "/" + reciterName);

                if (reciterFolder.exists() && reciterFolder.isDirectory()) {
                    String[] mp3Files = Utili.mp3FilesList(reciterFolder
                            .getAbsolutePath());

                    if (mp3Files.length > 0) {
                        ReciterInfo reciter = new ReciterInfo();
                        reciter.name = recitersnames[i];
                        reciter.source = reciterFolder.getName();
                        reciter.photo = getBitmapFromAsset(c, "photos/" + reciterFolder.getName() + ".png");
                        reciter.surahDiskCount = mp3Files.length;

                        reciters.add(reciter);
                    }
                }
                // The counter moves on for skipped reciters too, so names stay paired with their
                // asset folder's position.
                i++;
            }
        }

        return reciters;
    }

    /**
     * Builds labels such as "7. <name>" for each downloaded sura, with the name from
     * suwarLists[index - 1]. Returns null if the folder can't be listed. An entry whose number
     * doesn't parse or falls outside suwarLists stays null in the result.
     */
    public static String[] deviceSurahListForReciter(String[] suwarLists, String reciterSourceName) {
        String path = DownloadUtili.APP_FOLDER_PATH + reciterSourceName;
        String[] mp3Files = mp3FilesList(path);
        String[] suwarList = null;

        if (mp3Files == null) {
            return null;
        } else {
            suwarList = new String[mp3Files.length];

            // The sort is by string, which matches numeric order only because names are
            // zero-padded: "009.mp3" comes before "010.mp3".
            Arrays.sort(mp3Files);

            for (int i = 0; i < mp3Files.length; i++) {
                // Text before the last ".mp3" is taken as the sura number, so "007.mp3" gives 7
                // after parseInt.
                String fileNumber = mp3Files[i].substring(0, mp3Files[i].lastIndexOf(".mp3"));

                try {
                    int index = Integer.parseInt(fileNumber);
                    suwarList[i] = index + ". " + suwarLists[index - 1];
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return suwarList;
    }

    /**
     * Like deviceSurahListForReciter, but returns DiskFile records. Entries that fail parsing or
     * lookup are left out, not added as null, so the list can be shorter than the folder listing.
     */
    public static ArrayList<DiskFile> deviceReciterFiles(String[] suwarLists, String reciterSourceName) {
        String path = DownloadUtili.APP_FOLDER_PATH + reciterSourceName;

        String[] mp3Files = mp3FilesList(path);

        ArrayList<DiskFile> files = null;

        if (mp3Files == null) {
            return null;
        } else {
            files = new ArrayList<DiskFile>();

            Arrays.sort(mp3Files);

            for (int i = 0; i < mp3Files.length; i++) {
                String fileNumber = mp3Files[i].substring(0, mp3Files[i].lastIndexOf(".mp3"));

                try {

                    int index = Integer.parseInt(fileNumber);

                    DiskFile mDiskFile = new DiskFile();
                    // Name and path are rebuilt from the parsed text, so they keep the file's
                    // original padding, such as "007.mp3".
                    mDiskFile.name = fileNumber + ".mp3";

                    mDiskFile.path = path + "/" + fileNumber + ".mp3";
                    mDiskFile.surahName = suwarLists[index - 1];
                    mDiskFile.surahIndex = index;
                    files.add(mDiskFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return files;
    }

    /**
     * Sorted sura numbers of the reciter's downloaded files. Slots whose file name doesn't parse
     * stay 0, and the array is null if the folder can't be listed.
     */
    public static int[] deviceSurahIndexListForReciter(String reciterSourceName) {
        String path = DownloadUtili.APP_FOLDER_PATH + reciterSourceName;
        String[] mp3Files = mp3FilesList(path);
        int[] suwarList = null;

        if (mp3Files == null) {
            return null;
        } else {
            suwarList = new int[mp3Files.length];

            Arrays.sort(mp3Files);

            for (int i = 0; i < mp3Files.length; i++) {
                String fileNumber = mp3Files[i].substring(0, mp3Files[i].lastIndexOf(".mp3"));

                try {
                    int index = Integer.parseInt(fileNumber);
                    suwarList[i] = index;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return suwarList;
    }

    /**
     * Returns the smallest downloaded sura number greater than currentSurahIndex, and wraps around
     * to the lowest one if none is greater. With files 2, 5, 9 and current 5 it gives 9; with
     * current 9 it gives 2.
     */
    public static int nextDiskSurahIndex(String reciterSourceName, int currentSurahIndex) {
        int[] allSuwaronDisk = deviceSurahIndexListForReciter(reciterSourceName);
        int index = allSuwaronDisk[0];

        for (int i = 0; i < allSuwaronDisk.length; i++) {
            if (allSuwaronDisk[i] > currentSurahIndex) {
                index = allSuwaronDisk[i];
                break;
            }
        }

        return index;
    }

    /**
     * Mirror of nextDiskSurahIndex: the largest downloaded number below the current one, and it
     * wraps to the highest. With 2, 5, 9 and current 2 it gives 9.
     */
    public static int prevDiskSurahIndex(String reciterSourceName, int currentSurahIndex) {
        int[] allSuwaronDisk = deviceSurahIndexListForReciter(reciterSourceName);

        int index = allSuwaronDisk[allSuwaronDisk.length - 1];

        for (int i = allSuwaronDisk.length - 1; i >= 0; i--) {
            if (allSuwaronDisk[i] < currentSurahIndex) {
                index = allSuwaronDisk[i];
                break;
            }
        }

        return index;
    }

    /**
     * Lists names that contain ".mp3" anywhere, plus subdirectories. A missing folder is created
     * first through createFolder, so the caller gets an empty array, not null, when creation
     * succeeds.
     */
    public static String[] mp3FilesList(String folderPath) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                File sel = new File(dir, filename);

                return filename.contains(".mp3") || sel.isDirectory();
            }
        };

        File mFolder = new File(folderPath);

        String[] mp3Files;

        if (mFolder.exists()) {
            mp3Files = mFolder.list(filter);

        } else {
            createFolder(folderPath);

            mp3Files = mFolder.list(filter);

            Log.i("mp3FilesList", "folderPath not exist");
        }

        return mp3Files;
    }

    /**
     * Looks only for the zero-padded name; for sura 7 it checks <APP_FOLDER_PATH><source>/007.mp3.
     */
    public static boolean reciterSurahExistOnDisk(int suwarNumber, String reciterSourceName) {
        String reciterFolder = DownloadUtili.APP_FOLDER_PATH + reciterSourceName;

        String surahFileName = threeDigitsFormat(suwarNumber) + ".mp3";

        File surahFile = new File(new File(reciterFolder), surahFileName);

        Log.i("reciterSurahExistOnDisk", "surahFile.exists()" + surahFile.exists());
        Log.i("reciterSurahExistOnDisk", "surahFile" + surahFile.getAbsolutePath());

        return surahFile.exists();
    }

    /**
     * folders_names and reciters_names are parallel arrays; the name at the first matching
     * folder's position is returned, or "" if none matches.
     */
    public static String getReciterNameFormSource(Context c, String source) {
        String[] recitersNames = c.getResources().getStringArray(R.array.reciters_names);

        String[] recitersSources = c.getResources().getStringArray(R.array.folders_names);

        String name = "";

        for (int i = 0; i < recitersSources.length; i++) {
            if (recitersSources[i].equals(source)) {
                name = recitersNames[i];
                break;
            }
        }

        return name;
    }

    public static void createFolder(String folderPath) {
        File dir = new File(folderPath);

        // this method create folders if not exist
        if (!dir.isDirectory()) {
            dir.mkdirs();

            // add .nomedia file to your folder to avoid gallery scanning its
            // content
            File noMedia = new File(dir, ".nomedia");
            try {
                noMedia.createNewFile();

                Log.i("CACHE", "Cache created");
            } catch (IOException e) {
                Log.i("CACHE", "Couldn't create .nomedia file");
                e.printStackTrace();
            }
        }
    }

    /**
     * If the asset can't be opened, the null stream goes to BitmapFactory.decodeStream, which
     * returns null, so callers get a null photo rather than an exception.
     */
    public static Bitmap getBitmapFromAsset(Context c, String strName) {
        AssetManager assetManager = c.getAssets();

        InputStream istr = null;

        try {
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);

        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
    /**
     * Writes to the app-private file config.txt; MODE_PRIVATE replaces any earlier content rather
     * than appending.
     */
    public static void writeToFile(Context c, String data) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c
                    .openFileOutput("config.txt", Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(data);
            } finally {
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @SuppressLint("DefaultLocale")
    public static void writeAll(Context c) {
        ReadQuranChapters qtxt = new ReadQuranChapters(c);
        ArrayList<Chapter> qchapters = qtxt.getAllChapter();

        for (int i = 0; i < qchapters.size(); i++) {
            Chapter ch = qchapters.get(i);
            String formatted = Utili.threeDigitsFormat(ch.getSuraIndex());
            String filename = formatted + ".txt";
            Verse[] verses = ch.getVersarray();
            String allVerses = "";
            for (int j = 0; j < verses.length; j++) {
                allVerses += verses[j].getAyaText() + "\n";
            }

            Utili.writeStringAsFile(allVerses, filename);
        }
    }

    /**
     * For each sura 1 to 114, it works out what percentage of the recitation each verse takes for
     * every reciter in folders_names, averages those shares per verse, and writes them one per
     * line to "base Files/NNN.txt". reciterFolderName is only used to make sure that reciter's
     * folder exists and to tag the log.
     */
    public static void ayatPrecentual(Context c, String reciterFolderName) {
        String path = DownloadUtili.APP_FOLDER_PATH + reciterFolderName;
        mp3FilesList(path);

        for (int index = 1; index < 115; index++) {

            Chapter chapter = Utili.getChapter(c, index);
            String[] recitersSources = c.getResources().getStringArray(R.array.folders_names);

            ArrayList<ReciterTiming> rclist = new ArrayList<Utili.ReciterTiming>();

            int i;

            int listtimsize = chapter.getVersarray().length;

            for (i = 0; i < recitersSources.length; i++) {
                // Timings are read from assets for every known reciter, not just
                // reciterFolderName; their last value is taken as the total length.
                ArrayList<Integer> ayaSeekList = getIntegersTimmings(c, recitersSources[i], index);
                ArrayList<Float> eachAyaTime = new ArrayList<Float>();
                // The leading 0 keeps eachAyaTime the same length as the timing list, one entry
                // per timing value. Example: timings 0, 333, 1000 give 0, 33.3, 66.7.
                eachAyaTime.add(0, 0f);
                int total = ayaSeekList.get(ayaSeekList.size() - 1);
                for (int j = 1; j < ayaSeekList.size(); j++) {
                    int time = ayaSeekList.get(j) - ayaSeekList.get(j - 1);
                    // The division is done in float, so 333*100/1000 gives 33.3 and the shares
                    // keep their fractions. A last timing of 0 gives infinite or NaN shares
                    // instead of throwing.
                    float t = (time * 100f) / total;
                    eachAyaTime.add(t);

                }

                // Extra entries are dropped from the front until there is at most one per verse.
                // In the example above, a 2-verse sura keeps 33.3 and 66.7.
                while (eachAyaTime.size() > listtimsize) {
                    eachAyaTime.remove(0);
                }

                ReciterTiming rct = new ReciterTiming();
                rct.recitername = recitersSources[i];
                rct.timingList = eachAyaTime;

                rclist.add(rct);
            }

            ArrayList<Float> averages = new ArrayList<Float>();

            String out = "";

            // Averages slot i across reciters, so every reciter's list must have at least
            // listtimsize entries.
            for (i = 0; i < listtimsize; i++) {
                ArrayList<Float> ayaloop = new ArrayList<Float>();
                int j;
                for (j = 0; j < rclist.size(); j++) {
                    ayaloop.add(rclist.get(j).timingList.get(i));

                }
                float sum = 0;

                for (j = 0; j < ayaloop.size(); j++) {
                    sum += ayaloop.get(j);
                }

                float average = sum / ayaloop.size();

                averages.add(average);
                out += average + "\n";
            }

            Log.d("out " + index + "  " + reciterFolderName, out + " ");
            String filename = threeDigitsFormat(index) + ".txt";
            writeStringAsFile(out, filename);

        }

    }

    /**
     * Reads timings/<reciter>/NNN.txt as one integer per line. An IO failure returns whatever was
     * read before it.
     */
    private static ArrayList<Integer> getIntegersTimmings(Context c, String reciterFolderName, int index) {

        BufferedReader reader = null;
        ArrayList<Integer> ayaSeekList = new ArrayList<Integer>();
        try {

            reader = new BufferedReader(new InputStreamReader(c.getAssets()
                    .open("timings/" + reciterFolderName + "/" + threeDigitsFormat(index) + ".txt"),
                    "UTF-8"));

            String line = null;

            while ((line = reader.readLine()) != null) {
                ayaSeekList.add(Integer.parseInt(line));
            }
            reader.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ayaSeekList;

    }

    /**
     * Files go to <external storage>/<APP_FOLDER>/base Files, which is created on first use.
     * FileWriter overwrites an existing file of the same name.
     */
    public static void writeStringAsFile(final String fileContents, String fileName) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/"
                + DownloadUtili.APP_FOLDER + "/base Files";
        File dir = new File(path);

        // this method create folders if not exist
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        try {
            FileWriter out = new FileWriter(new File(path, fileName));
            try {
                out.write(fileContents);
            } finally {
                out.close();
            }
            Log.d("writeStringAsFile", fileName + " > done ");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the chosen translation's lines for one sura, with the sura number as a string placed
     * before the text of verse 1. Returns null if the preference names no existing file under
     * TranslationsActivity.TRANSLATIONS_FOLDER.
     */
    public static ArrayList<String> gettranslation(Context c, int surahindex) {
        ArrayList<String> translations = new ArrayList<String>(); // arraylist used to store the ayat translations
        String nextLine;
        BufferedReader reader;
        int aynum = 0;
        int currentSura = 0;
        int currentAyah;

        String translationFile = PreferenceManager.getDefaultSharedPreferences(c).getString("translation_file_chosen", " nol");
        File transFile = new File(TranslationsActivity.TRANSLATIONS_FOLDER, translationFile);
        if (!transFile.exists()) {
            return null;    // no translation file was chosen
        }
        try {
            reader = new BufferedReader(new FileReader(transFile));
            // Lines must be "sura|ayah|text" sorted by sura. The loop ends after reading the first
            // line of a later sura, at end of file, or after 6236 lines.
            while (currentSura <= surahindex) {
                nextLine = reader.readLine();
                if (nextLine == null || aynum >= 6236)
                    break;
                // For sura 2 the line "2|1|text" adds "2" and then "text"; a following "2|2|more"
                // adds only "more".
                String[] sArray = nextLine.split("\\|");
                currentSura = Integer.parseInt(sArray[0]);
                if (currentSura == surahindex) {
                    currentAyah = Integer.parseInt(sArray[1]);
                    if (currentAyah == 1)
                        translations.add("" + surahindex);    // each time the beginning of a sura is reached,
                    // the surah index is added before the
                    // translation string of the first ayah
                    translations.add(sArray[2]);
                }
                aynum++;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return translations;
    }
    /**
     * One reciter's folder name with its per-verse percentage shares, used only inside
     * ayatPrecentual.
     */
    public static class ReciterTiming {
        String recitername;
        ArrayList<Float> timingList;
    }
}
