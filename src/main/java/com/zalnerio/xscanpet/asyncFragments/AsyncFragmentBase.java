/*
 * Retained fragment that owns a background task and reports its result to the host activity.
 * onAttach binds the activity as the callback target and onDetach unbinds it. While no activity is
 * attached, finished tasks report nothing.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class AsyncFragmentBase extends Fragment
{
	public static final String ID_KEY 	= "ID";

	public static final int OK 			= 0;
	public static final int ERROR 		= -1;
	
	protected String mID;
	protected AsyncFragmentCallbacks mCallbacks;  
	protected boolean isRunning = false;
	
	public interface AsyncFragmentCallbacks 
	{
		void onPostExecute(String async_fragment_id, Integer retValue, Bundle returnArguments);
	}
	
	@Override
	public void setArguments (Bundle args)
	{
		// Keeps only the ID string from the bundle. It comes back as the first callback argument,
		// so one activity can tell its fragments apart.
		mID = args.getString(ID_KEY);		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement AsyncFragmentCallbacks, or this cast throws
		// ClassCastException.
		mCallbacks = (AsyncFragmentCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, and the task's weak reference to it, valid across activity
		// re-creation.
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
	public boolean getIsRunning()
	{
		return this.isRunning;		
	}
	
	public void setIsRunning(boolean valor)
	{
		this.isRunning = valor;		
	}
	
}
