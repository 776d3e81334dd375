/*
 * A TextView that always draws with the font asset named by MEDINA. The typeface is created on the
 * first construction and kept in a static field, so the asset is read once and shared by all later
 * instances. The other two font names are only exposed as constants; this class never loads them.
 */
package com.meldavik.aya.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MedinaFontTextView extends TextView {
    public static String MEDINA="me_quran_volt_newmet.ttf";
    public static String OTHMANI="Uthmanic.otf";
    public static String NOOR="ScheherazadeRegOT.ttf";
    private static Typeface mTypeface;

    public MedinaFontTextView(Context context) {
        this(context, null);
    }

    public MedinaFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MedinaFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getAssets(), MEDINA);
        }
        this.setTypeface(mTypeface);
    }
}
