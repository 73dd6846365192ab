/*
 * Shows the calculator settings screen loaded from an XML resource and checks every edit of the
 * max-decimals field before it is stored. The listener returns what numberCheck decides, and a
 * false return makes the preference framework drop the new value, so only positive digit strings
 * reach the key that PreferencesCalculator.getMaxDecimals parses.
 */
package com.zalnerio.tools.customviews.calculatorinputview.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.R;

public class PreferencesCalculatorFragment extends PreferenceFragment {

	OnPreferenceChangeListener maxdecimalsListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return numberCheck(newValue);
		}
	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is looked up by a literal key equal to PreferencesCalculator.MAX_DECIMALS, so
		// the two must stay the same.
		addPreferencesFromResource(R.xml.calculator_preferences);
		((EditTextPreference) findPreference("calculator_max_decimals")).setOnPreferenceChangeListener(maxdecimalsListener );
	}

	
	private boolean numberCheck(Object newValue1) {


		Object newValue = newValue1;
		try {

			// Rejects empty text and any non-digit character, so "-3" or "2.5" fail here; "0"
			// passes this test but fails the positive check below.
			if (newValue.toString().equals("") || !newValue.toString().matches("\\d*")) {
				ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_number));
				return false; 
			}
			// A digit string too long for an int, such as "99999999999", throws
			// NumberFormatException and is caught below with the same error toast.
			Integer newValIntsalecima = new Integer(newValue.toString());
			if (newValIntsalecima.intValue() <= 0) {
				ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_number));
				return false; 
			}
		} catch (Exception e) {
			ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_number));
			return false;
		}
		return true;
	}
	
	
}
