/*
 * Runs a small calculator that edits one number and returns it to the caller. The start value
 * arrives as a string extra; if it contains a comma, the result is also given back with a comma,
 * while all internal text uses a dot. The state is the typed entry, an accumulator and a pending
 * operator. onKey updates them by button label, operate combines them, showDisplay renders them,
 * and onSaveInstanceState and onCreate carry them across recreation. On submit the result goes
 * into AppConfig's static fields before the activity finishes with result code -88.
 */
package com.zalnerio.tools.customviews.calculatorinputview.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.tools.customviews.calculatorinputview.utils.Operators;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Calculadora para rellenar un campo numérico.
 * Recibe el valor inicial en "action" y el id del campo en "action1".
 * Al pulsar OK devuelve resultCode -88 con el id en AppConfig.id y el valor en AppConfig.barcode.
 * Las teclas se distinguen por su texto ({@link Operators}).
 */
public class CalculatorActivity extends Activity {

	private TextView display;
	/**
	 * Id of the field being edited, from extra "action1", or -1 if absent.
	 */
	private int edId;
	/** el valor inicial llevaba coma decimal: el resultado se devuelve con coma */
	private boolean decimalComma;
	/**
	 * Left operand waiting for the next number; it is null when no operation is in progress.
	 */
	private BigDecimal accumulator;
	private String pendingOperator = Operators.NONE;
	/**
	 * The number being typed, as text with a dot separator; it is emptied by each operator key.
	 */
	private String entry = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caculator_fragment);
		try {
			getActionBar().setTitle(R.string.calculator_screen_title);
			getActionBar().setIcon(R.drawable.ic_calculator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared on start; only a submit sets it to the field id.
		AppConfig.id = -1;
		edId = getIntent().getIntExtra("action1", -1);
		display = (TextView) findViewById(R.id.calculator_display);

		if (savedInstanceState == null) {
			String start = getIntent().getStringExtra("action");
			if (start == null) start = "0";
			// For example, "12,5" sets decimalComma and becomes entry "12.5".
			decimalComma = start.contains(",");
			entry = start.trim().replace(',', '.');
		} else {
			decimalComma = savedInstanceState.getBoolean("decimalComma");
			entry = savedInstanceState.getString("entry");
			pendingOperator = savedInstanceState.getString("pendingOperator");
			String acc = savedInstanceState.getString("accumulator");
			// The accumulator travels through the Bundle as a plain string, and null stays null.
			accumulator = acc == null ? null : new BigDecimal(acc);
		}
		showDisplay();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("decimalComma", decimalComma);
		outState.putString("entry", entry);
		outState.putString("pendingOperator", pendingOperator);
		// toPlainString avoids exponent notation, so onCreate's new BigDecimal reads the value
		// back exactly.
		outState.putString("accumulator", accumulator == null ? null : accumulator.toPlainString());
	}

	/** Pulsación de una tecla (android:onClick del layout). */
	public void onKey(View v) {
		String key = ((Button) v).getText().toString();
		try {
			if (Arrays.asList(Operators.ARITHMETIC_OPERATORS).contains(key)) {
				// Two operators in a row only swap the pending one. With 5 + then ×, the entry is
				// empty and the accumulator is set, so nothing is computed and × replaces +.
				if (!entry.equals("") || accumulator == null) {
					// operate applies the previous pending operator, so input is evaluated left to
					// right without precedence: 2 + 3 × folds to accumulator 5 before × is stored.
					accumulator = operate();
				}
				pendingOperator = key;
				entry = "";
			} else if (key.equals(Operators.EQUAL)) {
				equal();
			} else if (key.equals(Operators.CLEAR)) {
				accumulator = null;
				pendingOperator = Operators.NONE;
				entry = "";
			} else if (key.equals(Operators.DELETE)) {
				if (entry.length() > 0) entry = entry.substring(0, entry.length() - 1);
			} else if (key.equals(Operators.SUBMIT)) {
				// The pending operation is folded into entry first; for example, accumulator 2,
				// pending + and entry "3" return "5".
				equal();
				AppConfig.id = edId;
				// Converted back to a comma only when the start value had one.
				AppConfig.barcode = decimalComma ? entry.replace('.', ',') : entry;
				setResult(-88);
				finish();
				return;
			} else if (key.equals(".")) {
				// Allows a single decimal point; a point typed on an empty entry becomes "0.".
				if (!entry.contains(".")) entry = (entry.equals("") ? "0" : entry) + ".";
			} else {
				// dígito
				entry = entry.equals("0") ? key : entry + key;
			}
		} catch (NumberFormatException | ArithmeticException e) {
			// texto inicial no numérico o división por cero
			ToastTools.showErrorToast(this, R.string.error_invalid_number);
			// Any failure empties the calculator, the same way CLEAR does.
			accumulator = null;
			pendingOperator = Operators.NONE;
			entry = "";
		}
		showDisplay();
	}

	private void equal() {
		BigDecimal result = operate();
		pendingOperator = Operators.NONE;
		accumulator = null;
		// toPlainString writes a stripped value such as 1E+2 as "100".
		entry = result.toPlainString();
	}

	/** Aplica la operación pendiente al acumulado y al número tecleado. */
	private BigDecimal operate() {
		// An empty entry or a lone "." counts as zero, so 5 + = gives 5 and 5 × = gives 0.
		BigDecimal value = entry.equals("") || entry.equals(".") ? BigDecimal.ZERO : new BigDecimal(entry);
		BigDecimal result;
		if (accumulator == null || pendingOperator.equals(Operators.NONE)) {
			result = value;
		} else if (pendingOperator.equals(Operators.SUM)) {
			result = accumulator.add(value);
		} else if (pendingOperator.equals(Operators.SUBTRACTION)) {
			result = accumulator.subtract(value);
		} else if (pendingOperator.equals(Operators.MULTIPLICATION)) {
			result = accumulator.multiply(value);
		} else if (pendingOperator.equals(Operators.DIVIDER)) {
			// Division keeps 20 decimals until the final rounding; a zero divisor throws
			// ArithmeticException, which onKey catches.
			result = accumulator.divide(value, 20, RoundingMode.HALF_UP);
		} else {
			// PCT: value por ciento del acumulado
			result = accumulator.multiply(value).divide(new BigDecimal(100));
		}
		// Rounds half up to the decimal count from PreferencesCalculator, then strips trailing
		// zeros; with 2 decimals, 10 ÷ 4 becomes 2.50 and then 2.5.
		result = result.setScale(PreferencesCalculator.getMaxDecimals(this), RoundingMode.HALF_UP).stripTrailingZeros();
		// Any zero result, whatever its scale, becomes BigDecimal.ZERO so it prints as "0".
		if (result.signum() == 0) result = BigDecimal.ZERO;
		return result;
	}

	private void showDisplay() {
		String text = "";
		// While the second number is typed, this shows the pending expression, for example "12 +
		// 3".
		if (accumulator != null) text = accumulator.toPlainString() + " " + pendingOperator + " ";
		text += entry;
		// Only the displayed text gets commas; entry keeps its dot.
		display.setText(decimalComma ? text.replace('.', ',') : text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calculator_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.calculator_settings) {
			// Opens PreferencesCalculator, the class operate reads its decimal count from.
			startActivity(new Intent(this, PreferencesCalculator.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
