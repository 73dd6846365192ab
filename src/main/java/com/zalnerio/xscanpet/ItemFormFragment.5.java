package com.zalnerio.xscanpet;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

	private int mode;
	private boolean hayFormulas;
	TextWatcher textWatcher;
	RatingBar.OnRatingBarChangeListener ratBarListener;

	/**
	 * Builds the table row or rows for column i and adds them to tl. View ids follow i: the main
	 * input widget uses i, and helper views add fixed offsets (GPS button +200, barcode button
	 * +300, photo preview +400, delete or minus +500/+900, take, draw or plus +700, gallery +800,
	 * rotate +900, calculator +1000). Code looking up views by id depends on these offsets, so
	 * they must not collide across columns.
	 */
	private void createRowForEdit(ColumnVO col, int i, TableLayout tl) {
		TableRow tr;
		tr = new TableRow(getActivity());
		TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(tlp);

		TextView tv = new TextView(getActivity());
		tv.setText(col.getName_column());
		tv.setTextColor(getResources().getColor(R.color.md_grey_900));
		tr.addView(tv);


		// Long text and star rating columns put the label alone in a row spanning both columns.
		// The widget then goes on a fresh row, so tr is replaced here and the final addView at the
		// end of the method adds that second row.
		if (col.getData_type().equals(getResources().getString(R.string.db_type_string_long)) || col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			TableRow.LayoutParams lptv = (TableRow.LayoutParams) tv.getLayoutParams();
			lptv.span = 2;
			tv.setLayoutParams(lptv);
			// Fila nueva
			tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			tr = new TableRow(getActivity());
			tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
			Spinner sp = new Spinner(getActivity());
			sp.setId(i);
			setSpinnerValues(col, sp);
			// Focus and click are only restricted in mode 0. In other modes every widget stays
			// editable whatever the column's editable flag says.
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable()==false) {
					// NO SE PUEDE CAMBIAR
					try {
						sp.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					sp.setFocusable(false);
					sp.setClickable(false);
				} else {
					sp.setFocusable(true);
					sp.setClickable(true);
				}
			}
			// A value not found in the adapter gives getPosition -1. That case, and a failing
			// cast, fall back to the first entry.
			if (AppConfig.rowData.get(i) != null && !AppConfig.rowData.get(i).trim().equals(""))
				 try {
					 sp.setSelection( ((ArrayAdapter)sp.getAdapter()) .getPosition(AppConfig.rowData.get(i)) );
				 } catch(Exception e) {
					 sp.setSelection(0);
				 }
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			sp.setLayoutParams(lptv);
			tr.addView(sp);
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))||
				col.getData_type().equals(getResources().getString(R.string.db_type_date_now))||
				col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
				col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);

			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					bt.setFocusable(false);
					bt.setClickable(false);
				} else {
					bt.setFocusable(true);
					bt.setClickable(true);
					if(col.getData_type().equals(getResources().getString(R.string.db_type_date))||col.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
						bt.setOnClickListener(dateButtonListener);
					else
						bt.setOnClickListener(timeButtonListener);
				}

			} else {
				if (col.getData_type().equals(getResources().getString(R.string.db_type_date))||
						col.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
					bt.setOnClickListener(dateButtonListener);
				else
					bt.setOnClickListener(timeButtonListener);
			}

			bt.setText(AppConfig.rowData.get(i));
			// In mode 0 the "now" date and hour types overwrite the stored text with the current
			// date or time, formatted as HH:mm with zero padding.
			if(mode==0){
				// Fill in the current date or hour
				if (col.getData_type().equals(getResources().getString(R.string.db_type_date_now))){
					Calendar cal = GregorianCalendar.getInstance();
					bt.setText(AppConfig.getDateFormat(getActivity()).format(cal.getTime()));
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))){
					Calendar c = Calendar.getInstance();
					int hr = c.get(Calendar.HOUR_OF_DAY);
					int min = c.get(Calendar.MINUTE);
					bt.setText(pad(hr) + ":" + pad(min));
				}

			}
            bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(bt);
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                col.getData_type().equals(getResources().getString(R.string.db_type_latitude))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);

            if(col.getData_type().equals(getResources().getString(R.string.db_type_longitude)))
                bt.setOnClickListener(longitudeButtonListener);
            else
                bt.setOnClickListener(latitudeButtonListener);

			bt.setText(AppConfig.rowData.get(i));
            bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);

			// Add GPS button
			LinearLayout lav = new LinearLayout(getActivity());
			lav.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			lav.addView(bt, parLa);

			ImageButton bar = new ImageButton(getActivity());
			bar.setImageResource(R.drawable.ic_crosshairs_gps);
			bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

			bar.setId(i + 200);
            if(col.getData_type().equals(getResources().getString(R.string.db_type_longitude)))
                bar.setOnClickListener(longitudeButtonListener2);
            else
                bar.setOnClickListener(latitudeButtonListener2);

			// The GPS button is hidden for read-only columns in mode 0. The same check is repeated
			// below together with the read-only styling of the text button.
			if(mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					bar.setVisibility(View.GONE);
				}else{
					bar.setVisibility(View.VISIBLE);
				}
			}
			
			parLa = new LinearLayout.LayoutParams(dp2pixels(48), ViewGroup.LayoutParams.MATCH_PARENT, 0);
			lav.addView(bar, parLa);
			
			lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			lav.setLayoutParams(lptv);
			lav.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			tr.addView(lav);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					bt.setFocusable(false);
					bt.setClickable(false);
					bar.setVisibility(View.GONE);
				}else{
					bt.setFocusable(true);
					bt.setClickable(true);
				}
			}
            
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_barcode)) ||
                col.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))) {
			EditText ed = new EditText(getActivity());
			ed.setId(i);

			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					ed.setText(AppConfig.rowData.get(i));
					try {
						ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					ed.setFocusable(false);
					ed.setClickable(false);
					TableRow.LayoutParams lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					ed.setLayoutParams(lptv);
					ed.setGravity(Gravity.TOP | Gravity.LEFT);
					tr.addView(ed);
				} else {
					ed.setFocusable(true);
					ed.setClickable(true);
					ed.setText(AppConfig.rowData.get(i));
					TableRow.LayoutParams lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					ed.setLayoutParams(lptv);
					ed.setGravity(Gravity.TOP | Gravity.LEFT);

					LinearLayout lav = new LinearLayout(getActivity());
					lav.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					lav.addView(ed, parLa);

					ImageButton bar = new ImageButton(getActivity());
					bar.setImageResource(R.drawable.ic_barcode_dark);
					bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

					bar.setId(i + 300);

					bar.setOnClickListener(barcodeScannerButtonListener);
					parLa = new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0);
					lav.addView(bar, parLa);

					lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					lav.setLayoutParams(lptv);
					lav.setGravity(Gravity.TOP | Gravity.LEFT);
					tr.setGravity(Gravity.CENTER_VERTICAL);
					tr.addView(lav);
				}
			} else {
				ed.setText(AppConfig.rowData.get(i));
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);

				LinearLayout lav = new LinearLayout(getActivity());
				lav.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				lav.addView(ed, parLa);

				ImageButton bar = new ImageButton(getActivity());
				bar.setImageResource(R.drawable.ic_barcode_dark);
				bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

				bar.setId(i + 300);

				bar.setOnClickListener(barcodeScannerButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0);
				lav.addView(bar, parLa);

				lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				lav.setLayoutParams(lptv);
				lav.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.addView(lav);

			}

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_photo)) ||
				col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
			// Al final se meten botones de take, gallery y rotate
			EditText ed = new EditText(getActivity());
			ed.setId(i);
			ed.setFocusable(false);
			ed.setClickable(false);
			try {
				ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			ed.setLayoutParams(lptv);
			ed.setGravity(Gravity.TOP | Gravity.LEFT);
			ed.setText(AppConfig.rowData.get(i));
			tr.addView(ed);
			// The photo or drawing field row is added here because tr is replaced twice below,
			// first by the optional button row and then by the preview row. The preview row is the
			// one added at the end of the method.
			tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// The action buttons appear in any mode other than 0, and in mode 0 only when the
			// column is editable.
			if (mode!=0 ||
                    (col.getEditable()!=null && col.getEditable())) {
                // Add buttons
				tr = new TableRow(getActivity());
				tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tr.setPadding(0, dp2pixels(3), 0, 0);

                // Delete button
				ImageButton ibDel = new ImageButton(getActivity());
				ibDel.setImageResource(R.drawable.ic_delete);
				ibDel.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibDel.setId(i + 500);
				ibDel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
				ibDel.setOnClickListener(photoDeleteButtonListener);

                // Take a photo or Edit a drawing button
				ImageButton ibTake = new ImageButton(getActivity());
				ibTake.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibTake.setId(i + 700);
				ibTake.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
				if(col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
					ibTake.setImageResource(R.drawable.ic_brush_dark);
					ibTake.setOnClickListener(newDrawButtonListener);
				}else {
					ibTake.setImageResource(R.drawable.ic_camera_dark);
					ibTake.setOnClickListener(photoTakeButtonListener);
				}

                // Add photo from gallery
                ImageButton ibGal = null;
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                    ibGal = new ImageButton(getActivity());
                    ibGal.setImageResource(R.drawable.ic_image_multiple);
                    ibGal.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                    ibGal.setId(i + 800);
                    ibGal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
                    ibGal.setOnClickListener(galleryButtonListener);
                }

                // Rotation button
				ImageButton ibRotate = new ImageButton(getActivity());
				ibRotate.setImageResource(R.drawable.ic_rotate_right);
				ibRotate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibRotate.setId(i + 900);
				ibRotate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo)))
				    ibRotate.setOnClickListener(photoRotateButtonListener);
                else
                    ibRotate.setOnClickListener(drawingRotateButtonListener);
				// Add the buttons in a horizontal row, separated by small spacers
				LinearLayout lavi = new LinearLayout(getActivity());
				lavi.setOrientation(LinearLayout.HORIZONTAL);

				ImageView priv = new ImageView(getActivity());
				ImageView priv2 = new ImageView(getActivity());
				ImageView priv3 = new ImageView(getActivity());
				lavi.addView(ibDel, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
				lavi.addView(priv, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
				lavi.addView(ibTake, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                    lavi.addView(priv2, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
                    lavi.addView(ibGal, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
                }
                lavi.addView(priv3, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
				lavi.addView(ibRotate, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));

				TableRow.LayoutParams lpti = new TableRow.LayoutParams();
				lpti.span = 2;
				lpti.weight = 1;
				lavi.setLayoutParams(lpti);
				lavi.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.addView(lavi);
				tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			// Image Preview
			tr = new TableRow(getActivity());
			tr.setPadding(0, dp2pixels(3), 0, dp2pixels(3));
			tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			TableRow.LayoutParams tlp2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tlp2.span = 2;
			tlp2.weight = 1;

			ImageView iv = new ImageView(getActivity());
			iv.setId(i + 400);
			iv.setLayoutParams(tlp2);
			String path = AppConfig.rowData.get(i);
			// The preview is hidden when no path is stored. The click listener is still attached
			// to it.
			if (path!=null) {
				if(col.getData_type().equals(getResources().getString(R.string.db_type_draw)))
                    loadImage(iv,path,true,true);
                else
					loadImage(iv,path,true,false);
			} else
				iv.setVisibility(View.GONE);
			iv.setOnClickListener(photoPreviewButtonListener);
			iv.setAdjustViewBounds(true);
			iv.setMaxWidth(dp2pixels(280));
			iv.setMaxHeight(dp2pixels(280));
			tr.addView(iv);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
			CheckBox cb = new CheckBox(getActivity());
			cb.setId(i);
			cb.setText(" ");
			cb.setTextSize(cb.getTextSize() + 5);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						cb.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					cb.setFocusable(false);
					cb.setClickable(false);
				} else {
					cb.setFocusable(true);
					cb.setClickable(true);
				}
			}
			// The stored value is compared case-insensitively with the checkbox_true string. A
			// null or any other value leaves the box unchecked.
			if (AppConfig.rowData.get(i) != null && AppConfig.rowData.get(i).toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase()))
				cb.setChecked(true);
			else
				cb.setChecked(false);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			cb.setLayoutParams(lptv);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			tr.addView(cb);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			RatingBar rb = new RatingBar(getActivity());
			rb.setId(i);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					rb.setFocusable(false);
					rb.setClickable(false);
					rb.setEnabled(false);
				} else {
					rb.setFocusable(true);
					rb.setClickable(true);
				}
			}
			rb.setNumStars(5);
			rb.setStepSize(1);
			int stars = 0;
			// A missing or non-integer rating leaves stars at 0.
			try {
				stars = Integer.valueOf(AppConfig.rowData.get(i));
			} catch (Exception e) {
			}
			rb.setRating(stars);
			LinearLayout lav = new LinearLayout(getActivity());
			lav.setOrientation(LinearLayout.VERTICAL);
			lav.addView(rb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.span = 2;
			lptv.weight = 1;
			lav.setLayoutParams(lptv);
			lav.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			// Ratings and numeric fields only get listeners when the form has formulas, so their
			// changes can trigger recalculation.
			if (hayFormulas) {
				// Recalculate formulas when the rating changes
				rb.setOnRatingBarChangeListener(ratBarListener);
			}
			tr.addView(lav);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);
			if (mode==0 && (col.getEditable() == null || col.getEditable() == false)) {
				// NO SE PUEDE CAMBIAR
				try {
					bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
				} catch (Exception e) {
				}
				bt.setFocusable(false);
				bt.setClickable(false);
			} else {
				bt.setFocusable(true);
				bt.setClickable(true);
				bt.setOnClickListener(excellistButtonListener);
			}
			bt.setText(AppConfig.rowData.get(i));
			bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(bt);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
			// Formulas are always read only
			EditText ed = new EditText(getActivity());
			ed.setId(i);
			try {
				ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			ed.setFocusable(false);
			ed.setClickable(false);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			ed.setLayoutParams(lptv);
			ed.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(ed);

		} else {
			EditText ed = new EditText(getActivity());
			ed.setId(i);

			ed.setSelectAllOnFocus(true);

			
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					ed.setFocusable(false);
					ed.setClickable(false);
				} else {
					ed.setFocusable(true);
					ed.setClickable(true);
				}
			} 
			if (col.getData_type().equals(getResources().getString(R.string.db_type_string_long))) {
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.span = 2;
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);
			} else {
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);
			}

			if (col.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
				ed.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if(hayFormulas){
                    // Becomes dinamic to recalculate formulas
                    //IMPORTANT!!! Number or Autoincrement
                    ed.addTextChangedListener(textWatcher);
                }
			}
			
			try {
				// Mode 1 shows the stored value unchanged. Any other mode treats rowData as the
				// previous row and derives the next autoincrement or autodecrement value from it.
				if (mode==1) {
					ed.setText(AppConfig.rowData.get(i));
				} else {
					if (col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))) {
						// NUMERIC
						try {
							// Integer parse first so whole numbers keep their plain form, e.g.
							// "41" becomes "42". A non-integer such as "2,5" falls through to the
							// BigDecimal branch.
							int number = Integer.valueOf(AppConfig.rowData.get(i));
							ed.setText("" + ((int) (number + 1)));
						} catch (Exception e1) {
							try {
								String temp = AppConfig.rowData.get(i);
								// decimalTemp only records whether the stored value used a comma.
								// If it did, the result is converted back, so "2,5" becomes "3,5"
								// and "2.5" becomes "3.5".
								String decimalTemp = temp.replace(',', '.');
								BigDecimal number = new BigDecimal(temp.replace(',', '.'));
								BigDecimal res = number.add(new BigDecimal(1));
								String result = res.toString();
								if(decimalTemp.equals(temp))
									ed.setText(result);
								else// change '.' to ','
									ed.setText(result.replace('.' , ','));
							} catch (Exception e2) {
								try {
									// Reached when the previous value is empty, null or not a
									// number, so a new autoincrement sequence starts at 1.
									ed.setText("1");
								} catch(Exception e) {
									ed.setText(AppConfig.rowData.get(i));
								}
							}
						}
					} else if (col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
						// NUMERIC
						try {
							int number = Integer.valueOf(AppConfig.rowData.get(i));
							ed.setText("" + ((int) (number - 1)));
						} catch (Exception e1) {
							try {
								String temp = AppConfig.rowData.get(i);
								String decimalTemp = temp.replace(',', '.');
								String result = new BigDecimal(temp.replace(',', '.')).subtract(new BigDecimal(1)).toString();
								if(decimalTemp.equals(temp))
									ed.setText(result);
								else
									ed.setText(result.replace('.' , ','));
							} catch (Exception e2) {
								try {
									// Same as autoincrement, but an unparseable or empty previous
									// value starts the sequence at -1.
									ed.setText("-1");
								} catch(Exception e) {
									ed.setText(AppConfig.rowData.get(i));
								}
							}
						}
					} else {
						ed.setText(AppConfig.rowData.get(i));
					}
				}
			} catch (Exception e) {
				ed.setText(AppConfig.rowData.get(i));
			}

			// In mode 0 these types are filled automatically. The timestamp uses the format
			// yyyyMMddHHmmssSSS, e.g. 20240101123045123. userID falls back to an empty string when
			// it is not set.
			if (mode==0) {
				if (col.getData_type().equals(getResources().getString(R.string.db_type_timestamp))) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					String currentDateandTime = sdf.format(new Date());
					ed.setText(currentDateandTime);
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_userID))) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String text = sp.getString("userID", "");
					ed.setText(text);
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_deviceID))) {
					ed.setText(AdsLicences.getUniqueDeviceID(getActivity()));
				}
			}
			// Non-numeric types, and read-only numeric types in mode 0, get a bare field. Editable
			// numeric fields are wrapped with plus, minus and calculator buttons.
			if (!col.getData_type().equals(getResources().getString(R.string.db_type_number)) &&
                    !col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) &&
                    !col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
				tr.addView(ed);
			} else if (mode==0 && (col.getEditable() == null || col.getEditable() == false)) {
				// NO SE PUEDE CAMBIAR
				tr.addView(ed);
			} else {
				LinearLayout lav = new LinearLayout(getActivity());
				lav.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 1.0);
				lav.addView(ed, parLa);

				// Increment and decrement buttons, can be hidden in properties
				ImageButton ibTake = new ImageButton(getActivity());
				ibTake.setImageResource(R.drawable.ic_plus);
				ibTake.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
				ibTake.setId(i + 700);
				ibTake.setOnClickListener(incNumberButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0);

				lav.addView(ibTake, parLa);
				ImageView priv = new ImageView(getActivity());
				parLa = new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0);
				lav.addView(priv, parLa);

				ImageButton ibDel = new ImageButton(getActivity());
				ibDel.setImageResource(R.drawable.ic_minus);
				ibDel.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
				ibDel.setId(i + 900);
				ibDel.setOnClickListener(decNumberButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0);
				lav.addView(ibDel, parLa);
				ImageView priv2 = new ImageView(getActivity());
				parLa = new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0);

				lav.addView(priv2, parLa);

				// Calculator button, can be hidden in properties
				ImageButton ibFx = new ImageButton(getActivity());
				ibFx.setImageResource(R.drawable.ic_calculator);
				ibFx.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibFx.setId(i + 1000);
				ibFx.setOnClickListener(calcButtonListener);
				// The buttons are always created and added, with their ids, and then hidden by
				// user settings, so their id slots stay reserved.
				if(!AppConfig.getShowButtonPlusMinus(getActivity().getApplicationContext()))
				{
					ibTake.setVisibility(View.GONE);
					ibDel.setVisibility(View.GONE);
					priv.setVisibility(View.GONE);
				}
				parLa = new LinearLayout.LayoutParams(dp2pixels(35), dp2pixels(36), 0);
				lav.addView(ibFx, parLa);
				if(!AppConfig.getShowButtonCalculator(getActivity().getApplicationContext()))
				{
					priv2.setVisibility(View.GONE);
					ibFx.setVisibility(View.GONE);
				}
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				lav.setLayoutParams(lptv);
				lav.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.addView(lav);
			}
		}
		// Adds the last row built for this column. For split layouts that is the widget or preview
		// row, not the label row.
		tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
