/*
 * Holds one verse's number and text; toString joins them with a space, so verse 3 with text T
 * gives "3 T".
 */
package com.meldavik.aya.models;

public class Verse {
	int ayaNumber;
	String ayaText;
	public int getAyaNumber() {
		return ayaNumber;
	}
	public void setAyaNumber(int ayaNumber) {
		this.ayaNumber = ayaNumber;
	}
	public String getAyaText() {
		return ayaText;
	}
	public void setAyaText(String ayaText) {
		this.ayaText = ayaText;
	}
	@Override
	public String toString() {
		return ayaNumber+" "+ayaText;
	}

}
