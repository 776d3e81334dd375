package com.meldavik.aya.models;

public class Verse {
	int ayaNumbers;
	String ayaText;
	public int getAyaNumbers() {
		return ayaNumbers;
	}
	public void setAyaNumbers(int ayaNumbers) {
		this.ayaNumbers = ayaNumbers;
	}
	public String getAyaText() {
		return ayaText;
	}
	public void setAyaText(String ataText) {
		this.ayaText = ataText;
	}
	@Override
	public String toString() {
		// Number, a space, then the text, e.g. 5 gives "5 " plus the verse.
		return ayaNumbers+" "+ayaText;
	}

}
