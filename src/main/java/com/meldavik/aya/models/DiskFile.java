/*
 * Plain record of a sura audio file; toString gives the index, a dot and the sura name, such as
 * "2. " followed by the name.
 */
package com.meldavik.aya.models;

public class DiskFile {
	public  int surahIndex;
	public  String surahName,path,name;
	@Override
	public String toString() {
		return surahIndex+". " +surahName ;
	}
}
