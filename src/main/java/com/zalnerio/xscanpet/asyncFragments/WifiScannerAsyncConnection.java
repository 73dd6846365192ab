/*
 * Opens a VNC connection to the host, port and password from AppConfig on a background thread,
 * optionally closing the current one first. The outcome is recorded in the shared static fields
 * AppConfig.wifiStatus and AppConfig.wifiCon: 1 while wifi is off or not yet connected, 2 when
 * connected, 3 when the VNC connection fails. A message string is placed under PAR_MSG in the
 * Bundle that getReturnArguments hands to the base task. doAction(boolean, Fragment) starts the
 * task; the callback fragment is held weakly and passed to VNCManager.openConnection.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Fragment;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.glavsoft.exceptions.AuthenticationFailedException;
import com.glavsoft.exceptions.FatalException;
import com.glavsoft.exceptions.TransportException;
import com.glavsoft.exceptions.UnsupportedProtocolVersionException;
import com.glavsoft.exceptions.UnsupportedSecurityTypeException;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

public class WifiScannerAsyncConnection extends AsyncFragmentBase {
	
	public static final String PAR_MSG = "PAR_MSG";
	public static final String FRAGMENT_ID = "FRAGMENT_WifiScannerAsyncConnection";
	

	private static class ActionAsyncTask extends ActionAsyncTaskBase {
		private String retMsg;
		private boolean disconnectFirst;
		/**
		 * Held weakly; if the fragment is gone by the time the task runs, no connection is
		 * attempted.
		 */
		WeakReference<Fragment> callbackFragRef;

		ActionAsyncTask(AsyncFragmentBase pFragment, boolean disconnectFirst,  Fragment callbackFragment) {
			super(pFragment);
			this.disconnectFirst = disconnectFirst;
			callbackFragRef = new WeakReference<Fragment>(callbackFragment);
			// The running flag stays false until doInBackground begins.
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {		
			super.onCancelled();
		}
		
		@Override
		protected Bundle getReturnArguments() {
			Bundle ret = new Bundle();			
			ret.putString(PAR_MSG, retMsg);
			return ret;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;

			setIsRunning(true);
			
			try {
				ret = doAction(this.getAppContext(), disconnectFirst);
				return new Integer(ret);
			} catch (Exception e) {				
				e.printStackTrace();
			}
			return new Integer(-1);
		}
				
		private int doAction(Context appContext, boolean disconnectFirst) {
			// Default message; each branch below replaces it, so it is only returned when the
			// callback fragment is missing or an unexpected exception occurs.
			retMsg = appContext.getResources().getString(R.string.unkown_error);


			if (callbackFragRef == null) {
				return -1;
			}		
			Fragment callbackFragRefTmp = callbackFragRef.get();
			if (callbackFragRefTmp == null) {
				return -1;						
			}			
			//se desconecta		
			if (disconnectFirst) {
				try { 
					// A failure while closing is only logged, and the new connection is still
					// attempted.
					VNCManager.closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//abre la conexion
			try {	
				String ip = AppConfig.getWifiHost(appContext);
				String pue = AppConfig.getWifiPort(appContext);
				String pass = AppConfig.getWifiPwd(appContext);
				AppConfig.getWifiSend(appContext);
						
				// A blank host and a blank port both produce the same no-host message.
				if (ip!=null && !ip.trim().equals("")) {
					if (pue!=null && !pue.trim().equals("")) {
						//conexion
						WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
						//si la wifi esta encendida o encendiendose, ok
						if (wm.isWifiEnabled() || wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {						
							// Only a supplicant state of COMPLETED counts as connected to an
							// access point.
							WifiInfo wifiInfo = wm.getConnectionInfo();								
							//si esta conectado					
							if (wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED)) {
								//IP local
								int intaddress;
								try {
									intaddress = wifiInfo.getIpAddress();
								} catch (Exception e) {
									retMsg = appContext.getResources().getString(R.string.vnc_error_connection_dirip);
									return -1;
								}
								// WifiInfo reports 0 when no local address is assigned; that case
								// falls through to the wait status 1.
								if (intaddress != 0) {	
									//se conecta						
									boolean ok = false;
									try {
										// The port string is parsed with new Integer, so a
										// non-numeric port throws NumberFormatException, caught by
										// the last clause: message vnc_error_connection and status
										// 3.
										ok = VNCManager.openConnection(pass, ip, new Integer(pue).intValue(), callbackFragRefTmp);
									} catch (UnsupportedProtocolVersionException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_unsopported_protocol) + "= " + e.getMessage();
									} catch (UnsupportedSecurityTypeException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_unsopported_security) +  "= " + e.getMessage();
									} catch (AuthenticationFailedException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_password_ko) +  "= " + e.getMessage();
									} catch (TransportException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_transport) +  "= " + e.getMessage();
									} catch (UnknownHostException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_host_ko) +  "= " + e.getMessage();
									} catch (IOException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_connection) +  "= " + e.getMessage();
									} catch (FatalException e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_connection) +  "= " + e.getMessage();
									} catch (Exception e) {
										retMsg = appContext.getResources().getString(R.string.vnc_error_connection) +  "= " + e.getMessage();
									}
									// Any exception above leaves ok false, so every connection
									// failure ends with status 3.
									if (!ok) {
										AppConfig.wifiStatus = 3;
										AppConfig.wifiCon = false;
										return -1;
									}
							    	AppConfig.wifiStatus = 2;
							    	AppConfig.wifiCon = true;
							    	retMsg = appContext.getResources().getString(R.string.vnc_ok);
							    	return 0;
								}
							} 
							// Reached when wifi is on but not associated or has no IP; the caller
							// is expected to try again later.
							AppConfig.wifiStatus = 1;
					    	AppConfig.wifiCon = false;
							retMsg = appContext.getResources().getString(R.string.wifi_wait);
							return -1;
						} else {
							// Turning wifi on does not wait for it, so this call still returns -1
							// with the wait message.
							wm.setWifiEnabled(true);
							AppConfig.wifiStatus = 1;
					    	AppConfig.wifiCon = false;
							retMsg = appContext.getResources().getString(R.string.wifi_wait);
							return -1;
						}		    	
					} else {
						retMsg = appContext.getResources().getString(R.string.wifi_error_nohost);
						return -1;
					}
				} else {
					retMsg = appContext.getResources().getString(R.string.wifi_error_nohost);
					return -1;
				}	
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}		
		
	}

	/**
	 * Each call starts a new task bound to this fragment and the given callback fragment.
	 */
	public void doAction(boolean disconnectFirst, Fragment callbackFragment) {
		new ActionAsyncTask(this, disconnectFirst, callbackFragment).execute();
	}

}
