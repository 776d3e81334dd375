/*
 * Fixed at construction; TitleNavigationAdapter shows the title as row text and the int as a
 * drawable resource.
 */
package com.meldavik.aya.models;

/**
 * One row of the action bar's list navigation: a title and an icon resource.
 */
public class SpinnerNavItem {
	private String title;
	private int icon;

	public SpinnerNavItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public int getIcon() {
		return icon;
	}
}
