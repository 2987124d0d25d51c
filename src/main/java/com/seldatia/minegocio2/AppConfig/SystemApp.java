/*
 * Keeps values in the private shared-preferences file "system_64x". An int is stored in binary
 * between two random padding numbers. A long is stored as the given value times a random
 * multiplier, and that multiplier is saved under "cache_temp". checkSystemX rebuilds the expected
 * product from the saved multiplier and SYSTEM_APPX. It is true when the value last passed to
 * setSystem64app was SYSTEM_APPX.
 */
package com.seldatia.minegocio2.AppConfig;

import android.content.Context;

import java.util.Random;

public class SystemApp {

	private static final String SEP = ";";
	public static final long SYSTEM_APPX = 751;
	public static final long SYSTEM_APPN = 386599;

	public static int getSystem32vr(Context context) {
		// With nothing stored, the default string holds 25 in binary, so this returns 25.
		String task = context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).getString("system_vr64", getRandom() + SEP + Integer.toBinaryString(25) + SEP + getRandom());
		int v = 0;
		try {
			// Parses the middle field in base 2, e.g. "47;11001;62" gives 25. A parse failure
			// returns 0.
			v = Integer.parseInt(task.split(SEP)[1], 2);
		} catch (Exception ignored) {
		}
		return v;
	}

	public static void setSystem32vr(Context context, int vr) {
		// Padding numbers are never empty and never contain SEP, so split always yields three
		// fields.
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putString("system_vr64", getRandom() + SEP + Integer.toBinaryString(vr) + SEP + getRandom()).apply();
		setSystem32vrx2(context);
		setSystem32vrx3(context);
	}

	private static void setSystem32vrx2(Context context) {
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putString("system_vr64_x2", getRandom() + SEP + getRandom() + SEP + getRandom()).apply();
	}

	private static void setSystem32vrx3(Context context) {
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putString("system_vr64_x3", getRandom() + SEP + getRandom() + SEP + getRandom()).apply();
	}

	public static long getSystem64app(Context context) {
		return context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).getLong("system_app_64x", SYSTEM_APPN);
	}

	public static void setSystem64app(Context context, long app) {
		// commit() writes synchronously, so the next line reads this new multiplier.
		setCacheTemp(context, getCacheTemp());
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putLong("system_app_64x", app * getCacheTemp(context)).apply();
		// The no-argument getCacheTemp draws a fresh random, not the saved multiplier.
		setSystem64appx2(context, app * getCacheTemp());
		setSystem64appx3(context, app + getCacheTemp());
	}

	private static void setSystem64appx2(Context context, long app) {
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putLong("system_app_64x2", app).apply();
	}

	private static void setSystem64appx3(Context context, long app) {
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putLong("system_app_64x3", app).apply();
	}

	private static int getCacheTemp(Context context) {
		return context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).getInt("cache_temp", (int) SYSTEM_APPX);
	}

	private static void setCacheTemp(Context context, int temp) {
		context.getSharedPreferences("system_64x", Context.MODE_PRIVATE).edit().putInt("cache_temp", temp).commit();
	}

	private static String getRandom() {
		// Gives 11 to 90 inclusive.
		return String.valueOf((int) (Math.random() * 80 + 11));
	}

	private static int getCacheTemp() {
		// Gives 10 to 100 inclusive.
		return new Random().nextInt(91) + 10;
	}

	public static boolean checkSystemX(Context context) {
		// With nothing stored, this compares 386599 against 751 * 751 = 564001, so it returns
		// false.
		return getSystem64app(context) == getCacheTemp(context) * SYSTEM_APPX;
	}
}
