/*
 * Plain holder for one chapter: an index, a name and an array of Verse objects, each read and
 * written through matching getters and setters with no checks.
 */
package com.meldavik.aya.models;

public class Chapter {
	int suraIndex;
	String suraName;
	Verse[] versarray;
	public int getSuraIndex() {
		return suraIndex;
	}
	public void setSuraIndex(int suraIndex) {
		this.suraIndex = suraIndex;
	}
	public String getSuraName() {
		return suraName;
	}
	public void setSuraName(String suraName) {
		this.suraName = suraName;
	}
	public Verse[] getVersarray() {
		return versarray;
	}
	public void setVersarray(Verse[] versarray) {
		this.versarray = versarray;
	}
}
