package com.zalnerio.xscanpet;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.shamanland.fab.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

public class ItemFormFragment extends MenuOptionFragment implements  
 	OnDialogDoneListener,
 	AsyncSaveFileFragmentBase.SaveExcelFileCallbacks 
{

   View root;
   private EditExcelItemAsyncSave editItemSaveFragment;
   private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
   private LinearLayout progressBar;
   FloatingActionButton editItemSaveButton;
   FloatingActionButton editItemCancelButton; 
   Button newItemSaveFile;
   Button newItemSaveTemplate;
   TableLayout newItemButtonsContainer;
   ScrollView formContainer;
   private String fileName;
   int posicion;
   private int mode;
   private int editMode;
   public BeepManagerNotFoundBarcode itemNotFoundBeeper;
   private Set<String> numericVarsSet;
   private ArrayList <ColumnVO> numericColumns;
   private ArrayList <ColumnVO> formulaColumns;
   private boolean hayFormulas;
   
   private void saveRow(ColumnVO col, int i) {
     String value="";
     if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
        // Every field view uses the column's position as its view id, so index i serves both as
        // the view id and as the position in the row data.
        Spinner spinner=(Spinner) root.findViewById(i);
        try {
           // The selected view can be null when the spinner has no items, so the error is
           // swallowed and the value stays an empty string.
           value=((TextView) spinner.getSelectedView()).getText().toString();
        } catch (Exception e) { }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))
             || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_longitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_latitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
        // Date, hour, position and list-from-sheet columns show their value as the text of a
        // button, so the button label is the stored value.
        value=((Button) root.findViewById(i)).getText().toString();
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
        value=((CheckBox) root.findViewById(i)).isChecked() ? getResources().getString(R.string.checkbox_true)
                : getResources().getString(R.string.checkbox_false);
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
        RatingBar bar=(RatingBar) root.findViewById(i);
        // The rating is truncated to a whole number, so 3.5 stars is saved as "3".
        value=""+(int) bar.getRating();
     } else {
        value=((EditText) root.findViewById(i)).getText().toString();
     }
     // The row value is inserted at index i rather than replacing it, so AppConfig.rowData must be
     // emptied before a save pass and columns visited in ascending order; otherwise later values
     // shift and indexes no longer match column positions.
     AppConfig.rowData.add(i, value);
   }

   private void restoreForm() {
     TableLayout tlData=(TableLayout) root.findViewById(R.id.dataTable);
     for (int i=0;i<AppConfig.excelCols.size();i++) {
        restoreRow(AppConfig.excelCols.get(i), i);
     }
   }

   private void restoreRow(ColumnVO col, int i) {
     // With no row data loaded there is nothing to restore, so the form keeps its defaults.
     if (AppConfig.rowData==null) {
        return;
     }
     if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
        Spinner spinner=(Spinner) root.findViewById(i);
        // A null or blank stored value leaves the spinner on its current selection.
        if (AppConfig.rowData.get(i)!=null && !AppConfig.rowData.get(i).trim().equals("")) {
           try {
              // getPosition returns -1 for a value not in the adapter; setSelection may then fail,
              // and the catch falls back to the first item.
              spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(AppConfig.rowData.get(i)));
           } catch (Exception e) {
              spinner.setSelection(0);
           }
        }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))
             || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_longitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_latitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
        ((Button) root.findViewById(i)).setText(AppConfig.rowData.get(i));
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
        CheckBox box=(CheckBox) root.findViewById(i);
        // The comparison ignores case, so "TRUE" and "true" both check the box when the string
        // resource is "true"; null unchecks it.
        if (AppConfig.rowData.get(i)!=null && AppConfig.rowData.get(i).toUpperCase()
                .equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
           box.setChecked(true);
        } else {
           box.setChecked(false);
        }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
        RatingBar bar=(RatingBar) root.findViewById(i);
        int rating=0;
        try {
           // A missing or non-numeric rating leaves it at 0 stars.
           rating=Integer.parseInt(AppConfig.rowData.get(i));
        } catch (Exception e) { }
        bar.setRating(rating);
     } else {
        ((EditText) root.findViewById(i)).setText(AppConfig.rowData.get(i));
        // the image view of a column has the column id plus 400
        if (col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
           // The last flag separates drawings from photos; both load into the image view with id
           // i+400.
           loadImage((ImageView) root.findViewById(i+400), AppConfig.rowData.get(i), false, false);
        }
        if (col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
           loadImage((ImageView) root.findViewById(i+400), AppConfig.rowData.get(i), false, true);
        }
     }
   }

   @Override 
   public void onResume() {
    super.onResume();
    if (editMode==0) {
		 if (mode==0) {
        	 ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title_notfound));
	 	 } else {  
	         ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title));
	     }
    	 getActivity().getActionBar().setIcon(R.drawable.ic_plus_circle);
    	 onResumeForAdd();
    } else {
       ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.item_title));
       getActivity().getActionBar().setIcon(R.drawable.ic_border_color);
       onResumeForEdit();
    }
    // Additive mode overrides the "not found" title chosen above whenever mode is 0.
    if (AppConfig.getAdditiveMode(getActivity()) && mode==0) {
    	 ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title));
    	 getActivity().getActionBar().setIcon(R.drawable.ic_plus_circle);
    }
    if (mode==0) {
       ((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(2, true);
    } else {
       ((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4, true);
    }
    try {
      // The beeper may be unset when the fragment resumes; any failure is ignored so resuming
      // still completes.
      itemNotFoundBeeper.updatePrefs();
    } catch (Exception e) { }
   }
   
   private void onResumeForAdd() {
	   	   
		// Outside mode 1, when neither edit-after-scan nor edit-only-if-new is set, the item is
		// saved at once without showing the form.
		if ( mode!=1 && (!AppConfig.getEditOnlyIfNew(getActivity()) && !AppConfig.getEditarTrasScan(getActivity()) ) ) {
   	   
		   // Skipping while the save fragment is running keeps a second resume from starting a
		   // duplicate save.
		   if (!newItemSaveFileFragment.getIsRunning()) {
	      
			   if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
		      
				   ArrayList<String> vData = getForm(false);
				   // The UI is locked before the save starts so the form cannot be changed while
				   // vData is being written.
				   lockUI();
				   newItemSaveFileFragment.saveToFile(getActivity().getApplicationContext(), fileName, vData, AppConfig.excelCols, posicion, mode, true);
			   
			   } else {
		           toastError(R.string.error_SDnotpresent);
				   // Without writable external storage nothing can be saved, so the fragment
				   // closes after the error.
				   finishThis();
		       }
		   }
	   } 
   }

   private void onResumeForEdit() {
	   // Outside mode 1, the edit form saves at once unless edit-after-scan is set without
	   // edit-only-if-new.
	   if ( mode!=1 && (!AppConfig.getEditarTrasScan(getActivity()) || (AppConfig.getEditarTrasScan(getActivity()) && AppConfig.getEditOnlyIfNew(getActivity())) )) {
		   if (!editItemSaveFragment.getIsRunning()) {
	     
			   if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {	   
	      
				   ArrayList<String> vData = getForm(false);
				   lockUI();
				   editItemSaveFragment.saveToFile(getActivity().getApplicationContext(), fileName, vData, AppConfig.excelCols, posicion, mode, true);
			   
			   } else {
		           toastError(R.string.error_SDnotpresent);
				   finishThis();
		       }
		   }      
	   } 
   }


   /**
    * Each step is in its own try block so a missing button cannot keep the keyboard from being
    * hidden.
    */
   private void lockUI() {
     try {
        editItemSaveButton.clearAnimation();
        editItemSaveButton.setVisibility(View.GONE);
        editItemCancelButton.setVisibility(View.GONE);
        newItemButtonsContainer.setVisibility(View.GONE);
        newItemSaveTemplate.setVisibility(View.GONE);
        newItemSaveFile.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);
     } catch (Exception e) {
        e.printStackTrace();
     }
     try { 
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
     } catch (Exception e) {
        e.printStackTrace();
     }
   }

   
   private void unlockUI() {
     try {
       editItemSaveButton.clearAnimation();
       if (editMode==0) {
    	  if (mode==1) {
	          editItemSaveButton.setVisibility(View.VISIBLE);
	          editItemCancelButton.setVisibility(View.VISIBLE);
		      newItemButtonsContainer.setVisibility(View.GONE);
	          newItemSaveTemplate.setVisibility(View.GONE);
	          newItemSaveFile.setVisibility(View.GONE);
    	  } else {
	          editItemSaveButton.setVisibility(View.GONE);
	          editItemCancelButton.setVisibility(View.GONE);
		      newItemButtonsContainer.setVisibility(View.VISIBLE);
	          newItemSaveFile.setVisibility(View.VISIBLE);
	          // Only the save-file button is shown in this branch; the template button stays
	          // hidden.
	          setMaxHeight(newItemSaveFile, newItemSaveTemplate);
    	  }
       } else {
          editItemSaveButton.setVisibility(View.VISIBLE);
          editItemCancelButton.setVisibility(View.VISIBLE);
	      newItemButtonsContainer.setVisibility(View.GONE);
          newItemSaveTemplate.setVisibility(View.GONE);
          newItemSaveFile.setVisibility(View.GONE);
       }
       progressBar.setVisibility(View.GONE);
       formContainer.setVisibility(View.VISIBLE);
     } catch (Exception e) {
        e.printStackTrace();
     }
   }
   
     
 	/**
 	 * If the ad cannot be shown or any step fails, this falls back to finishThis so the screen
 	 * always closes.
 	 */
 	private final void finishThisWithIntersticial(final Context context) {
		InterstitialAd mInterstitialAd=null;
		try { 
		   mInterstitialAd= ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd;
		} catch (Exception e) { 
			try { e.printStackTrace(); } catch (Exception e2) {
				e2.printStackTrace();
				finishThis();
				return;
			}
		}
	 try {
		if (Ads.canShowInsterticial(mInterstitialAd, context))  {
		       mInterstitialAd.setAdListener(new AdListener() {
		            @Override
		            public void onAdClosed() {
		                try { 
		                    super.onAdClosed();
		                    // Request a new interstitial.
		                    ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd = Ads.requestNewInterstitial(
		                    		 ((NavigationDrawerBaseActivity)getActivity()).getBaseContext(),  
		                             ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd
		                         );
		               } catch (Exception e) {
		   	        	   // When a new ad cannot be requested here, the flag records it so a
		   	        	   // request can be made later.
		   	        	   AppConfig.pendingRequestNewInterstitial=true;
		            	   e.printStackTrace();
		               }
		            }
		        });
		        try { 
		           Ads.intersticialWasShown( ((NavigationDrawerBaseActivity)getActivity()).mDrawerLayout.getContext() );
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        // Closing the last fragment finishes the activity before the ad is shown;
		        // otherwise the fragment is popped and the ad shown over the previous screen.
		        if ( getActivity().getFragmentManager().getBackStackEntryCount() == 0 ) {
		           getActivity().finish();
		        } else {
		           getActivity().getFragmentManager().popBackStack();
		           mInterstitialAd.show();
		        } 
		} else {
			finishThis();
		}
	   } catch (Exception e) {
		     e.printStackTrace();
		     finishThis();
		   }
	 }


	private final void finishThis() {
     try {
       // With an empty back stack this is the only screen, so the activity itself is finished.
       if ( getActivity().getFragmentManager().getBackStackEntryCount() == 0 ) {
          getActivity().finish();
       } else {
          getActivity().getFragmentManager().popBackStack();
       }
     } catch (Exception e) {
    	 
     }
   }
   
   
	private static void photoPreview(ItemFormFragment viewer, String photoFile ) { 	
		  Intent intent = new Intent();
		  intent.setAction(android.content.Intent.ACTION_VIEW);
		  
		  // Photos are looked up in a folder named after the current data file, for example
		  // "scanpet/PHOTOS_data.xls" for "data.xls".
		  String basePath="scanpet/"+"PHOTOS_"+viewer.fileName;
		  
		  // Lookup order is full photo, then its "thumb_" copy, then, if enabled, the full photo
		  // and the thumb in the template's folder.
		  if (!ExternalStoragePublicData.fileExists(basePath, photoFile)) {
			  String thumbPhotoFile = null;
			  if (ExternalStoragePublicData.fileExists(basePath, "thumb_"+photoFile)) {
				  thumbPhotoFile="thumb_"+photoFile;
			  } else {
				  // A null basePath means nothing was found in the data file's folder; photoFile
				  // then becomes null unless the template folder supplies it.
				  basePath=null;
			  }
			  
			  if (thumbPhotoFile==null && AppConfig.getSearchPhotoInTemplate(viewer.getActivity().getApplicationContext())) {
				  
				  String templatePath="scanpet/"+"PHOTOS_"+AppConfig.getFichPlantilla(viewer.getActivity().getApplicationContext());
				  
				  if (ExternalStoragePublicData.fileExists(templatePath, photoFile)) {
					  basePath=templatePath;
				  } else if (ExternalStoragePublicData.fileExists(templatePath, "thumb_"+photoFile)) {
					  photoFile="thumb_"+photoFile;
					  basePath=templatePath;
				  } else {
					  photoFile=thumbPhotoFile;
				  }
			  } else {
				  photoFile=thumbPhotoFile;
			  }
		  }
		  
		  try {
			if (photoFile!=null) {
				  
				  File file = new File(ExternalStoragePublicData.getFileName(basePath, photoFile));
				  if (Build.VERSION.SDK_INT < 24) {
					
				     Uri uri = Uri.fromFile(file);
					 intent.setDataAndType( Uri.parse("file://"+uri.getPath()), "image/*");
				  
				  } else {
					  
					 Uri expectedUri = FileProvider.getUriForFile (
					    viewer.getActivity().getApplicationContext(),
		                viewer.getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider",
		                file
		             );
					 intent.setDataAndType(expectedUri, "image/*");
					 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					  
				  }
				  // Intent.ACTION_VIEW intentinta detectar las aplicaciones para visualizar el archivo y muestra un dialogo para elegir una si hya mas de una
				  viewer.startActivity(intent);
			} else {
				viewer.toastErrorShort(R.string.error_loading_photo);
			}
			  
		  } catch(Exception e) {
			 e.printStackTrace();
		  }
		}
		
   
   
 
   private void createForm() {  
	    numericColumns= new ArrayList<ColumnVO>();
	    formulaColumns = new ArrayList<ColumnVO>();
	    numericVarsSet = new HashSet<String>();
	    
	   int i=0; 
	   
	   ListIterator<ColumnVO> it=AppConfig.excelCols.listIterator(); 
	   
	   while (it.hasNext()) { 
		   
		   ColumnVO  col = (ColumnVO) it.next();
		       // The column's order is reset to its position in the list so it matches the view
		       // ids used by the row methods.
		       col.setOrder_column(i);
		       
		       if (AppConfig.isNumericDataType(getActivity().getApplicationContext(), col.getData_type()) ) { 
		    	   numericColumns.add(col);
		    	   // Numeric columns have their sheet column names collected so formulas can refer
		    	   // to them as variables.
		    	   numericVarsSet.add(col.getExcel_col());
		       } else if (col.getData_type().equals( getResources().getString(R.string.db_type_formula) ) ) {
		    	   formulaColumns.add(col);
		       }
		       i++; 
	   }
	   
	
       if (formulaColumns.size()>0) hayFormulas=true; else hayFormulas=false;
       
       try {
          TableLayout tlData=(TableLayout)  root.findViewById(R.id.dataTable);
    
          if (editMode==0 ) {
    	      for (int b =0;b<AppConfig.excelCols.size();b++)  {
    	          createRowForAdd(AppConfig.excelCols.get(b), b, tlData);
        	  }     
           } else {
	          for (int c =0;c<AppConfig.excelCols.size();c++) {
		         createRowForEdit(AppConfig.excelCols.get(c), c, tlData);
    	      }    
	      }
	      // Formulas are worked out only after all rows exist, since they read values from the
	      // other fields.
	      if (hayFormulas) {
		      calculateFormulas();
	      }
	
        } catch (Exception e) {
	          e.printStackTrace(); 
	          // Any failure while building the form closes the screen instead of showing a partial
	          // form.
	          finishThis();
	    }
  }

   

    
}
