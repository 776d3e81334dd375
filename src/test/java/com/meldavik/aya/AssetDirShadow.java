/*
 * Replaces AssetManager's native listing from API level UPSIDE_DOWN_CAKE on. It takes
 * Robolectric's list and keeps only the first path segment of each name, dropping duplicates while
 * keeping the order in which names were first seen.
 */
package com.meldavik.aya;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Robolectric lists an apk's asset folder with every file below it ("timings/x/001.txt"), where a
 * device gives its direct entries ("x"); Utili.getRecitersList reads the reciters' folders that
 * way. This keeps the device's answer.
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class AssetDirShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
		if (all == null)
			return null;
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String name : all)
			entries.add(name.split("/")[0]);
		return entries.toArray(new String[0]);
	}
}
