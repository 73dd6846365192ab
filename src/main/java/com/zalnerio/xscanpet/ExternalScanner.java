/*
 * Runs a barcode scan on behalf of another app that starts this activity for a result, then routes
 * the scan by the integer "action" extra. onCreate shows a waiting layout and at once launches an
 * external scanner. The scan comes back through onActivityResult and goes to processScan. Modes 4
 * and 5 start a new scan, and mode 6 stores the barcode in AppConfig.barcode and returns
 * RESULT_FIRST_USER. The other modes search the spreadsheet and open a follow-up screen. The
 * scanner and the follow-up screen both use request code 0, so one handler gets both results: 10
 * starts a new scan and 11 finishes.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

/**
 * This class allows one to be called from an external Android application to perform a scan
 * and get results from it.
 *
 * <p>This class must be called as follows:</p>
 *<pre>{@code
 * Intent scanner = new Intent();
 * scanner.setClassName("com.zalnerio.xscanpet","com.zalnerio.xscanpet.ExternalScanner");
 * startActivityForResult(scanner, 0);
 * }</pre>
 * 
 */
public class ExternalScanner extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.workingwait_activity);
		scanSomething();
	}

	@Override 
	public void onStart() {
		super.onStart(); 
		}
	
	@Override
	public void onStop() {
		super.onStop();
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    public void scanSomething(){	
		
        // The implicit action of ZXing-compatible scanner apps. If no installed app handles it,
        // startActivityForResult throws, and the catch finishes with the not-found toast (duration
        // 1 is Toast.LENGTH_LONG).
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    	try {
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			finish();

			Toast.makeText(this, getResources().getString( R.string.notfound_text), 1).show();

	    	Toast.makeText(this, getResources().getString( R.string.notfound_text), 1).show();
	    	
		} 
        
   }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 covers both the scanner and the activity started at the end of
        // processScan, so codes 10 and 11 may come from either.
        if (requestCode == 0) {
          if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK the returned intent carries the scanner's text and format extras.
            String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            // Handle successful scan
            
            processScan(contents,format);
          } else if(resultCode == Activity.RESULT_CANCELED) {
              // Handle cancel
  			finish();  
          }else if(resultCode == 11){
  			finish();  
          }else if(resultCode == 10){//Try Again
        	  scanSomething();  
          }
        }
        // Result code 11 finishes for any request code.
        if(resultCode == 11){
			finish();  
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    
    
    private void processScan(String contents, String format) {
 
        // A missing extra defaults to 1, the plain scan mode.
        int accion =getIntent().getIntExtra( "action", 1 ) ;
        //action = 1 -- Scan Mode
        //action = 2 -- Edit Mode
        //action = 3 -- Test Mode
		//action = 4 -- Wedge Mode
		//action = 5 -- InputStick Mode
		//action = 6 -- Clipboard Mode
    	

        if (accion==5){//InputStick Mode

    		// Mode 5 counts the scan and starts the next one without returning to the caller.
    		Ads.incTicks(this);
            
    		CaptureActivity.getPosInArray(this, AppConfig.getWifiSend(this) , R.array.wifi_send_options);

			scanSomething();
    		return;        	
        }

        else if (accion==4){//Wedge Mode
    		Ads.incTicks(this);
            
    		// Position of the configured option in R.array.wifi_send_options: 1 adds ENTER, 2 adds
    		// TAB, 3 adds a space, and any other position sends only the text.
    		int wifi_send_mode = CaptureActivity.getPosInArray(this, AppConfig.getWifiSend(this) , R.array.wifi_send_options);
    		
    		try{
    			if (contents==null){
    				// A null scan still sends an empty string, so the terminator in the switch
    				// below is still sent.
    				VNCManager.sendString("");
    			}
    			else{
    				VNCManager.sendString(AppConfig.BarcodePostProcessing(this, contents, ""));
    			}
    			switch(wifi_send_mode){
    			case 1 :
        			VNCManager.sendCharENTER();
        			break;
    			case 2 :
        			VNCManager.sendCharTAB();
        			break;
    			case 3 :
        			VNCManager.sendString(" ");
        			break;
    			}//switch(wifi_send_mode)
    		} catch (Exception e) {
    			// Any send failure shows the error, and a new scan still starts below.
    			AppConfig.toastError(this, R.string.error_no_wifi_trans);
    			
    		}
			scanSomething();
    		
    		return;		
        }
        else if (accion==6){//ClipBoard Mode

            // Mode 6 returns the processed barcode through the static AppConfig.barcode, and the
            // caller sees RESULT_FIRST_USER.
            AppConfig.barcode="";

            if (contents==null){
            	AppConfig.barcode="";
    		}
    		else{
    			AppConfig.barcode=AppConfig.BarcodePostProcessing(this, contents, "");
    		}
            
            this.setResult( Activity.RESULT_FIRST_USER );
            finish();
    		return;		
        }

    	
    	
       	Intent  intent ;
   		
   		
   		// Mode 3 shows the value read without opening the spreadsheet.
   		if (accion == 3){ //TEST MODE - Show last value read
   			
   			intent  = new Intent(getBaseContext(), TestReadActivity.class);
   			
   		}
   		else{//EDIT (2) or SCAN MODE (1)
   		
        	int excel_pos=-1;
        	int nextRow = -1;

        	ExcelHelper eh;
        	
        	String txt_scan = "";

           	try{

        	
            // In additive mode the template file is searched, otherwise the current file. Both are
            // taken from the "scanpet" folder in public external storage.
            if (!AppConfig.getAdditiveMode(this)){ //open excel file
            	eh = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", 

            														AppConfig.getFichActual(this) 
            														)
    											);
    		    	
    		}else{//open template
    			eh = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", 

    														AppConfig.getFichPlantilla(this) 
    														)
    											);
    		}
            
            // col names the spreadsheet column that holds barcodes. Without it no search can run,
            // so the method returns without starting another activity.
            String col=CaptureActivity.getColBarCode(this);
            // the column list is not loaded yet in a new process: load it and look again
            if (col==null){
            	AppConfig.createExcelCols(this);
            	col=CaptureActivity.getColBarCode(this);
            }
            
            if (col==null){
            	AppConfig.toastError(this, R.string.error_nobarcode_defined);//ERROR: Barcode colum doesn't exit
	    		return;
            }
        	
        	//If nothing is received . It can be if the Scan is cancelled
        	if (contents==null){
        		
        	}
        	else{
        		txt_scan =AppConfig.BarcodePostProcessing(this, contents, "");
        	}
           
            
            int max=-1;
            int start=-1;
            
            // The search in column col for txt_scan runs between the configured first and last
            // rows. Below, a negative result counts as not found.
            start=new Integer(AppConfig.getFilaInicio(this));
           
            max=new Integer(AppConfig.getFilaFin(this));

            
           
            /**************************/
            //Search Code     
            nextRow=eh.findCellUntilEmpty(txt_scan,col,new Integer(start),new Integer(max));
                
           	}catch(Exception e){
            	e.printStackTrace();
            	AppConfig.toastError(this, R.string.error_openexcelfailed);
            	
            	return;
            }
            
            // Not found opens menu entry 1003 with a beep. Found opens entry 1004 with the row in
            // excel_pos, after the row's column values are loaded.
            if (nextRow < 0){

            	/*****************************************************/
            	//Row not found
            	
            	excel_pos=nextRow;
            	
           		intent  = new Intent(getBaseContext(), MenuOptionActivity.class);
           		intent.putExtra( "menu_position", 1003 );
            	intent.putExtra( "ITEM_FORM_BEEP", true );
            	
           	}else{
           		intent  = new Intent(getBaseContext(), MenuOptionActivity.class);

            	excel_pos=nextRow;
            	
        		intent.putExtra( "menu_position", 1004 );	
        		intent.putExtra("excel_pos", excel_pos);
           		
           		intent.putExtra( "ITEM_FORM_BEEP", false );
           		
           		try{
           			CaptureActivity.setColumnsValues(eh, nextRow, getApplicationContext() );
           		}catch(Exception e){
            		e.printStackTrace();
            		AppConfig.toastError(this, R.string.error_openexcelfailed);
            		
            		return;
            	}
        		
            }//else
            
            eh.closeExcel();
    	}
   		
        // Always the current file name, even when the template was searched.
        intent.putExtra( "excel_file", AppConfig.getFichActual(getApplicationContext()) );

        //If nothing is received . It can be if the Scan is cancelled
    	if (contents==null){
    		intent.putExtra( "barcode_format", "" );
        	intent.putExtra( "barcode_type", "");
        	intent.putExtra( "barcode_contents", "" );
    		
    	}else{

        	intent.putExtra( "barcode_format", format );
        	intent.putExtra( "barcode_type", "");
        	// A null scan gives empty extras. Otherwise the contents go through the same
        	// post-processing used for the search.
        	intent.putExtra( "barcode_contents", AppConfig.BarcodePostProcessing(this, contents, "") );
    	}
    	
    	String metadata="";
        intent.putExtra( "barcode_metadata", metadata );
        intent.putExtra( "excel_edit_mode", 0 );
        intent.putExtra( "action", accion );
        
        // Request code 0 sends this screen's result back to onActivityResult, where 10 starts a
        // new scan and 11 finishes.
        startActivityForResult(intent, 0);
    	
    }
	
	
	
}
