/*
 * Static date helpers. One returns the device's medium date format, falling back to the system
 * date-format setting. The other formats the current time with a caller-given pattern.
 */
package com.zalnerio.tools.dates;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTools {
	
	public static DateFormat getSystemDateFormat (final Activity act) {
		DateFormat mediumDateFormat = null;
		try {
		     mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(act.getApplicationContext());
		     // A null format is turned into an exception so the catch block tries the settings
		     // value instead. If that setting is empty as well, null is returned.
		     if (mediumDateFormat == null) throw new Exception();
		} catch (Exception ef) {
			// android.text.format.DateFormat.getMediumDateFormat not available. Get format from System Settings
		     String format = Settings.System.getString(act.getContentResolver(), Settings.System.DATE_FORMAT);
		     if (!TextUtils.isEmpty(format))
		          mediumDateFormat = new SimpleDateFormat(format);
		}
		return mediumDateFormat;
	}
	
	public static String now(String dateFormat) {
		Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    return sdf.format(cal.getTime());
	}
	
}
