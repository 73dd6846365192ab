package com.zalnerio.tools.customviews.calculatorinputview.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zalnerio.xscanpet.R;

/**
 * Settings screen for the calculator input view; the static helpers read and write the same
 * default SharedPreferences keys that the fragment's XML preferences use.
 */
public class PreferencesCalculator extends Activity {

	
	public static final String SAVE_MULTIPLY_BY = "calculator_save_multiply_by";
	public static final String SAVE_MAIN_OPERATOR = "calculator_save_main_operator";
	public static final String LASTVALUE_MULTIPLY_BY = "calculator_lastvalue_multiply_by";
	public static final String LASTVALUE_MAIN_OPERATOR = "calculator_lastvalue_main_operator";
	public static final String MAX_DECIMALS = "calculator_max_decimals";
	
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.calculator_screen_title);
		getActionBar().setIcon(R.drawable.ic_calculator);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Replacing android.R.id.content puts the preference fragment in place of any content
		// view, so this activity needs no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesCalculatorFragment()).commit();
	}

    /**
     *
     *  Obtengo el valor guardado en las preferencias.
     * <p/>
     */ 
	public static boolean getIsSavedMultiplyBy(final Context context) {
		// A false default means nothing is saved until the setting has been switched on.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(SAVE_MULTIPLY_BY, false);
	}

	
    /**
     *
     *  Guardo el valor indicado en las preferencias.
     * <p/>
     */ 
	public static void setIsSavedMultiplyBy(final Context context, boolean yes) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SAVE_MULTIPLY_BY, yes);
		// commit() writes synchronously and blocks the caller until the value is on disk.
		editor.commit();
	}

    /**
     *
     *  Obtengo el valor guardado en las preferencias.
     * <p/>
     */ 
	public static boolean getIsSavedMainOperator(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(SAVE_MAIN_OPERATOR, false);
	}

	
    /**
     *
     *  Guardo el valor indicado en las preferencias.
     * <p/>
     */ 
	public static void setIsSavedMainOperator(final Context context, boolean yes) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SAVE_MAIN_OPERATOR, yes);
		editor.commit();
	}

    /**
     *
     *  Obtengo el valor guardado en las preferencias.
     * <p/>
     */ 
	public static String getLastValueMultiplyBy(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null result means no value has been stored yet, so callers must handle null.
		return prefs.getString(LASTVALUE_MULTIPLY_BY, null);
	}

	
    /**
     *
     *  Guardo el valor indicado en las preferencias.
     * <p/>
     */ 
	public static void setLastValueMultiplyBy(final Context context, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LASTVALUE_MULTIPLY_BY, value);
		editor.commit();
	}

    /**
     *
     *  Obtengo el valor guardado en las preferencias.
     * <p/>
     */ 
	public static String getLastValueMainOperator(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(LASTVALUE_MAIN_OPERATOR, null);
	}

	
    /**
     *
     *  Guardo el valor indicado en las preferencias.
     * <p/>
     */ 
	public static void setLastValueMainOperator(final Context context, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LASTVALUE_MAIN_OPERATOR, value);
		editor.commit();
	}

    /**
     *
     *  Obtengo el valor de decimales guardado en las preferencias.
     * <p/>
     */ 
	public static int getMaxDecimals(final Context context) {
		// The value is read as a String because the EditTextPreference in the settings screen
		// stores text.
		final String value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		value = prefs.getString(MAX_DECIMALS, null);
		if (value == null)
			return 2; // valor por defecto
		// Non-numeric text falls back to 2 instead of throwing. Zero or negative text is returned
		// as it is, since only the settings screen rejects it.
		try {
			return Integer.parseInt(value);
		} catch (Exception e1) {
			return 2; // valor por defecto
		}  
	}

    /**
     *
     *  Guardo el valor indicado en las preferencias.
     * <p/>
     */ 
	public static void setMaxDecimals(final Context context, final int decimals) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// This stores the value as text, the same type that getMaxDecimals reads with getString
		// and that the EditTextPreference in the settings screen uses.
		editor.putString(MAX_DECIMALS, String.valueOf(decimals));
		editor.commit();
	}
	
}
