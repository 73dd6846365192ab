/*
 * Offers the user ways to unlock the full app: an in-app purchase through the Play Billing
 * library, the store listing page, an email request carrying the device ID, or a typed unlock
 * code. onCreate wires the buttons and starts the billing connection, whose callbacks set
 * billingClientInitialized and cache the product's SkuDetails; the buy button takes the in-app
 * route only once that flag is set. The in-app route first shows a warning dialog, and only an
 * "OK" reply in onDialogDone launches the billing flow, whose outcome arrives in
 * onPurchasesUpdated and then handlePurchase, which consumes the item and records the app as
 * purchased. Purchase paths end in exitActivityAfterPurchase with result 1, while the store and
 * email routes finish with result 0.
 */
package com.zalnerio.tools.market;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalnerio.tools.dialogs.CustomDialogPurchaseWarning;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/*
 * Menú de compra: compra in-app, Google Play, solicitud por email o desbloqueo con código.
*/
public class MarketBuyMenuActivity extends WizardBaseActivity implements OnDialogDoneListener, PurchasesUpdatedListener  {

	/**
	 * Fragment tag of the purchase warning dialog; onDialogDone compares against it to know a
	 * reply belongs to that dialog.
	 */
	private final String DIALOG_PURCHASE = "DIALOG_PURCHASE";


	/**
	 * Built in onCreate only when InAppConfig.inapppurchaseActive is set; it stays null otherwise
	 * or when setup throws, which is why each use checks it for null.
	 */
	private BillingClient billingClient;
    /**
     * True only between a successful onBillingSetupFinished and a later disconnect or failure;
     * together with the null check it gates every in-app path.
     */
    private boolean billingClientInitialized;

    /**
     * Filled asynchronously by the SKU details query once the connection is up; it stays null
     * until a reply with a matching SKU arrives, and launchPurchaseInApp passes it to the flow
     * params as it is.
     */
    private SkuDetails itemSkuDetails;




    @Override
    protected int getActionBarDrawable() {  return(R.drawable.icon2); }

    @Override
    protected int getActionBarTitle() {    return(R.string.market_first_title); }

	     
	        
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.market_buymenu_activity);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));


        final Button buttonPlay =(Button) findViewById(R.id.market_buymenu_android);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The route is decided at click time, so a click before billing setup has
                // finished, or after it failed, opens the store page instead.
                if (InAppConfig.inapppurchaseActive && billingClientInitialized && billingClient!=null) {
                    purchaseInApp();
                } else {
                    purchaseInGooglePlay();
                }
            }
        });

        
        
		final Button buttonEmail =(Button) findViewById(R.id.market_buymenu_email);
		buttonEmail.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				try {
					  // Both templates are String.format patterns: the subject receives the app
					  // name and the body receives the device ID from AdsLicences.
					  final String[] recipients = new String[] { getResources().getString(R.string.zalnerio_email)};
					  final String subject1    = getResources().getString(R.string.market_buymenu_email_subject);
					  final String content1    = getResources().getString(R.string.market_buymenu_email_contents);
					  
					  String subject = String.format(subject1, getResources().getString(R.string.app_name));
					  String content = String.format(content1, AdsLicences.getUniqueDeviceID(getBaseContext()));
					  
					  IntentsTools.sendEmail(v.getContext(), recipients, subject, content, null, "Email","text/plain");
					  
					  
					  // The calling screen only reacts to result 1, so result 0 leaves it open
					  // after this menu closes.
					  setResult(0);
					  finish();
				}catch (Exception e) {
					Toast.makeText(getBaseContext(), R.string.market_noemail_installed, Toast.LENGTH_LONG ).show();
					finish();
				}          	
		  	}
			});

		
		 
		
		final Button buttonBack =(Button) this.findViewById(R.id.market_buymenu_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {  
			  finish();
		  	}
		  });
		// Long-pressing back is a second entry to the unlock-code dialog, next to the options menu
		// item.
		buttonBack.setOnLongClickListener(new View.OnLongClickListener() {
				 @Override
				public boolean onLongClick(View view) {
					 unlocker();
					 return true;
				} 
		  });
		
		
		
		
		
		
		
		
		
		
		//Fuerza a mostrar el botón de opciones en la barra de acciones aunque haya tecla de menú física
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection on a private framework field; if it is missing or not writable the
			// exception is swallowed and the menu key setting stays as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch(Exception ex)
		{
		}
		
		
		
		
		
		//---In App Purchase initialization---------------------------------------------------------
		   // Create a reference to the BillingClient.
        try {
            // Reset before setup so that a disabled or failed setup leaves the buy button on the
            // store route.
            billingClient = null;
            billingClientInitialized = false;
            if (InAppConfig.inapppurchaseActive) {
                // The billing library requires pending purchases to be enabled before build; this
                // activity is the listener for purchase updates.
                billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

                // Asynchronous: onCreate returns before either callback runs, so the flag and the
                // SKU details are filled in later.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            // The billing client is ready. You can query purchases here.
                            if (InAppConfig.debug) Toast.makeText(MarketBuyMenuActivity.this, "in-app billing connection OK ", Toast.LENGTH_SHORT).show();
                            billingClientInitialized = true;

                            // Asks for a single in-app SKU; the loop keeps only the entry whose
                            // SKU equals it, so an empty, null or unrelated list leaves
                            // itemSkuDetails null.
                            List<String> skuList = new ArrayList<>();
                            skuList.add(InAppConfig.getSKU_XSCANPET());
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                            billingClient.querySkuDetailsAsync(params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                                         List<SkuDetails> skuDetailsList) {
                                            // Process the result.
                                            if (skuDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                    if (InAppConfig.getSKU_XSCANPET().equals(skuDetails.getSku())) {
                                                        itemSkuDetails = skuDetails;
                                                    }
                                                }
                                            }
                                        }
                                    });
                        } else {
                            if (InAppConfig.debug)
                                Toast.makeText(MarketBuyMenuActivity.this, "in-app billing connection FAILED! ", Toast.LENGTH_LONG).show();
                            // A failed setup keeps the flag false, so later buy clicks go to the
                            // store page.
                            billingClientInitialized = false;
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        if (InAppConfig.debug) Toast.makeText(MarketBuyMenuActivity.this, "Warning! in-app billing disconnected ", Toast.LENGTH_SHORT).show();
                        // The flag is cleared with no reconnect attempt here, so from now on buy
                        // clicks use the store route.
                        billingClientInitialized = false;
                    }
                });
            }
        } catch (Exception e) {
            billingClient = null;
            billingClientInitialized = false;
            e.printStackTrace();
        }



	 
    }
    
    
    // Called when requested purchase is finished
	@Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Result of launchBillingFlow. OK with a list handles each purchase; ITEM_ALREADY_OWNED
		// records ownership and exits; every other code closes the activity, and any code but a
		// user cancel first opens the store listing.
		try {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				for (Purchase purchase : purchases) {
					if (InAppConfig.debug)
						Toast.makeText(MarketBuyMenuActivity.this, "purchaseFinishedListener - OK", Toast.LENGTH_LONG).show();
					handlePurchase(purchase);
				}
			} else if  (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				if (InAppConfig.debug)
					Toast.makeText(MarketBuyMenuActivity.this, "ITEM_ALREADY_OWNED - Se puede consumir ", Toast.LENGTH_LONG).show();
				handlePurchase(null);
				// Stores the purchased flag and shows the already-owned toast;
				// registerInAppStatus(true) itself also calls exitActivityAfterPurchase.
				registerInAppStatus(true);
				exitActivityAfterPurchase();
			} else {
				if (InAppConfig.debug)
					Toast.makeText(MarketBuyMenuActivity.this, "purchaseFinishedListener= ERROR", Toast.LENGTH_SHORT).show();
				// A user cancel just closes the menu; other errors send the user to the store
				// listing as a fallback.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
					purchaseInGooglePlay(); //Si hay error y cancela compra en la app, no lo llevo a gogle market lo dejo.
				}
				exitActivityAfterPurchase();
			}
		}  catch (Exception e) {
			// Any exception while handling the result falls back to the store listing.
			e.printStackTrace();
			purchaseInGooglePlay();
		}
	}

	/**
	 * Acts only when the purchase's first SKU equals the product SKU, otherwise does nothing. It
	 * queues a consume so the same SKU can be bought again, and registerPurchase runs right after
	 * consumeAsync is queued and again from the consume callback when it returns OK. Any
	 * exception, including from a null argument, leads to the store page.
	 */
	private void handlePurchase(Purchase p) {
		try {
			if (p.getSkus().get(0).equals(InAppConfig.getSKU_XSCANPET())) {
				//En realidad có hay dos casos: con purchase=null o purchase normal
				if (InAppConfig.debug)
					Toast.makeText(MarketBuyMenuActivity.this, "purchaseFinishedListener= consumido OK", Toast.LENGTH_SHORT).show();
				// Grant entitlement to the user.

				// Consume the purchase so it can be purchased again
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .build();

				ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            registerPurchase(null);
                        }
                    }
                };

                // consumeAsync returns at once; the listener runs later with the outcome.
                billingClient.consumeAsync(consumeParams, listener);
				registerPurchase(p);
			} 
		}  catch (Exception e) {
			if (InAppConfig.debug)
				Toast.makeText(MarketBuyMenuActivity.this, "purchaseFinishedListener= error consumiendo", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			purchaseInGooglePlay();
		}
	}
	

         
	/**
	 * Stores the purchased flag with the given value; only true shows the already-owned toast and
	 * closes the activity with result 1. If the styled toast throws, a plain toast with the same
	 * text is shown.
	 */
	@SuppressWarnings({"unused", "EmptyCatchBlock"})
	public void registerInAppStatus(boolean bGotAlreadyPurchase) {

		try {
			InAppConfig.setFullPurchasedApp(getApplicationContext(), bGotAlreadyPurchase);
			if (bGotAlreadyPurchase) {
				try {
					ToastTools.showOkToast(this, R.string.inapp_already_own);
				} catch (Exception e) {
					Toast.makeText(MarketBuyMenuActivity.this, getResources().getString(R.string.inapp_already_own), Toast.LENGTH_LONG).show();
				}
				exitActivityAfterPurchase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The argument is not read. Shows the success toast (styled, or plain if that throws), then a
	 * plain toast of the same text, sets the purchased flag and finishes with result 1.
	 */
	@SuppressWarnings({"unused", "EmptyCatchBlock"})
	public void registerPurchase(Purchase u) {
		try {
			ToastOk(R.string.inapp_purchase_ok);
		}
		catch (Exception e) {
			Toast.makeText(MarketBuyMenuActivity.this, getResources().getString(R.string.inapp_purchase_ok), Toast.LENGTH_LONG).show();
		}

		Toast.makeText(MarketBuyMenuActivity.this, getResources().getString(R.string.inapp_purchase_ok), Toast.LENGTH_LONG).show();
		InAppConfig.setFullPurchasedApp(this.getApplicationContext(), true);

		if (InAppConfig.debug)
			Toast.makeText(MarketBuyMenuActivity.this, "Consumido OK", Toast.LENGTH_LONG).show();

		exitActivityAfterPurchase();
	}
    
         

	/**
	 * Shows the warning dialog rather than starting the flow; the flow starts only from
	 * onDialogDone. Without a ready client, or on any exception, it goes to the store instead.
	 */
	public void purchaseInApp() {
        try {

            if(billingClient!=null && billingClientInitialized){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                CustomDialogPurchaseWarning.newInstance(0, getResources().getString(R.string.inapp_purchase_warning_dialog_title), R.layout.market_warning_purchase)
                        .show(ft, DIALOG_PURCHASE);
            } else {
                purchaseInGooglePlay();
            }
        } catch (Exception bex){
            purchaseInGooglePlay();
            bex.printStackTrace();
        }
	}
    
    
    /**
     * Uses the cached itemSkuDetails; a non-OK launch result or any exception routes to the store
     * listing, and a ready launch reports its outcome to onPurchasesUpdated.
     */
    public void launchPurchaseInApp () {
        try {
            if( billingClient!=null && billingClientInitialized) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(itemSkuDetails)
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    purchaseInGooglePlay();
                }
            } else {
                purchaseInGooglePlay(); //Si no incializó billingService o su elemento de compra, lo voy a Google Market
            }
        } catch (Exception bex){
            purchaseInGooglePlay();
            bex.printStackTrace();
        }
    }
    
         
    
	
    /**
     * Result 1 is what MarketEndOfLiveActivity.onActivityResult treats as unlocked, making it
     * finish too.
     */
    private void exitActivityAfterPurchase() {
        setResult(1);
        finish();
    }
    
         
         
         
         
         
         

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		  // Replies with other tags are ignored; only a non-cancelled reply whose message equals
		  // the string "OK" starts the purchase.
		  if(tag.equals(DIALOG_PURCHASE)) {
				if(!cancelled && message!=null) {
					 if( message.equals("OK")) {
						 launchPurchaseInApp ();
					 } 
				}
		  } 		
	}

	  
	@Override
	public void onDestroy() {
			   
	  super.onDestroy();
	}

		
	/**
	 * Tries the market: URI first, which needs a store app to handle it, and falls back to the web
	 * listing when no activity is found. Either way it finishes with result 0; if the fallback
	 * also throws, a toast appears and the activity stays open.
	 */
	public void purchaseInGooglePlay() {
		try {
			try                       { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalnerio.xscanpet"))); }
			catch (ActivityNotFoundException anfe) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalnerio.xscanpet"))); }
			setResult(0);
			finish();
	    }catch (Exception e) {
			Toast.makeText(this ,R.string.market_nomarket_installed , Toast.LENGTH_LONG ).show();
	    }
	}
	 
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.market_unlock_menu, menu);

        if (InAppConfig.debug) {
            // Item id 2121 is matched in onOptionsItemSelected; it is added only when
            // InAppConfig.debug is set.
            menu.add(Menu.NONE, 2121, Menu.NONE, "Consume App Purchase(Debug)");  // groupId, itemId, order, title);
        }
		return true;
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

        // Debug reset: consumes owned items, clears the purchased flag and exits with result 1;
        // the debug check is repeated so the id does nothing otherwise.
        case 2121:
            if (InAppConfig.debug) {
                InAppConfig.consumeAllItems(billingClient);
                InAppConfig.setFullPurchasedApp(getApplicationContext(), false);
                exitActivityAfterPurchase();
            }
            return true;

		case R.id.market_unlock:
			unlocker();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	

	/**
	 * Shows a free-text input dialog with only a positive button. On OK the typed code is checked
	 * with AdsLicences.isUnlockIDOK; a match sets the full-app flag in AdsConfig and finishes with
	 * result 1, while a mismatch shows an error toast and keeps the activity open.
	 */
	private void unlocker() {
		String message = getResources().getString(R.string.market_buy_unlock_text);
		String title = getResources().getString(R.string.market_buymenu_unlock);
		String ok=getResources().getString(R.string.market_buy_unlock_ok);
		
		final EditText input = new EditText(this);
	
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setView(input)
		.setPositiveButton(ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String text = input.getText().toString();

			if (AdsLicences.isUnlockIDOK(getBaseContext(), text)) {
				AdsConfig.setFullApp(getBaseContext(), true);
				ToastOk(R.string.market_buy_dialog_appfull);
				setResult(1);
				finish();
				
			} else {
				ToastError(R.string.market_buy_dialog_no_appfull);
			}
		}
		}).show();
	}
	  
	 
	@Override
	public void onBackPressed()                            { super.onBackPressed();}

    
    
    
    
		
		
	// Toasts
	private void ToastError(int id) 					{
		ToastTools.showErrorToastShort(this, getResources().getString(id));
	}

	/**
	 * Long styled toast with the accept icon, used for success messages from string resources.
	 */
	private void ToastOk(int id) 						{
        ToastTools.showStyledToast(this, id, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 0, true);
	}

	private void ToastError(String msn) 				{
		ToastTools.showErrorToastShort(this, msn);
	}

	private void ToastOk(String msn) 					{
		ToastTools.showStyledToast(this, msn, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 0, true);
	}
	
	/**
	 * Appends extra to the resolved resource string before showing the short error toast.
	 */
	@SuppressWarnings("unused")
	private void ToastError(int id, String extra) 		{
		ToastTools.showErrorToastShort(this, getResources().getString(id)+extra);
	}



}
