package com.sylarix.lib;

import android.content.Context;

/**
 * The app's string resources looked up by name, through the game's context or, where no game runs
 * (a receiver), through the one set as alternative.
 */
public class GlobalConstants {

	private static Context alternativeExternalContext = null;

	public static void setAlternativeExternalContext(Context ctx) {
		alternativeExternalContext = ctx;
	}

	public static String getString(String name, String defValue) {
		Context ctx = alternativeExternalContext != null ? alternativeExternalContext : Sylarix.getContext();
		if (ctx == null)
			return defValue;
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		return id != 0 ? ctx.getString(id) : defValue;
	}
}
