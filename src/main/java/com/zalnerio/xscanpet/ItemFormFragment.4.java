package com.zalnerio.xscanpet;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.database.ColumnVO;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * ItemFormFragment
 * Fragment para realizar un formulario con los campos
 * que se tienen en una hoja excel
 * Cada fila de la hoja Excel es una columna en la BD
 *
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,AsyncSaveFileFragmentBase.SaveExcelFileCallbacks{

	private String barcodeRead;

	private boolean hayFormulas;

    private int mode;

    TextWatcher textWatcher;
    RatingBar.OnRatingBarChangeListener ratBarListener;

	/**
	 * Builds the form rows for one column. The control that holds the value always gets id
	 * secuencia. Its helper buttons get secuencia plus a fixed offset: +200 GPS, +300 scanner,
	 * +400 image preview, +500 delete, +700 camera or "+", +800 gallery, +900 rotate or "-", +1000
	 * calculator. The listeners in this class tell the buttons apart by these ids, so keep the
	 * offsets in step with them.
	 */
	private void createRowForAdd(final ColumnVO campo,int secuencia,TableLayout formulario) {

    	TableRow fila=new TableRow(getActivity());
    	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    	TextView texto=new TextView(getActivity());
    	texto.setText(campo.getName_column());
    	texto.setTextColor(getResources().getColor(R.color.md_grey_900));

    	fila.addView(texto);

		// Multiline text and 5-star columns put the label on its own row spanning both cells. The
		// control then goes on a fresh row underneath, which gives it the full width. The label
		// row is added to the form here, and fila is replaced, so everything after this point
		// fills the second row.
		if(campo.getData_type().equals(getResources().getString(R.string.db_type_string_long)) ||  //TEXTO MULTILINEA
		   campo.getData_type().equals(getResources().getString(R.string.db_type_5stars))){    //5 ESTRELLAS
    		// EN LUGAR DE PONER 2 TD PARA QUE SALGA EL LABEL Y EL DATO,
    		// SE DEJARÁ SOLO 1 TD Y EL LABEL SE PONDRÁ ENCIMA. SE HACE ASÍ
    		// PARA QUE EL ELEMENTO QUEDE MÁS GRANDE, ASÍ SERÁ MÁS CÓMODO EDITAR EL TEXTO
    		TableRow.LayoutParams paramsL = (TableRow.LayoutParams)texto.getLayoutParams();
    		paramsL.span=2;
    		texto.setLayoutParams(paramsL);
	    	formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	    	fila=new TableRow(getActivity());
	    	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    	}

		if(campo.getData_type().equals(getResources().getString(R.string.db_type_list))){
			//VARIABLES COMUNES A LAS LISTAS
			Spinner spinner=new Spinner(getActivity());
			spinner.setId(secuencia);

			setSpinnerValues(campo,spinner);

			// An empty default keeps the spinner's own first item. If looking up the default's
			// position throws, the spinner falls back to the first entry.
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				try {  //ALGUNAS VECES DA ERROR DE GETADAPTER
					ArrayAdapter<String> aAdapter=(ArrayAdapter<String>)spinner.getAdapter();
					int pos=aAdapter.getPosition(campo.getDefault_value());
					spinner.setSelection(pos);
				} catch (Exception e) {
					spinner.setSelection(0);
				}
			}
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		spinner.setLayoutParams(params);
    		fila.addView(spinner);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
				){
			
			//VARIABLES COMUNES A DATES/TIMES
			Button button=new Button(getActivity());
            // Setting the background is wrapped so that a failure to apply the drawable leaves the
            // default button look. The same pattern is used for the read-only backgrounds below.
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);

			if(campo.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
				button.setOnClickListener(dateButtonListener);
			else
				button.setOnClickListener(timeButtonListener);
			
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}
			
	    	// This runs after the default value is applied, so a "date now" column always shows
	    	// today's date and ignores its default.
	    	if(campo.getData_type().equals(getResources().getString(R.string.db_type_date_now))){
	    		Calendar c = GregorianCalendar.getInstance();
	    		DateFormat dateFormat = AppConfig.getDateFormat(getActivity());
	    		button.setText(dateFormat.format(c.getTime()));
	    		
	    	}
	    	
	    	// "Hour now" likewise overrides the default. The time is shown as 24-hour HH:MM built
	    	// from the padded hour and minute.
	    	if(campo.getData_type().equals(getResources().getString(R.string.db_type_hour_now))){
	    		Calendar c = Calendar.getInstance(); 
	    		int hour = c.get(Calendar.HOUR_OF_DAY);
	    		int minute = c.get(Calendar.MINUTE);
	    		button.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
	    	}
			
			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(button);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_latitude)) 
			){
			//VARIABLES COMUNES A LONGITUDE/LATITUDE
			Button button = new Button(getActivity());
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);

			// Longitude and latitude differ only in which listeners they get, for manual entry and
			// for the GPS service.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude))){
				//LONGITUD SELECCIONAR
				button.setOnClickListener(longitudeButtonListener);
			}else{
				//LATITUD SELECCIONAR
				button.setOnClickListener(latitudeButtonListener);
			}
			
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}
			button.setFocusable(true);
			button.setClickable(true);
			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);


			// The coordinate button takes all spare width. The GPS button keeps a fixed 48dp width
			// and fills the row height.
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.HORIZONTAL);

			layout.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));

			//BOTON SERVICIO GPS FORMULARIO
			ImageButton buttonService=new ImageButton(getActivity());
			buttonService.setImageResource(R.drawable.ic_crosshairs_gps);
			buttonService.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
			buttonService.setId(secuencia+200);
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude))){
				//LONGITUD GPS SERVICE
				buttonService.setOnClickListener(longitudeButtonListener2);
			}
			else{
				//LATITUD GPS SERVICE
				buttonService.setOnClickListener(latitudeButtonListener2);
			}
			layout.addView(buttonService,new LinearLayout.LayoutParams(dp2pixels(48), LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));

	    	TableRow.LayoutParams params2 = new TableRow.LayoutParams();
        	params2.weight=1f;
    		layout.setLayoutParams(params2);
    		layout.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		fila.addView(layout);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))){
			//VARIABLES COMUNES A CODIGOS BARRAS
			EditText text=new EditText(getActivity());
			text.setId(secuencia);
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				text.setText(campo.getDefault_value());
			}
			text.setFocusable(true);
			text.setClickable(true);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		text.setLayoutParams(params);
    		text.setGravity(Gravity.TOP|Gravity.LEFT);
    		
			// In mode 0 the main barcode column shows the code that was just read. It is made
			// read-only and gets no scanner button. In other modes, and for other barcode columns,
			// the field stays editable and a scanner button is added next to it.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) && mode==0){
				text.setText(barcodeRead);
                try{
                    text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                }catch(Exception e){}
				text.setFocusable(false);
				text.setClickable(false);
			}
			
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) && mode==0){
				fila.addView(text);//CODIGO BARRAS CON LECTOR
			}else{//CODIGO BARRAS SIN LECTOR
                //CONTENEDOR
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);

                layout.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
                //BOTON
                ImageButton button = new ImageButton(getActivity());
                button.setImageResource(R.drawable.ic_barcode_dark);
                button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                button.setId(secuencia+300);
                button.setOnClickListener(barcodeScannerButtonListener);

                layout.addView(button,new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0F));

                TableRow.LayoutParams params2 = new TableRow.LayoutParams();
                params2.weight = 1f;
                layout.setLayoutParams(params2);
    	    	layout.setGravity(Gravity.TOP|Gravity.LEFT);
    			fila.setGravity(Gravity.CENTER_VERTICAL);
                fila.addView(layout);
			}
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_draw))){

            //RUTA DEL FICHERO
            EditText text=new EditText(getActivity());
            text.setId(secuencia);
            text.setFocusable(false);
            text.setClickable(false);
            try{
                text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            }catch(Exception e){}
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.weight=1f;
            text.setLayoutParams(params);
            text.setGravity(Gravity.TOP|Gravity.LEFT);
            fila.addView(text);

//          CONTENEDOR PARA BOTONES POSTERIORES
            formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // The default path must be set before the preview is loaded further down. The preview
            // reads the file name back from this text field.
            if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
                text.setText(campo.getDefault_value());
            }

//          BOTONES
            fila=new TableRow(getActivity());
            fila.setPadding(0,dp2pixels(3),0,0);
            fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            //BOTON ELIMINAR FOTO/DIBUJO FORMULARIO
            ImageButton buttonDelete = new ImageButton(getActivity());
            buttonDelete.setImageResource(R.drawable.ic_delete);
            buttonDelete.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonDelete.setId(secuencia + 500);
            buttonDelete.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            buttonDelete.setOnClickListener(photoDeleteButtonListener);
            //BOTON CAMARA FOTO/DIBUJO FORMULARIO
            ImageButton buttonCamera = new ImageButton(getActivity());
            buttonCamera.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonCamera.setId(secuencia + 700);
            buttonCamera.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            // For drawings, the camera slot opens a new drawing instead of taking a photo. It
            // keeps the same id offset +700.
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_draw))){
                buttonCamera.setImageResource(R.drawable.ic_brush_dark);
                buttonCamera.setOnClickListener(newDrawButtonListener);
            }
            else{
                buttonCamera.setImageResource(R.drawable.ic_camera_dark);
                buttonCamera.setOnClickListener(photoTakeButtonListener);
            }
            //BOTON GALERIA DE IMAGENES SMARTPHONE FORMULARIO
            ImageButton buttonGallery = null;
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo))){
                buttonGallery = new ImageButton(getActivity());
                buttonGallery.setImageResource(R.drawable.ic_image_multiple);
                buttonGallery.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                buttonGallery.setId(secuencia + 800);
                buttonGallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
                buttonGallery.setOnClickListener(galleryButtonListener);
            }
            //BOTON ROTAR FOTO/DIBUJO FORMULARIO
            ImageButton buttonRotate = new ImageButton(getActivity());
            buttonRotate.setImageResource(R.drawable.ic_rotate_right);
            buttonRotate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonRotate.setId(secuencia + 900);
            buttonRotate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            // Photos and drawings use different rotate listeners, although both share the id
            // offset +900.
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo)))
            {
                buttonRotate.setOnClickListener(photoRotateButtonListener);
            }else{
                buttonRotate.setOnClickListener(drawingRotateButtonListener);
            }
            //RELLENO
            ImageView img1 = new ImageView(getActivity());
            ImageView img2 = new ImageView(getActivity());
            ImageView img3 = new ImageView(getActivity());

            //CONTENEDOR BOTONES FOTO
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // Buttons share the width in equal weights, with 4dp spacers between them. Only photos
            // get the gallery button and its spacer, so a drawing shows three buttons and a photo
            // shows four.
            layout.addView(buttonDelete,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            layout.addView(img1,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
            layout.addView(buttonCamera,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                layout.addView(img2,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
                layout.addView(buttonGallery,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            }
            layout.addView(img3,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
            layout.addView(buttonRotate,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));

            TableRow.LayoutParams paramsLayout = new TableRow.LayoutParams();
            paramsLayout.span=2;
            paramsLayout.weight=1f;
            layout.setLayoutParams(paramsLayout);
            layout.setGravity(Gravity.TOP|Gravity.LEFT);
            fila.addView(layout);

            formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            fila=new TableRow(getActivity());
        	fila.setPadding(0,dp2pixels(3),0,dp2pixels(3));
        	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            //CONTENEDOR VER IMAGEN
        	params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
        	params.span=2;
        	params.weight=1f;
        	//IMAGEN
            ImageView imagen = new ImageView(getActivity());
            imagen.setId(secuencia + 400);
            imagen.setLayoutParams(params);

//            Poner foto, desde la ruta del fichero
            String fichero = text.getText().toString();
        	if(fichero!=null){
        		boolean drawing=false;
        		if(campo.getData_type().equals(getResources().getString(R.string.db_type_draw)))
        			drawing=true;
                //CARGAR IMAGEN
                loadImage(imagen,fichero ,false, drawing);
        	}
        	else
        		imagen.setVisibility(View.GONE);
//          Evento cuando se hace click sobre una imagen
            imagen.setOnClickListener(photoPreviewButtonListener);
            imagen.setAdjustViewBounds(true);
            imagen.setMaxWidth(dp2pixels(280));
            imagen.setMaxHeight(dp2pixels(280));
            fila.addView(imagen);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_checkbox))){  //CHECKBOX
            CheckBox checkbox=new CheckBox(getActivity());
            checkbox.setId(secuencia);

            // A single space is used as the label so that no text appears beside the box. The
            // enlarged text size makes the checkbox row taller.
            checkbox.setText(" ");
            //Estilo
            checkbox.setTextSize(checkbox.getTextSize()+5);

            if(campo.getDefault_value()!=null){

                // A default counts as checked if, after trimming and ignoring case, it matches
                // either "true" resource string, or if it is exactly "1". Any other text, and
                // null, leaves the box unchecked.
                if (campo.getDefault_value().trim().toUpperCase()
                        .equals(getResources().getString(R.string.checkbox_true).toUpperCase())
                        || campo.getDefault_value().trim().toUpperCase()
                        .equals(getResources().getString(R.string.checkbox_true_aux).toUpperCase())
                        || campo.getDefault_value().trim()
                        .equals("1")) {
                    checkbox.setChecked(true);
                }else{

                    checkbox.setChecked(false);

                }
				
			}
			else
				checkbox.setChecked(false);

			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
        	checkbox.setLayoutParams(params);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		fila.addView(checkbox);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_5stars))){  // 5 ESTRELLAS
            RatingBar ratingBar=new RatingBar(getActivity());
            ratingBar.setId(secuencia);
            // One step per star means the rating is always a whole number from 0 to 5.
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            int rat = 0;
            // A default that is null or not a whole number falls back to 0 stars. For example, "3"
            // gives 3 stars, but "3.5" or "" gives 0.
            try{
            	rat = new Integer(campo.getDefault_value()).intValue(); 
            } catch (Exception e) {            }
            ratingBar.setRating(rat);
			
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

			layout.addView(ratingBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0f));
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span=2;
        	params.weight=1f;
    		layout.setLayoutParams(params);
            layout.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		// The rating listener is attached only when the sheet has formulas, so a rating change
    		// triggers recalculation.
    		if(hayFormulas){
    			ratingBar.setOnRatingBarChangeListener(ratBarListener);
    		}
    		fila.addView(layout);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_formula))){  // FORMULA
            // Formula results are shown read-only. The field starts empty and is filled by the
            // formula logic, never by a default value.
            EditText editText=new EditText(getActivity());
            editText.setId(secuencia);
            try{
            	editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            }catch(Exception e){}
            editText.setFocusable(false);
            editText.setClickable(false);
			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		editText.setLayoutParams(params);
            editText.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(editText);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_excellist))){
			//VARIABLES COMUNES A LAS EXCELLISTAS
			Button button=new Button(getActivity());
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);
            // Excel-list columns use a button that opens the list picker. The chosen value, or the
            // default, is shown as the button text.
            button.setOnClickListener(excellistButtonListener);
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}

			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(button);
            
		}
		else{  //TEXTFIELD							
			//ESTILO Y ASIGNACION DE VALORES
			EditText text=new EditText(getActivity());
			text.setId(secuencia);
            text.setSelectAllOnFocus(true);
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_string_long))){
				// Multiline text spans both cells of its own row, matching the label row created
				// above.
				TableRow.LayoutParams params = new TableRow.LayoutParams();
				params.span=2;
				text.setLayoutParams(params);
				params.weight=1f;
				text.setGravity(Gravity.TOP|Gravity.LEFT);
			}else{
		    	TableRow.LayoutParams params = new TableRow.LayoutParams();
	        	params.weight=1f;
	    		text.setLayoutParams(params);
	    		text.setGravity(Gravity.TOP|Gravity.LEFT);
		    }
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
			campo.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
			campo.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))
					){
	    		// setRawInputType is used here, so a numeric decimal keyboard is requested without
	    		// the text field restricting what the field stores.
	    		text.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Number fields get the text watcher only when the sheet has formulas. Without
				// formulas, typing does not trigger any recalculation.
				if(hayFormulas){
					text.addTextChangedListener(textWatcher);
				}
	    	}

			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				text.setText(campo.getDefault_value());
			}

			// The timestamp overwrites any default. The pattern gives 17 digits: year, month, day,
			// hour (24h), minutes, seconds and milliseconds, with no separators.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_timestamp))){
				//metemos milisegundos en el timeStamp
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String dateTime = formatter.format(new Date());
				text.setText(dateTime);
			}

			//LEEMOS USUARIO DE LA CONFIGURACION DE LA APp
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_userID))){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String user_id = prefs.getString("userID", "");
				text.setText(user_id);
			}

            //LEEMOS ID DISPOSITIVO
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_deviceID))){
                // The device id is taken from the licensing helper. Whether it can be edited
                // depends on the column's editable flag below.
                String uniqueDeviceId = AdsLicences.getUniqueDeviceID(getActivity());
                text.setText(uniqueDeviceId);
            }
						
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_timestamp)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_userID)) || 
							campo.getData_type().equals(getResources().getString(R.string.db_type_deviceID))){

                // A null editable flag is treated as not editable. Timestamp, user id and device
                // id fields become read-only unless the flag is exactly true.
                if(campo.getEditable()!=null && campo.getEditable()==true){
					text.setFocusable(true);
					text.setClickable(true);
				}
				else{
					text.setFocusable(false);
					text.setClickable(false);
                    try{
                        text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                    }catch(Exception e){}
				}
			}
			
			// Number, autoincrement and autodecrement fields sit in a horizontal container. The
			// text takes the remaining width (weight 1) and is followed by the "+", "-" and
			// calculator buttons at fixed dp sizes.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))){
                //CONTENEDOR
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);

		    	
				layout.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1F));
				//	BOTON +
                ImageButton incButton = new ImageButton(getActivity());
                incButton.setImageResource(R.drawable.ic_plus);
                incButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
                incButton.setId(secuencia+700);
                incButton.setOnClickListener(incNumberButtonListener);
				layout.addView(incButton,new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0F));
	            
	            ImageView img1 = new ImageView(getActivity());
				layout.addView(img1,new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0F));
	            //	BOTON -
                ImageButton decButton = new ImageButton(getActivity());
                decButton.setImageResource(R.drawable.ic_minus);
                decButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
                decButton.setId(secuencia+900);
                decButton.setOnClickListener(decNumberButtonListener);
                
				layout.addView(decButton,new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0F));
	            
	            ImageView img2 = new ImageView(getActivity());
				layout.addView(img2,new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0F));
				//	BOTON =
                ImageButton calcButton = new ImageButton(getActivity());
                calcButton.setImageResource(R.drawable.ic_calculator);
                calcButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                calcButton.setId(secuencia+1000);
                calcButton.setOnClickListener(calcButtonListener);
                
				layout.addView(calcButton,new LinearLayout.LayoutParams(dp2pixels(35), dp2pixels(36), 0F));
				TableRow.LayoutParams params2 = new TableRow.LayoutParams();
	        	params2.weight=1f;
	        	layout.setLayoutParams(params2);
	            layout.setGravity(Gravity.TOP|Gravity.LEFT);
	    		fila.setGravity(Gravity.CENTER_VERTICAL);
	    	    fila.addView(layout);
	    	    // Hiding "+" and "-" also hides the first spacer, so no gap is left behind. The
	    	    // second spacer is hidden together with the calculator.
	    	    if(!AppConfig.getShowButtonPlusMinus(getActivity().getApplicationContext())){
	    	    	incButton.setVisibility(ImageView.GONE);
	    	    	decButton.setVisibility(ImageView.GONE);
	    	    	img1.setVisibility(ImageView.GONE);
	    	    }
	    	    // The calculator button and its leading spacer are shown only when the calculator
	    	    // option is enabled in the app settings.
	    	    if(!AppConfig.getShowButtonCalculator(getActivity().getApplicationContext())){
	    	    	calcButton.setVisibility(ImageView.GONE);
	    	    	img2.setVisibility(ImageView.GONE);
	    	    }
			}
			else{
				fila.addView(text);
			}
		}
		// Adds the last row built for this column. For multiline text and 5 stars this is the
		// second row, and for photos and drawings it is the preview row.
		formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}

}
