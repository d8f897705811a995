/*
 * Static helpers that store and read strings, booleans and ints in one private SharedPreferences
 * file named by MPENGYUNTV. Each method fetches that preferences object again and stores it in the
 * shared static field before using it. Writes go through apply, except cleanString, which uses
 * commit. Reads fall back to fixed defaults for missing keys or a null context.
 */
package com.syvovik.huiban.penlibrary.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedData {
	public static final String DATA_VERSION = "DATA_VERSION";
	/**
	 * prefs_name
	 */
	private static final String MPENGYUNTV = "pen_1_0_xml";
	/**
	 * Every method reassigns this before use, so it only holds the last handle fetched.
	 */
	private static SharedPreferences sp;

	/**
	 * Unlike the read methods, this has no null check, so context must be non-null; apply queues
	 * the write asynchronously.
	 */
	public static void addString(Context context, String key, String text) {
		sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putString(key, text);
		et.apply();
	}

	/**
	 * Returns "" for a missing key but null for a null context, so callers can tell the two cases
	 * apart.
	 */
	public static String readString(Context context, String key) {
		if (context != null) {
			sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
			return sp.getString(key, "");
		}
		return null;
	}

	public static void addBoolean(Context context, String key, boolean isLogin){
		sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putBoolean(key, isLogin);
		et.apply();
	}

	public static boolean readBoolean (Context context, String key){
		if (context != null){
			sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
			return sp.getBoolean(key, false);
		}
		return false;
	}
	
	/**
	 * Writes an empty string instead of removing the key; commit returns whether the write reached
	 * storage.
	 */
	public static boolean cleanString(Context context, String key) {
		if (context != null) {
			sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
			SharedPreferences.Editor et = sp.edit();
			et.putString(key, "");
			return et.commit();
		}
		return false;
	}

	public static void addInt(Context context, String key, int text) {
		sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putInt(key, text);
		et.apply();
	}

	/**
	 * -1 is returned both for a missing key and for a null context, so a stored -1 looks the same
	 * as no value.
	 */
	public static int readInt(Context context, String key) {
		if (context != null) {
			sp = context.getSharedPreferences(MPENGYUNTV, Context.MODE_PRIVATE);
			return sp.getInt(key, -1);
		}
		return -1;
	}
}
