/*
 * Shows an alert dialog with four seek bars for alpha, red, green and blue, plus a preview swatch
 * of their combined colour. newInstance packs the id, texts, start colour and alpha flag into the
 * fragment arguments. onCreateDialog reads them back, or the colour saved in onSaveInstanceState
 * after recreation, and sets the bars from it. Each bar change repaints the preview from getColor.
 * The positive button sends the final colour to the hosting activity, and every close tells the
 * activity the dialog was dismissed; both calls carry the dialog id.
 */
package com.zalnerio.tools.customviews.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.zalnerio.xscanpet.R;

/**
 * Diálogo para elegir un color con sus componentes rojo, verde, azul (y opcionalmente alfa).
 * El resultado se entrega a la Activity, que debe implementar {@link ColorPickerDialogListener}.
 */
public class ColorPickerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

	public interface ColorPickerDialogListener {
		void onColorSelected(int dialogId, int color);
		void onDialogDismissed(int dialogId);
	}

	/**
	 * Lets one activity tell apart several pickers that report to the same listener methods.
	 */
	private int mDialogId;
	private View mPreview;
	private SeekBar mAlpha, mRed, mGreen, mBlue;

	/**
	 * @param title null = sin título
	 * @param okText null = texto por defecto
	 */
	public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okText, int initialColor, boolean showAlpha) {
		// Values go into arguments rather than fields so they survive the framework recreating the
		// fragment.
		ColorPickerDialogFragment f = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("title", title);
		args.putString("ok", okText);
		args.putInt("color", initialColor);
		args.putBoolean("alpha", showAlpha);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mDialogId = args.getInt("id");
		// After recreation the colour being edited takes the place of the initial one.
		int color = savedInstanceState == null ? args.getInt("color") : savedInstanceState.getInt("color");

		View view = getActivity().getLayoutInflater().inflate(R.layout.colorpickerview__dialog_color_picker, null);
		mPreview = view.findViewById(R.id.colorpicker_preview);
		mAlpha = (SeekBar) view.findViewById(R.id.colorpicker_alpha);
		mRed = (SeekBar) view.findViewById(R.id.colorpicker_red);
		mGreen = (SeekBar) view.findViewById(R.id.colorpicker_green);
		mBlue = (SeekBar) view.findViewById(R.id.colorpicker_blue);
		// With alpha hidden, its bar is fixed at 255, so every colour returned is opaque.
		mAlpha.setProgress(args.getBoolean("alpha") ? Color.alpha(color) : 255);
		mAlpha.setVisibility(args.getBoolean("alpha") ? View.VISIBLE : View.GONE);
		mRed.setProgress(Color.red(color));
		mGreen.setProgress(Color.green(color));
		mBlue.setProgress(Color.blue(color));
		// Listeners are attached after the initial setProgress calls, so the setup does not
		// trigger onProgressChanged; the preview is painted once by hand below.
		mAlpha.setOnSeekBarChangeListener(this);
		mRed.setOnSeekBarChangeListener(this);
		mGreen.setOnSeekBarChangeListener(this);
		mBlue.setOnSeekBarChangeListener(this);
		mPreview.setBackgroundColor(getColor());

		String okText = args.getString("ok");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(okText != null ? okText : getString(R.string.ok), new DialogInterface.OnClickListener() {
					// The hosting activity must implement ColorPickerDialogListener, because it is
					// cast here without a check.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ColorPickerDialogListener) getActivity()).onColorSelected(mDialogId, getColor());
					}
				})
				.setNegativeButton(R.string.button_cancel, null);
		// A null title leaves the dialog without one.
		if (args.getString("title") != null) {
			builder.setTitle(args.getString("title"));
		}
		return builder.create();
	}

	/**
	 * Packs the four bar values; for example, alpha 255, red 255, green 128 and blue 0 give
	 * 0xFFFF8000.
	 */
	private int getColor() {
		return Color.argb(mAlpha.getProgress(), mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any bar change, from the user or from code, repaints the preview.
		mPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the colour currently on the bars, which onCreateDialog prefers over the argument.
		outState.putInt("color", getColor());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// This runs on every close, including after the positive button, so a selection gives
		// onColorSelected followed by onDialogDismissed. Activities without the interface get no
		// notice.
		if (getActivity() instanceof ColorPickerDialogListener) {
			((ColorPickerDialogListener) getActivity()).onDialogDismissed(mDialogId);
		}
	}
}
