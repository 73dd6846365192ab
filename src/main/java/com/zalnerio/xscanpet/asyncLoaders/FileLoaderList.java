/*
 * Lists the files in the "scanpet" folder and builds one card per file, with sorted names and ids
 * counted from 0. The template file from AppConfig gets tipo 2, the current file gets tipo 1 and
 * every other file gets tipo 0, each with its own icon. When the listing is null, the result is an
 * empty list; a caught error returns null.
 */
package com.zalnerio.xscanpet.asyncLoaders;

import android.content.Context;

import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class FileLoaderList extends AsyncLoaderListBase{

	public FileLoaderList(Context ctx) {
        super(ctx);
	}
	
	@Override
	protected List getData() {
		List mList = null;
		try {
			// Creates the folder before listing it, so a first run lists an empty folder.
			ExternalStoragePublicData.createDirectory("scanpet");
			
			ArrayList<String> filesInPath = ExternalStoragePublicData.getFilesInPath("scanpet", true);
			
			if (filesInPath!=null) {
				ArrayList<MyFileCardVO> mList2 = null;
				Collections.sort(filesInPath);
				ListIterator<String> it = filesInPath.listIterator();

				String fichPlantilla = AppConfig.getFichPlantilla(getContext());
				String fichActual = AppConfig.getFichActual(getContext());
				
				mList2 = new ArrayList<MyFileCardVO> ();
				int cont = 0;
				while(it.hasNext()) {
					String file = it.next();
					
					MyFileCardVO card = new MyFileCardVO();
					card.id = cont++;
					card.mainTitle = file;
					
					// Template is checked first, so a file that is both template and current file
					// is shown as template.
					if (file.equals(fichPlantilla)) {
						// Template file
				        card.tipo=2;
				        card.resourceIdThumb = R.drawable.ic_clipboard_text;
					} else if (file.equals(fichActual)) {
						// Current file
				        card.tipo=1;
				        card.resourceIdThumb = R.drawable.ic_file_document_dark;
					} else {
                        card.tipo=0;
	                    card.resourceIdThumb = R.drawable.ic_file_dark;
					}
					
					mList2.add(card);
				}
				
				mList = mList2;
			} else {
				mList=null;
			}
			
			if (mList==null) {
                mList = new ArrayList<MyFileCardVO> ();
			}
		} catch (OutOfMemoryError oome) {
	            oome.printStackTrace();
	            
	    } catch (Exception e) {
            e.printStackTrace();
	    }
		
		return mList;
	}
	
	@Override
	protected void registerObservers() {
	}

	@Override
	protected void unregisterObservers() {
	}

	@Override
	protected void releaseResources(List al) {
	}
	
	
}
