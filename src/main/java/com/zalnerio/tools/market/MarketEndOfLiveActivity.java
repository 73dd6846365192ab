/*
 * Records that the market menu was shown today and offers two ways forward: a one-day licence
 * earned by watching a rewarded video ad, or the purchase options in MarketBuyMenuActivity. A
 * rewarded ad starts loading in onCreate and again after each close; the watch button asks for
 * confirmation, and a confirmed dialog shows the ad only when the network is up and the ad has
 * loaded. Earning the reward grants today's licence and finishes; a buy-menu result of 1, or a
 * purchased or full-app flag found in onResume outside debug, also finishes it.
 */
package com.zalnerio.tools.market;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.R;

public class MarketEndOfLiveActivity extends WizardBaseActivity implements OnDialogDoneListener {

	/**
	 * Fragment tag; onDialogDone acts only on replies carrying it.
	 */
	private final String DIALOG_ASK_VIDEO = "ASK_VIDEO";


    // Use an activity context to get the rewarded video instance.
	private RewardedAd mRewardedVideoAd;
    
   
  	/**
  	 * Set by the load callbacks and cleared on close, on show failure or when there is no network.
  	 */
  	boolean rewardedLoaded;

    
    
    @Override
    protected int getActionBarDrawable() {  return(R.drawable.icon2); }

    @Override
    protected int getActionBarTitle() {    return(R.string.market_first_title); }

	     
	        
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.market_endoflive_activity);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
		
		// Marked on every onCreate, so a recreation such as a rotation marks it again.
		AdsLicences.setMarketMenuShownToday(getBaseContext());

	       
        Button buttonTarget =(Button) findViewById(R.id.market_first_todaylicence);
        buttonTarget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PermissionsHelper.resetIsAndroiddialogShowing();
    			askForRewardedVideoAd();
            }
        });
        
        
        buttonTarget =(Button) findViewById(R.id.market_first_buy);
        buttonTarget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
      
            	  Intent intent = new Intent(getBaseContext(), MarketBuyMenuActivity.class);
            	  // onActivityResult ignores the request code and finishes on result code 1, which
            	  // the buy menu sets after a purchase or an accepted unlock code.
            	  startActivityForResult(intent,1);
   
            }
        });

	

        
        final Button buttonBack =(Button) this.findViewById(R.id.market_buymenu_back);
  		buttonBack.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {  
  			  finish();
  		  	}
  		  });
   	
	
  		loadRewarded();
	      
        
	}
    
    
    

	  
	  
	/**
	 * Creates a new RewardedAd on each call and starts loading; loading is asynchronous, so
	 * rewardedLoaded becomes true only later in the callback.
	 */
	private void loadRewarded() {
		rewardedLoaded = false;
		mRewardedVideoAd = new RewardedAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");

			final RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
						@Override
						public void onRewardedAdLoaded() {
							rewardedLoaded = true;
						}

						@Override
						public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
							rewardedLoaded = false;
						}
					};

			mRewardedVideoAd.loadAd(new AdRequest.Builder().build(), callback);



	}
	  

	
	private void askForRewardedVideoAd() {
		FragmentTransaction  ft = getFragmentManager().beginTransaction();

		String title="";
		String text="";
		
		try {
			title = getResources().getString(R.string.ext_ads_title);
			text = getResources().getString(R.string.ext_ads_text);
		}catch(Exception e) {e.printStackTrace();}
	
		
		// Two-button confirmation; onDialogDone treats any non-cancelled reply as consent to watch
		// the ad.
		CustomDialogMessage2Buttons.newInstance(R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_action_warning, 
																	  title, text, 
																	  R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
																	  R.drawable.dialogbox_shape_circle_material_red  , R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_ASK_VIDEO);
	}
	
	
 		  
	
		@Override
		public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
			if(tag.equals(DIALOG_ASK_VIDEO)) {
				if(!cancelled) {
					showRewardedVideoAd();
				}
			} 
		}
		 
	  
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
          // Result 1 finishes this screen too; other codes, including 0 from the store or email
          // routes, leave it open.
          if(resultCode == 1) {
        	  finish();
        	  
          }
          super.onActivityResult(requestCode, resultCode, data);
     }
	
	
	

	// Si no se puede consultar la conectividad, se supone que hay red
	private boolean isNetworkAvailable() {
		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// A null active network counts as offline.
			return (networkInfo != null && networkInfo.isConnected());
		}catch(Exception e) { }
		return (true);
	}
		    
	

	private void showRewardedVideoAd() {

		// Without network an error toast is shown; with network but an ad not yet loaded, nothing
		// happens and no message appears.
		if(isNetworkAvailable()) {
				if (mRewardedVideoAd.isLoaded()) {
						final RewardedAdCallback rewardCallback = new RewardedAdCallback() {
								@Override
								public void onRewardedAdOpened() {
									// Ad opened.
								}

								@Override
								public void onRewardedAdClosed() {
									onRewardedVideoAdClosed();
								}

								@Override
								public void onUserEarnedReward(RewardItem rewardItem) {
									onRewarded(rewardItem);
									
								}

								@Override
								public void onRewardedAdFailedToShow(AdError errorCode) {
									// Show failures reuse the load-failure handler with code 0,
									// which only clears the flag.
									onRewardedVideoAdFailedToLoad(0);
								}
							};

						mRewardedVideoAd.show(this, rewardCallback);
					}
		}else {
				ToastTools.showErrorToast(this, R.string.buylicence_nointernet_des);
				rewardedLoaded = false;
		}

	}
		  
	

	/**
	 * Shows the success toast, grants today's licence and finishes; if the close callback arrives
	 * afterwards, the licence is already granted so no error toast follows.
	 */
	public void onRewarded(RewardItem reward) {
		ToastTools.showStyledToast(this, getResources().getString(R.string.buylicence_gotlicence_title), Toast.LENGTH_LONG, R.drawable.ic_action_accept, 2, true);
		AdsLicences.GrantTodayLicence(this);
		finish();
	}

	public void onRewardedVideoAdClosed() {
		rewardedLoaded = false;
		// Closing without the licence granted shows an error; the ad is then reloaded so the user
		// can try again.
		if (!AdsLicences.isTodayLicenceGranted(this)) {
			ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title);
		}
		loadRewarded();
	}

	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		rewardedLoaded=false;
    }
	
	 	  
	
	 
	@Override
	public void  onResume() {
          super.onResume();
          // Outside debug, returning to this screen with either purchase flag set closes it,
          // covering unlocks done in the buy menu.
          if(!InAppConfig.debug) { //Si no es DEBUG finalizo por si ya había comprado.
          	  if( InAppConfig.getFullPurchasedApp(this) || AdsConfig.getFullApp(this) ) {
				  PermissionsHelper.resetIsAndroiddialogShowing();
        	      finish();  
              }
          }
	}
		 
	 
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	 
	@Override
	public void onDestroy() {
	   mRewardedVideoAd = null;
	  super.onDestroy();
	}
	
 

	
  
	
	  
	@Override
	public void onBackPressed() {                              }
	
}
