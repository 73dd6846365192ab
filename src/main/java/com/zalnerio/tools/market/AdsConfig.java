/*
 * Holds the fixed settings for ads, licences, trials, interstitials and point stages, plus helpers
 * that save and load two dates and a full-app flag in the default shared preferences. Dates are
 * saved as dd/MM/yyyy text, so the time of day is dropped and a date read back falls at midnight
 * in the default time zone. The getters return null for a missing, empty or unparsable value, and
 * AdsLicences builds its licence and menu checks on them.
 */
package com.zalnerio.tools.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdsConfig {
	
	public static final String BUY_URL = "market://details?id=com.zalnerio.xscanpet";
	
	/**
	 * Each name starts with a dot; AdsLicences uses FILE_TICKS and FILE_DATE as the names of its
	 * tick-counter and install-date files under Android/data.
	 */
	public static final String FILE="."+"syscsn";
	public static final String FILE_TICKS="."+"systck";
	public static final String FILE_DATE="."+"sysdat";


	//***************************** TRIALS **************************
	public static final boolean samsungPrueba3Meses=false;

	/**
	 * Trial length in days; it is not final, so it can be changed at run time, and AdsLicences
	 * compares whole days since install against it.
	 */
	public static int trial_samsumg=90;// dias
	//***************************** TRIALS **************************

	

	//**************** MYID'S ADS ************************
	public static final String MY_APP_NAME = "XSCANPET";
	public static final String MY_APP_ID= "YOUR_ADMOB_APP_ID";

	public static final String MY_BANNER_UNIT_ID="YOUR_BANNER_UNIT_ID";
	public static final String MY_REWARDED_VIDEO="YOUR_REWARDED_VIDEO_UNIT_ID";
	//***************************** MYID'S *************************



	//***************** Historic
	public static final String INSTALL_DATE="INSTALL_DATE";

	//******************** Limits
	public static final int baselimit=10;
	public static final int inclimit=5;// incremento por tick

	//*********************************************** Give LICENCE
	public static final boolean adsOn=false;
	/**
	 * 1*60*60*1000 = 3,600,000 ms. Both licence and menu-shown checks measure elapsed time from a
	 * stored date that reads back as midnight of its day, not from the moment it was saved.
	 */
	public static final long LICENCE_DURATION_TIME=1*60*60*1000;// 1 hour in milliseconds
	public static final boolean adsDebugging=false;
	public static final boolean diaryLicencesOn=false;
	public static final boolean GoogleInAppBilling=false;


	//*********************************************** Check LICENCE
	public static final boolean antiban=true;
	public static final boolean countTicks=false;

	//******************************************* Menus
	public static final int CONTINUE_MENU_MARKET=0;
	public static final int FINISH_MENU_MARKET=1;

	/**
	 * Not final, so its value can be changed at run time, unlike the flags around it.
	 */
	public static boolean showIntersticials;// interticiales por horarios

	//***************************** INTERSTICIALS **************************************
	
	public static final String MY_INTERSTICIAL_UNIT_ID="YOUR_INTERSTITIAL_UNIT_ID";
	
	public static final int [] INTERSTICIALS_TIME_ARRAY_STAGE_0= { 5,16,29,39,59,69,100,150};
	public static final int [] INTERSTICIALS_TIME_ARRAY_STAGE_1= { 5,14,25,33,45,60,90,120};
	/**
	 * Preference key names under which interstitial scheduling state is stored.
	 */
	public static final String INTERSTICIALS_PAR_LAST_DAY		= "INTERSTICIALS_PAR_LAST_DAY";
	public static final String INTERSTICIALS_PAR_DAY_COUNTER	= "INTERSTICIALS_PAR_DAY_COUNTER";
	public static final String INTERSTICIALS_PAR_NEXT_TIME		= "INTERSTICIALS_PAR_NEXT_TIME";
	public static final String INTERSTICIALS_PAR_TOTAL_COUNTER	= "INTERSTICIALS_PAR_TOTAL_COUNTER";
	//***************************** INTERSTICIALS **************************************


	//**************** LIVE STAGES ************************
	public static final boolean liveStagesOn=false;
	public static final boolean maxLiveOn=false;
	/**
	 * Point thresholds, ascending: 1000 and 5000, with endLiveAt at 9000 above both.
	 */
	public static final int [] stages=
		{1000,
		5000};// pointstages
	public static final int endLiveAt=9000;
	//***************************** LIVE STAGES **************************
	
	
	public static void setMarketMenuShown(Context context, Date date){

		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
		// A null date stores this empty string, which getMarketMenuShown reads back as null,
		// clearing the mark.
		String strToSave="";

		if (date!=null) {
			// Only day, month and year are kept, so the saved moment is rounded down to midnight
			// when parsed again.
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");

			strToSave=sdf.format(date);
			settings.edit().putString("market_today_shown", strToSave).commit();

		} else {
			settings.edit().putString("market_today_shown", strToSave).commit();

		}

	}
	/**
	 * Returns null when the key is absent, holds an empty string, or fails to parse; otherwise the
	 * stored day at midnight.
	 */
	public static Date getMarketMenuShown(Context context){

		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);

		String strToRead=settings.getString("market_today_shown", null);

		if (strToRead!=null) {
			if (!strToRead.equals("")) {

				try {
					SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
					return sdf.parse(strToRead);
				} catch (Exception e) {
					return null;
				}

			} else {
				return null;
			}

		} else {
			return null;
		}

	}
	
	

	/**
	 * The flag lives under the key "coordXY"; any stored value other than "false" means full, and
	 * a missing key falls back to "false", so a fresh install is not full.
	 */
	public static boolean getFullApp(Context context){

		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);

		boolean full=true;
		String strToRead=settings.getString("coordXY", "false");
		if (!strToRead.equals("false")) {
			full=true;
		} else {
			full=false;
		}

		return full;

	}
	/**
	 * Writes the text "true" or "false" with commit, so the value is on disk before the method
	 * returns.
	 */
	public static void setFullApp(Context context, boolean full){

		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);

		if (full) {
			settings.edit().putString("coordXY", "true").commit();

		} else {
			settings.edit().putString("coordXY", "false").commit();

		}
	}

	/**
	 * Same scheme as setMarketMenuShown but under "market_today", the date a temporary licence was
	 * granted; null stores an empty string, which revokes it.
	 */
	public static void setMarketToday(Context context, Date date){
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
		String strToSave="";

		if (date!=null) {
			SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
			
			strToSave=sdf.format(date);
			settings.edit().putString("market_today", strToSave).commit();

		} else {
			settings.edit().putString("market_today", strToSave).commit();

		}

	}
	/**
	 * Null for a missing, empty or unparsable value, which makes isTodayLicenceGranted return
	 * false.
	 */
	public static Date getMarketToday(Context context){

		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);

		String strToRead=settings.getString("market_today", null);

		if (strToRead!=null) {
			if (!strToRead.equals("")) {

				try {
					SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
					return sdf.parse(strToRead);
				} catch (Exception e) {
					return null;
				}

			} else {
				return null;
			}

		} else {
			return null;
		}

	}

	
	/**
	 * Returns an empty string; getLicenceMode shows it as the label for a version that is not
	 * full.
	 */
	public static String getAppSubtitle(Context context){
		return "";
	}

}
