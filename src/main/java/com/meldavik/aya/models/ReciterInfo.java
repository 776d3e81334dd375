/*
 * Plain mutable record of one reciter as the grid row shows it: name, photo, saved-chapter count
 * and a source string.
 */
package com.meldavik.aya.models;

import android.graphics.Bitmap;

public class ReciterInfo  {
	public String name;
	public Bitmap photo;
	public int surahDiskCount;
	public  String   source;
}
