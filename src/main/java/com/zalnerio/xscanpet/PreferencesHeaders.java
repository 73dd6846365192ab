/*
 * Hosts the app's settings as a header list of preference screens, and can open one screen
 * directly when the launching intent carries an int extra under SETTING_FRAGMENT. onCreate turns
 * that number into a fragment class name, then either selects the matching header or starts the
 * fragment on its own. The nested fragments each load one XML screen and attach change or click
 * listeners; a change listener that returns false rejects the typed value. The three user
 * passwords must be typed twice before AppConfig stores them, and the help wizard is gated by
 * static lock flags that wizard() sets and startWizard() later reads.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.wizard.WizardTools;

import java.util.List;

public class PreferencesHeaders extends PreferenceActivity {
	
	/**
	 * Holds the requested screen number; stays 0 when there are no extras, and 0 matches no switch
	 * case, so the plain header list is shown.
	 */
	private int screen = 0;
	/**
	 * Static, so one set of flags is shared by every instance; wizard() resets and recomputes
	 * them, and startWizard() reads them when the password dialog is confirmed.
	 */
	public static boolean pwd1Lock = false, pwd2Lock = false, pwd3Lock = false;
	
	/**
	 * Values a caller puts under SETTING_FRAGMENT to choose which screen opens; onCreate maps each
	 * handled value to one fragment class.
	 */
	public static final int USERS = 1;
	public static final int SCANNER = 2;
	public static final int BASIC = 3;
	public static final int COLUMNS = 4;
	public static final int HELP = 5;
	public static final int CLOUD = 6;
	public static final int WIFI = 7;
	public static final int SAVECONFIG = 8;
	public static final int ABOUT = 9;
	public static final int TRANSLATORS = 10;
	public static final int WIZARD = 11;
	public static final int PROJECTS = 12;

	/**
	 * Key of the int extra that onCreate reads; UsersFragment also writes it when it restarts this
	 * activity.
	 */
	public static final String SETTING_FRAGMENT = "SETTING_FRAGMENT";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);			

		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			// getInt returns 0 when the key is absent, so extras without this key behave like no
			// extras at all.
			screen = extras.getInt(SETTING_FRAGMENT);


			// When AppConfig.is720dp is true, switchToHeader selects the matching entry of the
			// loaded header list; otherwise startWithFragment opens that fragment alone. In both
			// cases the class name must also pass isValidFragment.
			if (AppConfig.is720dp(this) ) {
				// Large screens: switch to the requested header
				switch(screen) {
				case USERS: {

					switchToHeader(UsersFragment.class.getName(), null);	


				}break;
				case SCANNER: {

					switchToHeader(ScannerFragment.class.getName(), null);	

				}break;
				case BASIC: {

					switchToHeader(BasicFragment.class.getName(), null);	

				}break;
				case COLUMNS: {
					switchToHeader(ColumnsFragment.class.getName(), null);

				}break;
				case HELP: {

					switchToHeader(HelpFragment.class.getName(), null);	

				}break;
				case CLOUD: {

					switchToHeader(PreferencesCloudFragment.class.getName(), null);

				}break;
				case WIFI: {

					switchToHeader(WifiFragment.class.getName(), null);	

				}break;
				case SAVECONFIG: {

					switchToHeader(SaveConfigFragment.class.getName(), null);	

				}break;
				case ABOUT: {

					switchToHeader(AboutFragment.class.getName(), null);	

				}break;
				case TRANSLATORS: {

					switchToHeader(TranslatorsFragment.class.getName(), null);	

				}break;
				case PROJECTS: {

					switchToHeader(PreferencesProjects.class.getName(), null);	

				}break;

				}      

			} else {

				// Otherwise open the requested fragment directly
				switch(screen) {
				// startWithFragment here gets no argument bundle, no result target and request
				// code 0, so the fragment starts with default state and reports nothing back.
				case USERS: {

					startWithFragment(UsersFragment.class.getName(), null, null, 0);	


				}break;
				case SCANNER: {

					startWithFragment(ScannerFragment.class.getName(), null, null, 0);	

				}break;
				case BASIC: {

					startWithFragment(BasicFragment.class.getName(), null, null, 0);	

				}break;
				case COLUMNS: {

					startWithFragment(ColumnsFragment.class.getName(), null, null, 0);	

				}break;
				case HELP: {

					startWithFragment(HelpFragment.class.getName(), null, null, 0);	

				}break;
				case CLOUD: {

					startWithFragment(PreferencesCloudFragment.class.getName(), null, null, 0);

				}break;
				case WIFI: {

					startWithFragment(WifiFragment.class.getName(), null, null, 0);	

				}break;
				case SAVECONFIG: {

					startWithFragment(SaveConfigFragment.class.getName(), null, null, 0);	

				}break;
				case ABOUT: {

					startWithFragment(AboutFragment.class.getName(), null, null, 0);	

				}break;
				case TRANSLATORS: {

					startWithFragment(TranslatorsFragment.class.getName(), null, null, 0);	

				}break;

				case PROJECTS: {

					startWithFragment(PreferencesProjects.class.getName(), null, null, 0);	

				}break;
				}  
			}
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {

		// Each header declared in this XML names a fragment, and that name must pass
		// isValidFragment or the fragment is not created.
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	public static class ScannerFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Plain screen: every value is saved as entered, with no listener.
			addPreferencesFromResource(R.xml.scanner_preferences);             

		}	 

	}

	public static class AboutFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.about_preferences);             

			// findPreference returns null for a key missing from about_preferences, which would
			// make the next call throw inside onCreate.
			PreferenceScreen myPref = (PreferenceScreen) findPreference("pref_title_zalnerio_email");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// Any exception raised while building or sending the email falls to the catch,
					// which shows the no-email toast instead.
					try{
						String receiver = "contact@mail.example";
						String[] to = {receiver};
						String subject = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.help_pet);

						String body_pre = getResources().getString(R.string.please_help_email);

						// Built one piece at a time; if a step throws, the inner catch keeps
						// whatever prefix was already built, so the body still gets sent.
						String model = "";
						try{
							model = "model="+android.os.Build.MODEL;
							model += " - manufacturer="+android.os.Build.MANUFACTURER;
							model += " - product="+android.os.Build.PRODUCT;
							model += " - sdk="+android.os.Build.VERSION.SDK ;
							model += " - sdk int="+android.os.Build.VERSION.SDK_INT ;
							model += " - device="+android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
						}catch(Exception e){}

						// body_pre is used as the format string, with model as its only argument.
						String body = String.format(body_pre, model);

						IntentsTools.sendEmail(getActivity(), to, subject, body, null,
								"Email", "message/rfc822"); 
					}catch(Exception e){
						Toast.makeText(getActivity(), R.string.no_email_installed, Toast.LENGTH_LONG).show();
					}

					// True marks the click as handled.
					return true;
				}
			});

			myPref = (PreferenceScreen) findPreference("pref_title_zalnerio_share");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// Sends the share text as text/plain through a system chooser so the user
					// picks the target app.
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString( R.string.zalnerio_share_app));
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.zalnerio_share_app_title)));

					return true;
				}
			}); 

		}

	}

	public static class BasicFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.basic_preferences);

			// Each listener below returns false to reject a value; the preference then keeps its
			// previous stored value.
			EditTextPreference startPreference = (EditTextPreference) findPreference("fila_inicio");      
			startPreference.setOnPreferenceChangeListener(filaInicioListener);

			EditTextPreference endPreference = (EditTextPreference) findPreference("fila_fin");      
			endPreference.setOnPreferenceChangeListener(filaFinListener);

			EditTextPreference endfichPlantilla = (EditTextPreference) findPreference("fich_plantilla");      
			endfichPlantilla.setOnPreferenceChangeListener(fichPlantillaListener);

			EditTextPreference endFichResultado = (EditTextPreference) findPreference("fich_resultado");      
			endFichResultado.setOnPreferenceChangeListener(fichResultadoListener);



		}

		/**
		 * Listeners are field initializers, so they exist before onCreate runs and can be attached
		 * there.
		 */
		Preference.OnPreferenceChangeListener filaInicioListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return numberCheck(newValue);

			}
		};

		Preference.OnPreferenceChangeListener filaFinListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return numberCheck(newValue);

			}
		};

		Preference.OnPreferenceChangeListener fichPlantillaListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return fichPlantillaCheck(newValue);

			}
		};

		Preference.OnPreferenceChangeListener fichResultadoListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return fichResultadoCheck(newValue);

			}
		};

		/**
		 * Accepts only text made of digits whose value is above zero. "12" passes; "" and "0"
		 * fail; "-3" fails the regex; "99999999999" matches the regex, but new Integer throws on
		 * overflow, the catch returns false, and the toast names the rejected value.
		 */
		private boolean numberCheck(Object newValue){
			try{

				if(newValue.toString().equals(""))
					throw new RuntimeException();

				if(!newValue.toString().matches("\\d*"))
					throw new RuntimeException();

				Integer i = new Integer(newValue.toString());

				if(i>0)
					return true;
				else
					throw new RuntimeException();

			}catch(Exception e){
				ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_number));
				return false;
			}
		}

		/**
		 * Rejects empty text and any name BasicStorage.isValidFileName refuses; the toast shows
		 * the rejected value.
		 */
		private boolean fichPlantillaCheck(Object newValue){
			String value = newValue.toString();

			if(!value.equals("") && BasicStorage.isValidFileName(value))
				return true;

			ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_template_filename));
			return false;
		}

		/**
		 * Same rule as the template check, with a different error message.
		 */
		private boolean fichResultadoCheck(Object newValue){
			String value = newValue.toString();

			if(!value.equals("") && BasicStorage.isValidFileName(value))
				return true;

			ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_output_filename));
			return false;
		}


	} 

	
	public static class UsersFragment extends PreferenceFragment {
		
		/**
		 * First entry of a password, kept from the change callback until the retype dialog's OK;
		 * the three password listeners share it.
		 */
		String pendingValue = "";
		/**
		 * ctx is passed to the AppConfig setters, and act is the activity that is finished and
		 * restarted after a successful change.
		 */
		Context ctx = null;
		Activity act = null;
		/**
		 * Last retype dialog shown; onDestroy dismisses it so it does not outlive the fragment.
		 */
		AlertDialog dialog = null;
		
		@Override
        public void onDestroy() {
			
			// dialog is still null when no password was edited; the empty catch absorbs that case.
			try{
				dialog.dismiss();
			}catch(Exception e){}
			
			dialog = null;
			
            super.onDestroy();
			
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.users_preferences);             

			// Captured during onCreate because the OK handlers run later and use these references.
			ctx = getActivity().getBaseContext();
			act = this.getActivity();

			// Each new password must be typed twice before it is stored
						
			EditTextPreference pwd1Preference = (EditTextPreference) findPreference("pwd1");    

			// The listener always returns false, so EditTextPreference never saves the typed text
			// itself; the only write is AppConfig.setPwd1 after the retype matches.
			pwd1Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					pendingValue = newValue.toString();

					final String msg = getResources().getString(R.string.retype_pwd);
					final String btnCaptionOk = getResources().getString(R.string.ok);
					String title = getResources().getString(R.string.chapter_pwd1);

					final EditText input = new EditText(preference.getContext());

					dialog = new AlertDialog.Builder(preference.getContext())
							.setTitle(title)
							.setMessage(msg)
							.setView(input)
							.setPositiveButton(btnCaptionOk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									//gets text



									String valor = input.getText().toString();

									// On a mismatch nothing is stored and only an error toast
									// appears; the user must edit the preference again to retry.
									if(valor == null || pendingValue == null || !pendingValue.equals(valor)){
										//error
										ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
										return;
									}

									// Stored only after both entries match exactly, e.g. "abc"
									// then "abc"; "abc" then "abd" stops at the check above.
									AppConfig.setPwd1(ctx, valor);
									ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);
									
									// Finishes, then restarts the same intent with
									// SETTING_FRAGMENT set to USERS, so the activity comes back
									// straight on the users screen.
									act.finish();
									
									Intent intent = act.getIntent();

									Bundle extras = new Bundle();
									extras.putInt(SETTING_FRAGMENT, PreferencesHeaders.USERS);
									intent.putExtras(extras);
									
									act.startActivity(intent);

								}
							}).show();

					// False keeps the preference's own stored value unchanged while the dialog is
					// open, and after it closes.
					return false;

				}
			});
			
			// Same retype flow as pwd1, but the result is stored through AppConfig.setPwd2.
			EditTextPreference pwd2Preference = (EditTextPreference) getPreferenceScreen().findPreference("pwd2");    
				
			pwd2Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						pendingValue = newValue.toString();

						final String msg = getResources().getString(R.string.retype_pwd);
						String title = getResources().getString(R.string.chapter_pwd2);
						final String btnCaptionOk = getResources().getString(R.string.ok);
							
						final EditText input = new EditText(preference.getContext());

						dialog = new AlertDialog.Builder(preference.getContext())
								.setTitle(title)
								.setMessage(msg)
								.setView(input)
								.setPositiveButton(btnCaptionOk, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										//gets text



										String valor = input.getText().toString();

										if(valor == null || pendingValue == null || !pendingValue.equals(valor)){
											//error
											ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
											return;
										}

										AppConfig.setPwd2(ctx, valor);
										ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);

																				
										act.finish();
										
										Intent intent = act.getIntent();

										Bundle extras = new Bundle();
										extras.putInt(SETTING_FRAGMENT, PreferencesHeaders.USERS);
										intent.putExtras(extras);
										
										act.startActivity(intent);
										

									}
								}).show();

						return false;

					}
				});

			
			// Same retype flow, stored through AppConfig.setPwd3; its OK button takes its caption
			// from a different string resource.
			EditTextPreference pwd3Preference = (EditTextPreference) getPreferenceScreen().findPreference("pwd3");    

			pwd3Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					pendingValue = newValue.toString();

					final String msg = getResources().getString(R.string.retype_pwd);
					String title = getResources().getString(R.string.chapter_pwd3);
					final String btnCaptionOk = getResources().getString(R.string.item_button_ok);

					final EditText input = new EditText(preference.getContext());

					dialog = new AlertDialog.Builder(preference.getContext())
							.setTitle(title)
							.setMessage(msg)
							.setView(input)
							.setPositiveButton(btnCaptionOk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									//gets text



									String valor = input.getText().toString();

									if(valor == null || pendingValue == null || !pendingValue.equals(valor)){
										//error
										ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
										return;
									}

									AppConfig.setPwd3(ctx, valor);
									ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);

									act.finish();
									
									Intent intent = act.getIntent();

									Bundle extras = new Bundle();
									extras.putInt(SETTING_FRAGMENT, PreferencesHeaders.USERS);
									intent.putExtras(extras);
									
									act.startActivity(intent);

								}
							}).show();

					return false;

				}
			});

			
			
		}
		

	} 

	/**
	 * Loads no preferences; creating it only hands off to another activity.
	 */
	public static class ColumnsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			//Launch columns menu option

			Intent intent_launch = new Intent(getActivity(),
					MenuOptionActivity.class);

			// 6 is passed unchanged under "menu_position" for MenuOptionActivity to read.
			intent_launch.putExtra( "menu_position", 6 );

			startActivity(intent_launch);

			
			// Closes this settings activity as well, so going back from the launched activity does
			// not return to an empty pane.
			getActivity().finish();
			
		}	 
	 
	} 

	
	public static class WifiFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wifi_preferences);

			// One variable is reused for the three keys; each gets its own validating listener.
			Preference pwdPreference = findPreference("wifi_host");    
			pwdPreference.setOnPreferenceChangeListener(wifiHostListener);

			pwdPreference = findPreference("wifi_port");    
			pwdPreference.setOnPreferenceChangeListener(wifiPortListener);

			pwdPreference = findPreference("wifi_pwd");    
			pwdPreference.setOnPreferenceChangeListener(wifiPwdListener);

		}

		/**
		 * Field initializers again, so the listeners exist when onCreate attaches them.
		 */
		Preference.OnPreferenceChangeListener wifiPwdListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return pwdCheck(newValue);

			}
		};

		Preference.OnPreferenceChangeListener wifiHostListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return ipCheck(newValue);

			}
		};

		Preference.OnPreferenceChangeListener wifiPortListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return numberCheck(newValue);

			}
		};

		/**
		 * Accepts lengths from 1 to 6 inclusive: "abc" passes, while "" and "1234567" are
		 * rejected.
		 */
		private boolean pwdCheck(Object newValue){
			try{

				if(newValue.toString().length()>6 || newValue.toString().length()<1)
					throw new RuntimeException();

				return true;

			}catch(Exception e){
				ToastTools.showErrorToast(getActivity(), R.string.error_invalid_wifipwd);
				return false;
			}
		}

		/**
		 * Only empty text is rejected; any non-empty host text is accepted as entered.
		 */
		private boolean ipCheck(Object newValue){
			try{
				if(newValue.toString().equals(""))
					throw new RuntimeException();

				return true;

			}catch(Exception e){
				ToastTools.showErrorToast(getActivity(), newValue + " " + getResources().getString(R.string.error_invalid_ip));
				return false;
			}
		}

		/**
		 * Same digit and greater-than-zero rule as BasicFragment.numberCheck: "8080" passes, while
		 * "0" or an overflowing number fails. The toast here does not include the rejected value.
		 */
		private boolean numberCheck(Object newValue){
			try{

				if(newValue.toString().equals(""))
					throw new RuntimeException();

				if(!newValue.toString().matches("\\d*"))
					throw new RuntimeException();

				Integer i = new Integer(newValue.toString());

				if(i>0)
					return true;
				else
					throw new RuntimeException();

			}catch(Exception e){
				ToastTools.showErrorToast(getActivity(), R.string.error_invalid_number );
				return false;
			}
		}

	} 



	/**
	 * Like ColumnsFragment, it only starts MenuOptionActivity, here with 1002 under
	 * "menu_position", and closes this activity.
	 */
	public static class SaveConfigFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			//Launch save config menu option

			Intent intent_launch = new Intent(getActivity(),
					MenuOptionActivity.class);

			intent_launch.putExtra( "menu_position", 1002 );

			startActivity(intent_launch);
			
			getActivity().finish();
			
		}	 

	 
	} //SaveConfigFragment

	
	/**
	 * Only clickable item is a contact entry that opens an email draft.
	 */
	public static class TranslatorsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.translators_preferences);             


			PreferenceScreen mypref = (PreferenceScreen) findPreference("pref_title_zalnerio_translators");
			mypref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					try{
						// Subject combines the app name with the translator chapter title; the
						// draft is sent with an empty body.
						String receiver = "contact@mail.example";
						String[] to = {receiver};
						String subject = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.chapter_translator);

						String body = getResources().getString(R.string.please_help_email);

						IntentsTools.sendEmail(getActivity(), to, subject, "", null,
								"Email", "message/rfc822"); 
					}catch(Exception e){
						Toast.makeText(getActivity(), R.string.no_email_installed, Toast.LENGTH_LONG).show();
					}

					return true;
				}
			});


		}	 
	 
	}


	/**
	 * Help screen with four clickable entries: wizard, video tutorials, help email and more info.
	 */
	public static class HelpFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.help_preferences);             

			PreferenceScreen myPref = (PreferenceScreen) findPreference("wzd_p1_title");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// The fragment is passed along so wizard can reach the activity's stored
					// passwords and build its dialog.
					wizard((PreferenceActivity) getActivity(), HelpFragment.this);

					return true;
				}
			});

			myPref = (PreferenceScreen) findPreference("videotutorials");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					videotutorials(getActivity());

					return true;
				}
			});

			myPref = (PreferenceScreen) findPreference("please_help");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					needHelpEmail(getActivity());

					return true;
				}
			});

			myPref = (PreferenceScreen) findPreference("more_info");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					moreinfo(getActivity());

					return true;
				}
			});

		}//onCreate	

		/**
		 * Resets all three lock flags, then sets each one only when its stored password is
		 * non-blank and its wizard flag is true. With no lock set, the wizard starts at once;
		 * otherwise a dialog asks for a code. Example: pwd1 is "1234" with its wizard flag on and
		 * pwd2 is blank, so only pwd1Lock is set.
		 */
		private static void wizard(final PreferenceActivity activity, final PreferenceFragment fragment) {

			pwd1Lock = false;
			pwd2Lock = false;
			pwd3Lock = false;

			//Check the 3 lock codes

			if(AppConfig.getPwd1(fragment.getActivity()) != null && ! AppConfig.getPwd1(fragment.getActivity()).trim().equals("")
					&& AppConfig.getPwd1_wizard(fragment.getActivity()) )
				pwd1Lock = true;

			if(AppConfig.getPwd2(fragment.getActivity()) != null && ! AppConfig.getPwd2(fragment.getActivity()).trim().equals("")
					&& AppConfig.getPwd2_wizard(fragment.getActivity()))
				pwd2Lock = true;

			if(AppConfig.getPwd3(fragment.getActivity()) != null && ! AppConfig.getPwd3(fragment.getActivity()).trim().equals("")
					&& AppConfig.getPwd3_wizard(fragment.getActivity()))
				pwd3Lock = true;

			// Any single active lock is enough to require the dialog.
			if(pwd1Lock || pwd2Lock || pwd3Lock){
				//ask

				final String msg = fragment.getActivity().getString(R.string.pwd_dialog_text);
				String title = fragment.getActivity().getString(R.string.chapter_pwd);
				final String btnCaptionOk = fragment.getActivity().getString(R.string.firsttime_button_ok);

				final EditText input = new EditText(fragment.getActivity());
				new AlertDialog.Builder(fragment.getActivity())
				.setTitle(title)
				.setMessage(msg)
				.setView(input)
				.setPositiveButton(btnCaptionOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//gets text
						String valor = input.getText().toString();

						// Runs at click time and reads the static lock flags, so it relies on the
						// values wizard() set just above.
						startWizard(activity, valor, fragment);
					}
				}).show();
			}//if locked fields
			else
				WizardTools.startWizard(activity);

		}//wizard


		/**
		 * Grants access when the typed code equals the stored code of any active lock. A code
		 * whose lock is off counts for nothing: if pwd2 is "abc" but its wizard flag is false,
		 * typing "abc" is refused.
		 */
		private static void startWizard(PreferenceActivity activity, String password, PreferenceFragment fragment){

			if(password == null){
				ToastTools.showErrorToast(activity, R.string.pwd_dialog_error);
			}else{

				boolean perm = false;

				if(pwd1Lock && password.equals(AppConfig.getPwd1(activity.getApplicationContext())))
					perm = true;

				if(pwd2Lock && password.equals(AppConfig.getPwd2(activity.getApplicationContext())))
					perm = true;

				if(pwd3Lock && password.equals(AppConfig.getPwd3(activity.getApplicationContext())))
					perm = true;

				if(perm) {					
					WizardTools.startWizard(activity);					 
				}
				else
					ToastTools.showErrorToast(activity, R.string.pwd_dialog_error);

			}//else null

		}//StartWizard

		/**
		 * Opens FirstTimeActivity on the page FirstTimeActivity.getMainPage returns; with the flag
		 * set, it is cleared from the task when the task is reset.
		 */
		private static void moreinfo(Activity activity){

			Intent intent_launch = new Intent(activity,
					FirstTimeActivity.class);

			intent_launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent_launch.putExtra("requested_page_key", FirstTimeActivity.getMainPage());

			activity.startActivity(intent_launch);
		}


		/**
		 * Opens the tutorial URL with ACTION_VIEW; any exception, such as no app able to handle
		 * it, is swallowed, so the click then does nothing.
		 */
		private static void videotutorials(Activity act){
			String url = AppConfig.getURLVideotutorials();
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				act.startActivity(intent);
			}catch(Exception e){}
		}//videotutorials

		/**
		 * Same device-details email as the About screen, but static, with the please_help subject,
		 * and built from the given activity's resources.
		 */
		private static void needHelpEmail(Activity act){

			try{
				String receiver = "contact@mail.example";
				String[] to = {receiver};
				String subject = act.getResources().getString(R.string.app_name) + " - " + act.getResources().getString(R.string.please_help);

				String body_pre = act.getResources().getString(R.string.please_help_email);

				String model = "";
				try{
					model = "model="+android.os.Build.MODEL;
					model += " - manufacturer="+android.os.Build.MANUFACTURER;
					model += " - product="+android.os.Build.PRODUCT;
					model += " - sdk="+android.os.Build.VERSION.SDK ;
					model += " - sdk int="+android.os.Build.VERSION.SDK_INT ;
					model += " - device="+android.provider.Settings.Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				}catch(Exception e){}			

				String body = String.format(body_pre, model);

				IntentsTools.sendEmail(act, to, subject, body, null,
						"Email", "message/rfc822"); 
			}catch(Exception e){
				Toast.makeText(act, R.string.no_email_installed, Toast.LENGTH_LONG).show();
			}
		}

	}//HelpFragment


	

	/**
	 * PreferenceActivity asks this before creating a fragment from a header or from an intent.
	 * Only these eleven classes are allowed, which covers every class the onCreate switches name.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return UsersFragment.class.getName().equals(fragmentName)
				|| ScannerFragment.class.getName().equals(fragmentName)
				|| BasicFragment.class.getName().equals(fragmentName)
				|| ColumnsFragment.class.getName().equals(fragmentName)
				|| HelpFragment.class.getName().equals(fragmentName)
				|| PreferencesCloudFragment.class.getName().equals(fragmentName)
				|| WifiFragment.class.getName().equals(fragmentName)
				|| SaveConfigFragment.class.getName().equals(fragmentName)
				|| AboutFragment.class.getName().equals(fragmentName)
				|| TranslatorsFragment.class.getName().equals(fragmentName)
				|| PreferencesProjects.class.getName().equals(fragmentName);
	}

	/**
	 * Home finishes this activity, and the call still falls through to the superclass, whose
	 * return value is passed back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:

			finish();

			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
}
