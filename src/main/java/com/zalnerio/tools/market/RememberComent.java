/*
 * Decides when to ask the user to rate the app and shows that prompt. Three default
 * SharedPreferences values drive it: the last counted date, a tick count and a never-again flag.
 * shouldShowRemember adds at most one tick per calendar day and returns true once the ticks reach
 * REMEMBER_EVERY. The buttons in showRemember either reset the ticks or set the never-again flag.
 */
package com.zalnerio.tools.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalnerio.xscanpet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RememberComent
{
	 /**
	  * Number of counted days needed before shouldShowRemember returns true.
	  */
	 static int REMEMBER_EVERY = 11;

	 /**
	  * Holds the context from the latest showRemember call so the button listeners can write
	  * preferences through it.
	  */
	 static Context rememberContext;
	 
	
	 /**
	  * The date is stored as a dd/MM/yyyy string; the default 01/01/2000 differs from any current
	  * date, so the first check on a fresh install counts a day.
	  */
	 public static String getRemenberLastDate(Context context ) {
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		return preferences.getString("RemenberLastDate","01/01/2000");
	}
	
	 
	 public static String getRemenberLastDate(Activity activity) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity.getBaseContext());
		return preferences.getString("RemenberLastDate",
			"01/01/2000");
	}
	 
	 public static void setRemenberLastDate(Context context,String value) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			preferences.edit()
					.putString("RemenberLastDate", value)
					.commit();
	}
	 
	 
	 public static int getRemenberTicks(Context context) {
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		int retval = preferences.getInt("RemenberTicks", 0);
		return retval;
	}
	
	 
	 public static void setRemenberTicks(Context context,int value) {
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after this call sees the new count.
		preferences.edit()
			.putInt("RemenberTicks", value)
			.commit();
	}
	
	 public static boolean getRememberNoMore(Context context)
	{
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
			boolean retval = preferences.getBoolean("RememberNoMore", false);
        return retval; 
	}
	
	 public static void setRememberNoMore(Context context,boolean value)
	 {
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context); 

		 preferences.edit().putBoolean("RememberNoMore", value).commit();
			 
	 }
	
	 public static boolean shouldShowRemember(Context context) {
		boolean rememberCool = false;
		boolean noMoreRemember = getRememberNoMore(context);
		if(noMoreRemember == false)
		{
			int ticks = getRemenberTicks(context);
			String lastTime = getRemenberLastDate(context);
			String TodayDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
			
			// Conta no maximo um dia por data
			if(lastTime.equals(TodayDate) == false)
			{
				// Only the first call on a new date reaches here, so repeated calls on the same
				// day add no tick and return false.
				setRemenberLastDate(context,TodayDate);
				ticks++;
				setRemenberTicks(context,ticks);
				// Example: ticks 10 becomes 11, meets REMEMBER_EVERY and returns true; if no
				// button resets it, ticks stay at 11 or more and each following new day returns
				// true again.
				if(ticks >= REMEMBER_EVERY)
					rememberCool = true;
			}
				
		}
		return rememberCool;
	}
	
	public static void showRemember(Context context)
	{
		String MESSAGE = context.getResources().getString(R.string.rate_app_msg);
		String TITLE = context.getResources().getString(R.string.rate_app_title);
		String NEVER = context.getResources().getString(R.string.rate_app_never_again);
		String LATER = context.getResources().getString(R.string.rate_app_later);
		String OK = context.getResources().getString(R.string.rate_app_now);
		
		// Kept in a static field for the listeners below; a later showRemember call replaces it.
		rememberContext = context;
		
		new AlertDialog.Builder(context)
		.setTitle(TITLE)
		.setMessage(MESSAGE)
		.setPositiveButton(NEVER, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The positive button carries the never-again label and sets the flag, after which
				// shouldShowRemember returns false.
				RememberComent.setRememberNoMore(rememberContext, true);
			}
		})
		.setNeutralButton(LATER, new DialogInterface.OnClickListener() 
		{			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Later restarts the count at zero, so another REMEMBER_EVERY counted days must
				// pass before the next prompt.
				RememberComent.setRemenberTicks(rememberContext,0);
			}
		})
		.setNegativeButton(OK, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String thisPackage = "com.zalnerio.scanpet";
				Uri uri = Uri.parse("market://details?id=" + thisPackage);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// The never-again flag is set only after the store activity starts without
					// throwing.
					rememberContext.startActivity(intent);
					RememberComent.setRememberNoMore(rememberContext, true);
				} catch (ActivityNotFoundException e) {
					// No app can open the store link; the prompt stays enabled.
				}
				return;
			}

		}).show();
	
	}
}
