/*
 * Decides whether the app runs as full, as licensed for a short window, or as limited, and counts
 * usage ticks and days since install. Full status comes from AdsConfig's flag or from
 * InAppConfig's purchase check; a temporary licence is a date saved through AdsConfig and compared
 * with LICENCE_DURATION_TIME. The tick count and the install date are each kept twice, in the
 * default shared preferences and in a dotted file under /sdcard/Android/data. On each read the
 * larger tick count and the earlier date win and are copied to the other store, so clearing only
 * one copy does not reset them.
 */
package com.zalnerio.tools.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.xscanpet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdsLicences {

	/**
	 * Does nothing for a purchased app; otherwise it only reads the full-app flag, like the two
	 * variants below.
	 */
	public static void showMarketMenu(Context context){
		if (!InAppConfig.getFullPurchasedApp(context)) {
			AdsConfig.getFullApp(context);
		}

	}

	public static void showMarketMenuFromButton(Context context){
		if (!InAppConfig.getFullPurchasedApp(context)) {
			AdsConfig.getFullApp(context);

		}
	}

	public static void showMarketMenuFromPreferences(Context context){

		if (!InAppConfig.getFullPurchasedApp(context)) {
			AdsConfig.getFullApp(context);

		}

	}

	/**
	 * True when no more than LICENCE_DURATION_TIME has passed since the stored date. A null date
	 * throws inside the try and yields false, which is how DenyTodayLicence revokes; a stored date
	 * later than now gives a negative difference and so true.
	 */
	public static boolean isTodayLicenceGranted(Context context){

		try {
			Date today=new Date();
			Date yesterday=AdsConfig.getMarketToday(context);

			if (today.getTime()-yesterday.getTime()<=AdsConfig.LICENCE_DURATION_TIME) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Only the day is kept, so the window is measured from midnight of today.
	 */
	public static void GrantTodayLicence(Context context){
		AdsConfig.setMarketToday(context, new Date());
	}

	public static void DenyTodayLicence(Context context){
		AdsConfig.setMarketToday(context, null);
	}

	public static void setMarketMenuShownToday(Context context){

		AdsConfig.setMarketMenuShown(context,new Date());
	}

	/**
	 * Same test as isTodayLicenceGranted, against the date saved by setMarketMenuShownToday.
	 */
	public static boolean isTodayMarketMenuShown(Context context){
		try {
			Date today=new Date();
			Date yesterday=AdsConfig.getMarketMenuShown(context);

			if (today.getTime()-yesterday.getTime()<=AdsConfig.LICENCE_DURATION_TIME) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The full-version label is read from resources when either full flag is set, so context must
	 * be non-null on that path.
	 */
	public static String getLicenceMode(Context context){

		String mode="";

		if (AdsConfig.getFullApp(context==null?context:context)
				|| InAppConfig.getFullPurchasedApp(context==null?context:context)) {
			mode=context.getResources().getString(R.string.market_buy_licencefull); // "Full Version"
		} else {
			mode=AdsConfig.getAppSubtitle(context==null?context:context);
		}

		return mode;

	}

	public static String getUniqueDeviceID(Context context){
		String deviceID="";

		deviceID= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		return deviceID;
	}

	/**
	 * The expected key is the sum of the decimal digits in ANDROID_ID, with non-digit characters
	 * skipped and the first non-zero digit multiplied by 500. Example: "a03f52" gives digits 3, 5,
	 * 2, so 3*500 + 5 + 2 = 1507, and only the text "1507" unlocks.
	 */
	public static boolean isUnlockIDOK(Context context,String unlock){

		String myUniqueID=getUniqueDeviceID(context);

		long myAccessKey=0;

		boolean first=true;
		for(int i=0;i<myUniqueID.length();i++){
			String c=myUniqueID.substring(i,i+1);

			int digit=-1;
			if (c.equals("0")) {
				digit=0;
			}
			if (c.equals("1")) {
				digit=1;
			}
			if (c.equals("2")) {
				digit=2;
			}
			if (c.equals("3")) {
				digit=3;
			}
			if (c.equals("4")) {
				digit=4;
			}
			if (c.equals("5")) {
				digit=5;
			}
			if (c.equals("6")) {
				digit=6;
			}
			if (c.equals("7")) {
				digit=7;
			}
			if (c.equals("8")) {
				digit=8;
			}
			if (c.equals("9")) {
				digit=9;
			}

			// only non-zero digits count; the first one is weighted by 500
			if (digit>0) {
				if (first) {
					first=false;
					digit=digit*500;
				}

				myAccessKey=myAccessKey+digit;
			}
		}

		// -99 marks an unlock string that is not a number; the key is a sum of non-negative
		// values, so -99 never matches.
		long ulock=-99;
		try {
			ulock=(new Long(unlock)).longValue();
		} catch (Exception e) {
			ulock=-99;
		}

		if (ulock==myAccessKey) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * The first call picks 10 plus a whole number from 0 to 4 (Math.random()*5 truncated), so 10
	 * to 14, and saves it, so the limit stays fixed for this install. Any exception returns 11
	 * without saving anything.
	 */
	public static int maxAdsTicks(Context context){

		try {
			SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context==null?context:context);
			String stored=settings.getString("max_add_tck", null);

			if (stored==null) {
				int sourceRandom=(int)(Math.random()*5d);
				Double randomValue=10d+sourceRandom;

				int counter=randomValue.intValue();

				settings.edit().putString("max_add_tck", ""+counter).commit();
				return counter;
			} else {
				return (new Integer(stored)).intValue();

			}


		} catch (Exception e) {
			e.printStackTrace();
			return 10+1;
		}

	}

	/**
	 * Full, purchased or licensed apps get 0 and nothing is counted. Otherwise the reconciled
	 * count is read, and count+1 is written to both preferences and the file; for example 3
	 * becomes 4 and 4 is returned.
	 */
	public static int incAdsTicks(Context context){
		if (AdsConfig.getFullApp(context)) {
			return 0;
		}
		if (InAppConfig.getFullPurchasedApp(context)) {
			return 0;
		}
		if (isTodayLicenceGranted(context==null?context:context)) {
			return 0;
		}

		try {
			int counter=getAdsTicks(context);


			SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context==null?context:context);

			settings.edit().putString("adstick", ""+(counter+1)).commit();
			setFileTicks(counter+1);

			return counter+1;

		} catch (Exception e) {
			return 0;
		}

	}
	/**
	 * A missing or non-numeric preference counts as 0. The preference value and the file value are
	 * compared, the larger is returned and written to the store that held less; for example
	 * preference 2 and file 7 sets the preference to 7 and returns 7.
	 */
	public static int getAdsTicks(Context context){

		if (AdsConfig.getFullApp(context)) {
			return 0;
		}
		if (InAppConfig.getFullPurchasedApp(context)) {
			return 0;
		}
		if (isTodayLicenceGranted(context)) {
			return 0;
		}

		try {

			SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context==null?context:context);

			String stored=settings.getString("adstick", null);

			int storedPreferences=0;
			try {
				storedPreferences=(new Integer(stored)).intValue();
			} catch (Exception e2) {}

			int storedFile=getFileTicks();

			if (storedPreferences==storedFile) {
				return storedPreferences;
			} else {
				if (storedPreferences>storedFile) {
					setFileTicks(storedPreferences);
					return storedPreferences;
				} else {
					settings.edit().putString("adstick", ""+storedFile).commit();

					return storedFile;
				}
			}

		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Files live at /sdcard/Android/data/<name>; BASIC_PATH is a fixed path rather than one
	 * obtained from Environment.
	 */
	private static final String PATH="Android/data";
	private static final String BASIC_PATH="/sdcard/";
	private static final String ANTIBAN_TICK_NAME="adstick";

	/**
	 * Creates the file holding 0 when it cannot be opened, and returns 0 when external storage is
	 * missing or read-only.
	 */
	private static int getFileTicks(){

		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
			if(!fileExists(PATH, AdsConfig.FILE_TICKS)){
				writeFile(PATH, AdsConfig.FILE_TICKS, 0);
				return 0;
			}

			return readFile(PATH, AdsConfig.FILE_TICKS);
		} else {
			return 0;
		}
	}
	private static void setFileTicks(int ticks){
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
			writeFile(PATH, AdsConfig.FILE_TICKS, ticks);
		}
	}

	private static boolean isExternalStorageAvailable(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static boolean isExternalStorageReadOnly(){
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tests existence by opening the file for reading, so any failure, such as missing permission,
	 * counts as absent and leads the callers to write a fresh file.
	 */
	private static boolean fileExists(String path, String fileName){

		boolean existe=false;

		if (isExternalStorageAvailable()) {

			try {
				File file=new File (BASIC_PATH+path+"/",fileName);
				FileInputStream fis=new FileInputStream(file);
				fis.close();

				existe=true;
			} catch (Exception e) {

				existe=false;
			}
		}

		return existe;

	}
	/**
	 * Creates the directory and any missing parents under /sdcard.
	 */
	public static void createDirectory(String path) throws Exception {

		File dir = new File(BASIC_PATH, path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

	}
	/**
	 * Replaces the whole file with the count as decimal text; exceptions are swallowed, so a
	 * failed write leaves the preference copy as the only record.
	 */
	private static void writeFile(String path, String fileName, int ticks){

		try {
			createDirectory(path);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(BASIC_PATH+path+"/"+fileName));

			out.write(""+ticks);
			out.close();
		} catch (Exception e) {}

	}

	/**
	 * Parses the first line; a missing file, empty file or non-numeric text gives 0.
	 */
	private static int readFile(String path, String fileName){

		int ticks=0;

		try {

			createDirectory(path);

			BufferedReader reader = new BufferedReader(new FileReader (BASIC_PATH+path+"/"+fileName));
			String line = reader.readLine();

			reader.close();

			ticks = (new Integer(line)).intValue();
		} catch (Exception e) {

			ticks=0;

		}

		return ticks;

	}


	//**************************************************************************
	// lastdate

	public static boolean TrialExpired(Context context){
		// Whole days since install must exceed trial_samsumg, so with 90 the trial ends on day 91.
		return DaysFromInstall(context)>AdsConfig.trial_samsumg;
	}

	/**
	 * True when fewer than days remain; for example 90 - 85 = 5 < 7 gives true, and an expired
	 * trial, with negative remaining days, also gives true.
	 */
	public static boolean TrialWillExpire(Context context,int days){

		if ( AdsConfig.trial_samsumg-DaysFromInstall(context)<days) {
			return true;
		} else {
			return false;

		}
	}

	/**
	 * Both stored dates are read, and a missing or unparsable one becomes now. The earlier date is
	 * written back to both stores through setInstallDate, and whole days come from integer
	 * division of the elapsed milliseconds. Example: preference 10 days ago and file date now
	 * gives a file rewritten with the preference date and a result of 10.
	 */
	public static long DaysFromInstall(Context context){
		Date FileDate=getFileDate();


		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
		String s=settings.getString(AdsConfig.INSTALL_DATE, null);
		Date LastDate=null;
		try {
			LastDate=(new SimpleDateFormat("dd#MM#yyyy")).parse(s);
		} catch (Exception e) {}

		if (LastDate==null) {
			LastDate=new Date();
		}
		if (FileDate==null) {
			FileDate=new Date();
		}

		long days=0;

		if (LastDate.getTime()>FileDate.getTime()) {
			setInstallDate(context,FileDate);
			days = new Date().getTime()-FileDate.getTime();
		}

		if (LastDate.getTime()<FileDate.getTime()) {
			setInstallDate(context,LastDate);
			days = new Date().getTime()-LastDate.getTime();
		}

		if (LastDate.getTime()==FileDate.getTime()) {
			days = new Date().getTime()-LastDate.getTime();
		}

		return days/(1000*60*60*24);
	}

	/**
	 * Writes only while less than one whole day has passed since the earliest stored install date.
	 */
	public static void setInstallDateOnlyFirstTime(Context context,Date date){
		if (DaysFromInstall(context)==0) {
			setInstallDate(context,date);
		}
	}

	/**
	 * The file copy is written before the preference, both as dd#MM#yyyy text.
	 */
	public static void setInstallDate(Context context,Date date){

		setFileDate(date);


		SimpleDateFormat sdf=new SimpleDateFormat("dd#MM#yyyy");
		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().putString(
				AdsConfig.INSTALL_DATE, ""+sdf.format(date)).commit();

	}


	//**************************************************************************
	// filedate

	private static Date getFileDate(){

		// A missing file is treated as a fresh install and written with today; without writable
		// storage, now is returned, so the preference date then wins as the earlier one.
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
			if(!fileExists(PATH, AdsConfig.FILE_DATE)){
				writeFileDate(PATH, AdsConfig.FILE_DATE, new Date());// como si fuera la primera vez q se instala la aplicacion
				return new Date();
			}
			return readFileDate(PATH, AdsConfig.FILE_DATE);

		} else {

			return new Date();
		}
	}
	private static void setFileDate(Date date){
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
			writeFileDate(PATH, AdsConfig.FILE_DATE, date);
		}
	}

	/**
	 * Overwrites the file with the date as dd#MM#yyyy text and swallows any exception.
	 */
	private static void writeFileDate(String path, String fileName, Date date){

		try {
			createDirectory(path);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(BASIC_PATH+path+"/"+fileName));

			SimpleDateFormat sdf=new SimpleDateFormat("dd#MM#yyyy");

			out.write(""+sdf.format(date));
			out.close();
		} catch (Exception e) {}

	}

	/**
	 * Any read or parse failure returns now, which DaysFromInstall then treats as a later date
	 * than any stored one.
	 */
	private static Date readFileDate(String path, String fileName){


		try {

			createDirectory(path);

			BufferedReader reader = new BufferedReader(new FileReader (BASIC_PATH+path+"/"+fileName));
			String line = reader.readLine();

			reader.close();

			SimpleDateFormat sdf=new SimpleDateFormat("dd#MM#yyyy");
			return sdf.parse(line);

		} catch (Exception e) {
			return new Date();
		}


	}

	/**
	 * Returns its own literal, which holds the same text as AdsConfig.MY_REWARDED_VIDEO; changing
	 * one does not change the other.
	 */
	public static String getRewardedvideoID(){

		return "YOUR_REWARDED_VIDEO_UNIT_ID";
	}
}
