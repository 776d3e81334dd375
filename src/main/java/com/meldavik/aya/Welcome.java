/*
 * Runs a three-page welcome pager. The activity inflates its layout, binds a ViewPager to an
 * adapter that builds one page fragment per position, and the Next button moves forward page by
 * page. On the last page Next stores WELCOME_KEY as true in the default shared preferences, sets
 * RESULT_OK and finishes. Back moves back one page and leaves only from the first page. The
 * language page stores the chosen value and calls init again, which reapplies the language and
 * rebuilds the layout and pager; pages reach the activity by casting getActivity to Welcome, so
 * they work only when hosted by it.
 */
package com.meldavik.aya;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.aya.utily.Utili;

/**
 * This is where we show the welcome screen
 */
public class Welcome extends ActionBarActivity {
    ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    public static String WELCOME_KEY = "welcome";
    SharedPreferences pref;
    /**
     * Must match the three positions handled in the ScreenFragment constructor; any other position
     * falls to the default case and keeps layout at 0.
     */
    private static final int NUM_PAGES = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Called from onCreate and again after a language choice; updateLanguage runs before
     * setContentView so the views inflated next use the newly stored language.
     */
    private void init() {
        QplayerApplication.updateLanguage(getBaseContext());
        setContentView(R.layout.welcome);
        // pref has to be assigned here, before any listener can fire, because both the Next
        // handler and setLanguage write through it.
        pref = PreferenceManager.getDefaultSharedPreferences ( this );
        mViewPager = (ViewPager) findViewById(R.id.welcome_pager);
        mPagerAdapter= new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        TextView nextBtn=(TextView) findViewById(R.id.welcome_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With three pages the last index is 2, so the third press of Next on the third
                // page is the one that finishes.
                if(mViewPager.getCurrentItem() ==mPagerAdapter.getCount()-1){
                    //the last page: remember the welcome was seen and finish the activity with setResult
                    pref.edit().putBoolean(WELCOME_KEY, true).commit();
                    Welcome.this.setResult(RESULT_OK);
                    Welcome.this.finish();

                } else {
                    //go to the next page
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }

            }
        });
    }



    /**
     * On page 0 the default back handling closes the activity; on pages 1 or 2 it only steps the
     * pager back one page.
     */
    @Override
    public void onBackPressed() {
        // on the first page leave, otherwise go back one page
        if(mViewPager.getCurrentItem() ==0) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning result moves the pager one page forward, whatever the request or result
        // code.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each requested position; position 0, 1 and 2 select the
            // languages, chapters and control help layouts.
            return new ScreenFragment(position);

        }
        @Override
        public int getCount() {
            return NUM_PAGES;
        }

    }
    // Static with an empty constructor and its layout in the arguments, so the framework can
    // create the page again when the activity is recreated.
    public static class ScreenFragment extends Fragment {

        /**
         * Layout resource id for this page; zero until it is set from the position or read back
         * from the arguments.
         */
        int layout;

        public ScreenFragment() {
        }

        public ScreenFragment(int position) {
            switch (position) {
                case 0:
                    layout = R.layout.help_languages;
                    break;
                case 1:
                    layout = R.layout.help_chapters;
                    break;
                case 2:
                    layout = R.layout.help_control;
                    break;

                default:
                    break;
            }
            // The id goes into the arguments because the empty constructor leaves the field at
            // zero when the framework recreates the fragment.
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            setArguments(args);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            // Read from the arguments rather than trusting the field, so a recreated page still
            // knows its layout.
            layout = getArguments().getInt("layout");
            final Welcome welcome = (Welcome) getActivity();
            ViewGroup v = (ViewGroup) inflater.inflate(layout,container, false);
            // The layout id chooses which sample content the page fills in; a layout matching none
            // of the three branches is returned as inflated.
            if(layout==R.layout.help_chapters ) {
                ImageView suraPhoto = (ImageView) v.findViewById(R.id.sura_photo);
                // Shows the first chapter's name image, loaded from the assets folder snames.
                suraPhoto.setImageBitmap(Utili.getBitmapFromAsset(welcome.getBaseContext(),"snames/sname_1" + ".png"));

            } else if(layout==R.layout.help_control ) {
                TextView reciterName= (TextView) v.findViewById(R.id.reciter_name);
                ImageView reciterPhoto = (ImageView) v.findViewById(R.id.reciter_photo);
                // One fixed reciter source name drives both the photo asset path and the displayed
                // name lookup.
                String reciterSourceName="yasser-al-dossari";
                Bitmap bmp= Utili.getBitmapFromAsset(welcome.getBaseContext(),"photos/" + reciterSourceName + ".png");
                reciterPhoto.setImageBitmap(bmp);
                reciterName.setText(Utili.getReciterNameFormSource(welcome.getBaseContext(),reciterSourceName));
                TextView ayaNumberTv =(TextView)v.findViewById(R.id.aya_number_text);
                ayaNumberTv.setText("12");
                ayaNumberTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                    }
                });
            } else if(layout==R.layout.help_languages) {
                final TextView english=(TextView) v.findViewById(R.id.welcome_lang_eng);
                final TextView arabic=(TextView) v.findViewById(R.id.welcome_lang_ar);
                // The entries and values arrays are used in parallel: index 0 feeds the first text
                // view and its stored value, index 1 the second.
                final String[] languages=getResources().getStringArray(R.array.languages_entries);
                final String[] languagesValues=getResources().getStringArray(R.array.languages_values);
                english.setText(languages[0]);
                arabic.setText(languages[1]);
                english.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Stores the value first, then init rebuilds the whole activity content so
                        // the new language shows at once.
                        welcome.setLanguage(languagesValues[0]);
                        welcome.init();
                    }
                });
                arabic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        welcome.setLanguage(languagesValues[1]);
                        welcome.init();
                    }
                });

            }
            return v;
        }


    }

    /**
     * Written with commit, so the value is stored before init runs right after it.
     */
    private void setLanguage(String lang) {
        pref.edit().putString(QplayerApplication.LANG_SETTING, lang).commit();
    }
}
