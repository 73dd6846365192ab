/*
 * Base class for the background tasks of the retained fragments in this package. Each subclass
 * does its work in doInBackground and returns an integer result code. Back on the UI thread,
 * onPostExecute hands the fragment's ID, that code and the bundle from getReturnArguments to the
 * fragment's callbacks. It then clears the fragment's running flag. The fragment is reached only
 * through a weak reference.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class ActionAsyncTaskBase extends
		AsyncTask<Void, Void, Integer> 
{
	/**
	 * Weak so the task does not keep the fragment alive. onCancelled sets it to null, after which
	 * the three getters return null.
	 */
	private WeakReference<AsyncFragmentBase> fragmentRef;

	public ActionAsyncTaskBase(AsyncFragmentBase fragment)
	{
		this.fragmentRef = new WeakReference<AsyncFragmentBase>(fragment);
	}
	
	public void setIsRunning(boolean valor)
	{
		AsyncFragmentBase fragment;
		fragment = this.fragmentRef.get();
		
		if (fragment != null)
			fragment.setIsRunning(valor);				
	}
	
	public Context getAppContext()
	{
		if (fragmentRef == null)
			return null;
		else
			return fragmentRef.get().getActivity().getApplicationContext();
	}
	public Fragment getFragment()
	{
		if (fragmentRef == null)
			return null;
		else
			return fragmentRef.get();
	}
	public Activity getActivity()
	{
		if (fragmentRef == null)
			return null;
		else
			return fragmentRef.get().getActivity();
	}

	// Implemented by derived classes
	@Override
	protected abstract Integer doInBackground(Void... params);

	/**
	 * The callback is skipped when the fragment has been collected or has no attached activity.
	 * The running flag is still cleared in the second case.
	 */
	@Override
	protected void onPostExecute(Integer result)
	{
		AsyncFragmentBase fragment;

		fragment = this.fragmentRef.get();
		
		if (fragment != null)
		{
			if (fragment.mCallbacks != null)
				fragment.mCallbacks.onPostExecute (fragment.mID, result, getReturnArguments());
			
			fragment.setIsRunning(false);				
		}	     
		
	}
	
	@Override
	protected void onCancelled() {
		this.setIsRunning(false);   
		this.fragmentRef = null;
	}
	
	/**
	 * Returns an empty bundle by default. Subclasses add the values their callback needs to read.
	 */
	protected Bundle getReturnArguments()
	{
		Bundle returnArguments = new Bundle();
		return returnArguments;
	}		
	
}
