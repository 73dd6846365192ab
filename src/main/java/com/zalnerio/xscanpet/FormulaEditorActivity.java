/*
 * Lets the user build an arithmetic formula as a drag-and-drop list of cards, one token per card:
 * an operator, a parenthesis, a numeric constant or a numeric spreadsheet column. The formula
 * string is always rebuilt by joining the cards' internal values in list order. After each add,
 * delete or reorder, the string is shown in formulaTV with a green or red background, according to
 * AppConfig.validarFormula. On a fresh start the formula in the intent extra "action" is split by
 * a StreamTokenizer and turned into cards; after recreation the saved formula string is used
 * instead. The adapter reaches back to the activity through a weak reference, and the shared field
 * popupmenuCardId tells the delete menu which card it was opened for.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessageEditNumber2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.extra.dragdroplist.internal.CardDragDropArrayAdapter;
import it.gmariotti.cardslib.library.extra.dragdroplist.view.CardListDragDropView;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardHeaderMonoline;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * 
 * A sophisticated formula editor with drag and drop functionality.
 * You can add fields (number-type) and use mathematical operators (+ - * /) and parentheses
 *
 */
public class FormulaEditorActivity extends Activity implements OnDialogDoneListener {

	// //////////////////////////////////////////////////////////////
	// CONSTANTS
	// //////////////////////////////////////////////////////////////
	
	/* Result code returned together with the formula. */
	public static final int REQUEST_RESULT_SUCCESSFUL = 0x2;       
	/** Intent extra key of the resulting formula. */
	public final static String RESULT = "result_calculator";
	public final static String VALUE = "value_calculator";
	/**
	 * Decimal separators: compared against the locale's number formatting and used to turn a typed
	 * comma into the point the formula uses.
	 */
	public static final String COMMA = ",";
	public static final String POINT = ".";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private final String DECIMAL_IS_POINT = "DECIMAL_IS_POINT";
	private final String POPUP_MENU_CARD_ID = "popupmenuCardId";
	private final String FORMULA_PAR = "formula_par";
	
	/**
	 * Action ids for the add menu, also stored as each card's tipo. MENU_ACTION_FIRST_FIELD must
	 * stay the highest, because column items take ids FIRST_FIELD + index and the listener treats
	 * any id >= 8 as a column.
	 */
	private final int MENU_ACTION_PLUS = 1;
	private final int MENU_ACTION_MINUS = 2;
	private final int MENU_ACTION_MULTIPLY = 3;
	private final int MENU_ACTION_DIVIDE = 4;
	private final int MENU_ACTION_PAR_OPEN = 5;
	private final int MENU_ACTION_PAR_CLOSE = 6;
	private final int MENU_ACTION_CONSTANT = 7;
	private final int MENU_ACTION_FIRST_FIELD = 8;
	
	/**
	 * Fragment tag for the help dialog.
	 */
	private final String DIALOG_HELP = "DIALOG_HELP";
	
	/**
	 * Id of the only item in the per-card menu. It shares its value with MENU_ACTION_PLUS, but it
	 * lives in a different menu with its own listener.
	 */
	final int ACTION_DELETE = 1;
	
	/**
	 * Tag that onDialogDone checks to recognise the result of the constant dialog.
	 */
	private final String DIALOG_CONSTANT = "DIALOG_CONSTANT";
	
	
	
	// /////////////////////////////////////////////////////////
	// ANDROID COMPONENTS: START
	// /////////////////////////////////////////////////////////
	private FloatingActionButton okBtn;
	private FloatingActionButton cancelBtn;
	
	/**
	 * addpopupmenu offers the operators, the constant item and the numeric columns; popupmenu only
	 * offers deleting the card it was opened for.
	 */
	CardPopupMenu addpopupmenu;
	CardPopupMenu popupmenu;
	
	private FloatingActionButton addBtn;

	private TextView formulaTV;
	
	/**
	 * numericColumns is index-aligned with the column items of addpopupmenu: menu id FIRST_FIELD +
	 * i maps to numericColumns.get(i).
	 */
	private MyCardDragDropArrayAdapter mCardArrayAdapter;
	private CardListDragDropView mListView;
	private ArrayList<ColumnVO> numericColumns;
	
	// ///////////////////////////////////////////////
	// VARIABLES
	// ///////////////////////////////////////////////
	// id of the card whose popup menu is shown
	int popupmenuCardId;
	// last id for the cards
	private int mCounterCardId ;
	// character used in decimals ( , or . )
	boolean decimalIsPoint;
	
	/**
	 * Sets up the views, menus and cards list. On first start the formula is loaded from the intent.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.formulaeditor_activity);

		
		// ---------------------------------------------------
		// ACTION BAR
		// ---------------------------------------------------
		try {
			// getActionBar can return null when the theme has no action bar; the try block turns
			// that into a logged exception instead of a crash.
			getActionBar().setTitle(getActionBarTitle());
			getActionBar().setIcon(
					getActionBarDrawable());
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// ---------------------------------------------------
		// DECIMAL
		// ---------------------------------------------------
		try {
			// The detected separator is kept in decimalIsPoint and carried across recreation
			// through the bundle.
			decimalIsPoint = getDecimalIsPointOnLocale();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
				
		// ---------------------------------------------------
		// BUTTONS
		// ---------------------------------------------------
		// ------------------------------------------------------------------------
		cancelBtn = (FloatingActionButton) findViewById(R.id.cancel_button);
		// Wires the three floating buttons: cancel, accept and add.
		cancelBtn.setOnClickListener(cancelButtonListener);

		okBtn = (FloatingActionButton) findViewById(R.id.ok_button);
		okBtn.setOnClickListener(okButtonListener);

		addBtn = (FloatingActionButton) findViewById(R.id.add_button);
		addBtn.setOnClickListener(addButtonListener);


		// ------------------------------------------------------------------------
		
		formulaTV = (TextView) findViewById(R.id.formula);
		
		// ------------------------------------------------------------------------
		// ANIMATE THE FLOATING BUTTON
		// ------------------------------------------------------------------------
		Animation blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show); 
		addBtn.startAnimation(blinkAnimation);  
		addBtn.startAnimation(blinkAnimation);  

		// ---------------------------------------------------
		// addpopupmenu
		// ---------------------------------------------------
		addpopupmenu = new  CardPopupMenu(this,1);
        // Fixed items of the add menu. Their ids are the MENU_ACTION constants that
        // popupmenuListenerMain maps back to tokens.
        CardPopupMenuItem actionItem = new CardPopupMenuItem(MENU_ACTION_PLUS, "+", null);
        addpopupmenu.addActionItem(actionItem);
        
        actionItem = new CardPopupMenuItem(MENU_ACTION_MINUS, "-", null);
        addpopupmenu.addActionItem(actionItem);
        
        actionItem = new CardPopupMenuItem(MENU_ACTION_MULTIPLY, "*", null);
        addpopupmenu.addActionItem(actionItem);
        
        actionItem = new CardPopupMenuItem(MENU_ACTION_DIVIDE, "/", null);
        addpopupmenu.addActionItem(actionItem);
        
        actionItem = new CardPopupMenuItem(MENU_ACTION_PAR_OPEN, "(", null);
        addpopupmenu.addActionItem(actionItem);
        
        actionItem = new CardPopupMenuItem(MENU_ACTION_PAR_CLOSE, ")", null);
        addpopupmenu.addActionItem(actionItem);
        
        // The constant item adds no card directly; it opens a number dialog first.
        actionItem = new CardPopupMenuItem(MENU_ACTION_CONSTANT, getResources().getString(R.string.formula_constant), null);
        addpopupmenu.addActionItem(actionItem);
 
		ListIterator<ColumnVO> iterator = null;
		
		// loads all Excel columns 
		AppConfig.createExcelCols(this);
		
		// AppConfig.excelCols is filled by createExcelCols just above, so that call must come
		// first.
		iterator = AppConfig.excelCols.listIterator();

        // count gives each numeric column its menu offset. For example, if only the 2nd and 5th
        // columns are numeric, they get ids 8 and 9 and sit at numericColumns index 0 and 1.
        int count = 0;
        
        numericColumns = new ArrayList<ColumnVO>();
        
		//-----------------------------------------------
		while( iterator.hasNext()){
		 
			ColumnVO objExcelCol = iterator.next();
        
			// Only numeric data types are offered, since the cards feed an arithmetic formula.
			if (AppConfig.isNumericDataType(getBaseContext(),objExcelCol.getData_type())){
		        
		        // Same "name  (letter)" title format that getTitleCardFormColumn produces, so
		        // restored cards look like cards added from the menu.
		        String actionTitle = objExcelCol.getName_column() + "  (" + objExcelCol.getExcel_col() + ")";
		        
		        actionItem = new CardPopupMenuItem(MENU_ACTION_FIRST_FIELD+count, actionTitle, null);
		        addpopupmenu.addActionItem(actionItem);
		        
		        count++;
		        
		        numericColumns.add(objExcelCol);
		        
			}
		}
		
		// listener for the addpopup menu
		addpopupmenu.setOnActionItemClickListener(popupmenuListenerMain);
        // ---------------------------------------------------
        // popupmenu
        // ---------------------------------------------------
        Drawable deletedrawable = getResources().getDrawable(R.drawable.ic_delete);
        // Single delete entry; its click is handled by popupmenuListener using popupmenuCardId.
        actionItem = new CardPopupMenuItem(ACTION_DELETE, getResources().getString(R.string.deletecol_warning_title), deletedrawable);
        
		popupmenu = new CardPopupMenu(this, 1);
		popupmenu.addActionItem(actionItem);
		
		// listener for the popup menu
		popupmenu.setOnActionItemClickListener(popupmenuListener);
		
		// ---------------------------------------------------
		// Initialize the cards list
		// ---------------------------------------------------
		mCardArrayAdapter = new MyCardDragDropArrayAdapter(getApplicationContext(),this, new ArrayList<Card>());
		mListView = (CardListDragDropView) findViewById(R.id.lista_items);
		mListView.setAdapter(mCardArrayAdapter);
		// Card ids are produced by pre-incrementing this counter, so the first card gets id 1.
		mCounterCardId = 0;
		
		// Only on a fresh start: after recreation onRestoreInstanceState rebuilds the cards from
		// the saved string, so they are not built twice.
		if (icicle == null) {
			
			// A missing extras bundle or "action" key throws inside this block, is logged, and
			// leaves the editor empty.
			try {
				// get the formula from the intent extras
				String formula_str = getIntent().getExtras().get("action").toString().toUpperCase();
				
				// calculate formula
				calculateFormulaTV(formula_str);
				
				// convert formula string to cards
				setFormulaToCards(formula_str);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
	
	/**
	 * Subclasses can override these two hooks to change the action bar icon and title.
	 */
	protected int getActionBarDrawable() {
		return R.drawable.ic_function_dark;
	}
	
	protected int getActionBarTitle() {
		return R.string.formula_builder;
	}


	// ======================================================================================================
    // METHODS
    // ======================================================================================================
	/**
	 * 
	 * Returns the decimal character you should use on this moment of the
	 * execution.
	 * 
	 * @return "," o "."
	 */
	public static String getLocaleDecimalPoint() {
		// Formats 1.01 with the pattern "0.00" in the default locale, giving for example "1.01" or
		// "1,01". Any result containing "." returns POINT; every other result falls back to COMMA.
		DecimalFormat formatter = new DecimalFormat("0.00");

		String valorNumerico = formatter.format(1.01);
		if (valorNumerico.contains(POINT))
			return POINT;
		return COMMA;
	}
	
	/**
	 * True when the locale does not use a comma as decimal separator
	 * @return 
	 */
	public static boolean getDecimalIsPointOnLocale(){
		// Inverse of the COMMA check, so any locale that does not format with a comma counts as
		// using a point.
		if (getLocaleDecimalPoint().equals(COMMA)){
			return false;
		}
		return true;
	}
	

	// ======================================================================================================
	// HELP
	// ======================================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the help entry to the action bar.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only action_help is handled here; every other item goes to the default handling.
	    switch (item.getItemId()) {
	        case R.id.action_help:
	        	showActionBarHelp();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the standard help dialog
	 */
	private void showActionBarHelp() {

		// Help dialog with the help layout and the two tutorial URLs from AppConfig, shown under
		// DIALOG_HELP.
		android.app.FragmentManager fragmentManager = getFragmentManager();
		
		android.app.FragmentTransaction ft = fragmentManager.beginTransaction();
		
		CustomDialogHelpWithVideoTutorial cDialogAction = CustomDialogHelpWithVideoTutorial.newInstance(
				getResources().getString(R.string.help_pet),
				R.layout.formulaeditor_activity_help,
				AppConfig.getURLQuickStartTutorial(),
				AppConfig.getURLBasicFeaturesTutorial());
		
		cDialogAction.show(ft, DIALOG_HELP);

	}
	
	

	// ======================================================================================================
    // EVENT TREATMENT
    // ======================================================================================================	

	/**
	 * Dialog event
	 * @param String tag
	 * @param CharSequence text - CharSequence data to be returned as the required CharSequence type. 
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence
			text) {
		
		// ---------------------------------------------------------------------------------------------------
		// CONSTANT
		// ---------------------------------------------------------------------------------------------------
		if(tag.equals(DIALOG_CONSTANT)){
			// A cancelled dialog, null text or blank text adds nothing.
			if (!cancelled && text != null && !text.toString().trim().equals("")){
				
				// Trimmed copy used for validation and as the card's internal value; the untrimmed
				// text becomes the visible title.
				String textStr = text.toString().trim();
				
				// accept a comma as decimal separator
				if (textStr.contains(COMMA)){
					// Example: "3,5" becomes "3.5", so isNumberPoint accepts it and the formula
					// always uses points.
					textStr = textStr.replace(COMMA, POINT);
				}
				
				// For input " 3,5" this adds a card titled " 3,5" whose internal value is "3.5";
				// non-numbers only get an error toast.
				if (isNumberPoint(textStr)){
					addCard(text.toString(), textStr, MENU_ACTION_CONSTANT);
				}else{
					ToastTools.showErrorToast(this,getResources().getString(R.string.validation_notnumer_2));
				}
			}
		}
	}

	/**
	 * True when is null, empty or a number with comma (",") as a decimal divider
	 * @param stringNumber
	 * @return 
	 */
	private boolean isNumberComma(String stringNumber) {
		// allow empty string
		try {
			if (stringNumber == null || stringNumber.equals("")) {
				return true;
			}
			// match a number with COMMA as decimal point
			if (stringNumber.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+")) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	* True when is null, empty or a number with point (".") as a decimal divider
	* @param stringNumber
	* @return
	*/
	private boolean isNumberPoint(String stringNumber) {
		// allow empty string
		try {
			if (stringNumber == null || stringNumber.equals("")) {
				return true;
			}
			// match a number with POINT as decimal point
			if (stringNumber.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}


	@Override
	public void onDestroy() {
		// Clean up our popupmenu reference
		addpopupmenu = null;
		// Drops the menu references on destroy; they were already dismissed in onStop.
		popupmenu = null;
		super.onDestroy();

	}

	@Override
	public void onStop() {
		// close the popup menus
		try {
			// Any exception from dismiss is swallowed, so onStop always reaches super.onStop.
			addpopupmenu.dismiss();
		} catch (Exception e) {
		}
		try {
			popupmenu.dismiss();
		} catch (Exception e) {
		}
		super.onStop();
	
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves instance variables into a bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save all parents variables
		super.onSaveInstanceState(outState);

		// The cards are saved as their formula string and rebuilt by setFormulaToCards on restore,
		// together with the separator flag and the card id of the open menu.
		if (outState != null) {
			outState.putBoolean(DECIMAL_IS_POINT, decimalIsPoint);
			outState.putInt(POPUP_MENU_CARD_ID, popupmenuCardId);
			outState.putString(FORMULA_PAR, getFormulaFromCards());
		}

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore order: cards first, then the formula display. Any parsing failure is only
			// logged.
			decimalIsPoint = savedInstanceState.getBoolean(DECIMAL_IS_POINT);
			popupmenuCardId = savedInstanceState.getInt(POPUP_MENU_CARD_ID);
			String formu_par_str = savedInstanceState.getString(FORMULA_PAR);
			
			try {
				// set cards
				setFormulaToCards(formu_par_str);
				// calculate
				calculateFormulaTV(formu_par_str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ======================================================================================================
    // EVENTS SETTINGS
    // ======================================================================================================
	private final View.OnClickListener okButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// validate formula
			if (AppConfig.validarFormula(FormulaEditorActivity.this, getFormulaFromCards())){
			
				// return the formula and quit
				returnResultOperation();
				
			}else{
				ToastTools.showErrorToast(FormulaEditorActivity.this,getResources().getString(R.string.validation_column_formula_2));
			}
		}
	};


	/**
	 * Finishes without calling setResult, so the caller gets Android's default canceled result.
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// quit without result
			finish();
		}
	};
	
	/**
	 * Opens the add menu anchored to the add button.
	 */
	private final View.OnClickListener addButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show the menu of items to add
			addpopupmenu.show(v);
		}
	};
	
	

	
	
	
	// ------------------------------------------------
	// MENU ( WITH CARDSLIB LIBRARY )
	// ------------------------------------------------
	// --------------------------------------------------
	// calling menu listener
	private CardPopupMenu.OnActionItemClickListener popupmenuListenerMain = new CardPopupMenu.OnActionItemClickListener() {
		
		@Override
		public void onItemClick(
				CardPopupMenu source, int position, int actionId) {

			// For operators and parentheses, the title and the internal value are the same symbol,
			// and the action id becomes the card's tipo.
			switch (actionId) {
			case MENU_ACTION_PLUS:
				addCard("+", "+", actionId);
				break;
				
			case MENU_ACTION_MINUS:
				addCard("-", "-", actionId);
				break;
				
			case MENU_ACTION_MULTIPLY:
				addCard("*", "*", actionId);
				break;
				
			case MENU_ACTION_DIVIDE:
				addCard("/", "/", actionId);
				break;
				
			case MENU_ACTION_PAR_OPEN:
				addCard("(", "(", actionId);
				break;
				
			case MENU_ACTION_PAR_CLOSE:
				addCard(")", ")", actionId);
				break;
				
			case MENU_ACTION_CONSTANT:
				// ask for the constant value
				askForConstant();		
				// The constant card is added later, in onDialogDone, once the user confirms a
				// number.
				break;
				
			default:
				break;
			}
			
			// excel columns
			if (actionId >= MENU_ACTION_FIRST_FIELD){
				addCard("" + numericColumns.get(actionId-MENU_ACTION_FIRST_FIELD).getName_column()
				+ "  ("
				+ numericColumns.get(actionId-MENU_ACTION_FIRST_FIELD).getExcel_col()
				+ ")", numericColumns.get(actionId-MENU_ACTION_FIRST_FIELD).getExcel_col(), MENU_ACTION_FIRST_FIELD);
			}
		
		}
	};
	// --------------------------------------------------
	// --------------------------------------------------
	// deleting menu listener
	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
		
		@Override
		public void onItemClick(
				CardPopupMenu source, int position, int actionId) {

			switch (actionId) {
			case ACTION_DELETE:
				// popupmenuCardId was set by the adapter just before the menu opened. A value of
				// -1, or a card that is already gone, gives null and nothing is removed.
				final Card card = mCardArrayAdapter.getCardById(popupmenuCardId);
				
				if (card != null){
					// remove card 
					mCardArrayAdapter.remove(card);
					// Refreshes the list, then re-derives and re-validates the formula without the
					// removed card.
					mCardArrayAdapter.notifyDataSetChanged();
					
					// calculate formula with the new cards list and show it on screen
					calculateFormulaTV(getFormulaFromCards());
				}
		        break;
		        
			default:
				break;
			}
			
		}
	};
	

	// ///////////////////////////////////////////////////////
	// AUXILIAR METHODS
	// ///////////////////////////////////////////////////////
	
	
	// class MyCard
	public static class MyCard extends Card {
		
		/**
		 * id mirrors the string id given through setId; tipo is the MENU_ACTION that created the
		 * card; internalValue is the token joined into the formula; mainTitle is the header text.
		 */
		int id;
		int tipo;
		String internalValue ;
		String mainTitle;
		
		public MyCard(Context context) {
			// Inflates the card's inner layout; the header added by setCardHeader carries the
			// visible title.
			super(context, R.layout.card_scanpet_templatefield_inner_layout);
		}
		
		/**
		 * Nothing to bind, because the title is shown by the header.
		 */
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
		}
		

	}
	
	
	/**
	 * Constant selector
	 */
	private void askForConstant() {

		// The constant string serves as both dialog caption and default text.
		String textTitle = getResources().getString(R.string.formula_constant);
		String defaultText = getResources().getString(R.string.formula_constant);

		android.app.FragmentManager fragmentManager = getFragmentManager();
		
		android.app.FragmentTransaction ft = fragmentManager.beginTransaction();
		
		// A number-entry dialog with accept and cancel buttons. Its result comes back through
		// onDialogDone under the DIALOG_CONSTANT tag.
		CustomDialogMessageEditNumber2Buttons cDialogAction = CustomDialogMessageEditNumber2Buttons
				.newInstance(
						0, // flags
						R.drawable.dialogbox_shape_rect_material_blue, // header
						R.drawable.ic_border_color, // LeftIcon
						textTitle, // caption
						defaultText, // text
						"", // placeHolder
						R.drawable.dialogbox_shape_circle_material_green, // buttonRightShape
						R.drawable.ic_action_accept, // buttonRightIcon
						R.anim.dialogbox_zoom_blink, // buttonRightAnimation
						null, // buttonRightAnimationOnClickListener
						R.drawable.dialogbox_shape_circle_material_red, // buttonLeftShape
						R.drawable.ic_action_cancel, // buttonLeftIcon
						0, // buttonLeftAnimation
						null); // buttonLeftAnimationOnClickListener

		cDialogAction.show(ft, DIALOG_CONSTANT);

	}
	
	/**
	 * Adds field card to the end of the list
	 */
	private  void addCard(String mainText, String value, int code){
		
		// Pre-increment, so each card added since the last reset gets a new, positive id;
		// getCardById relies on these ids.
		mCounterCardId++;
		
		mCardArrayAdapter.addCard(this, mainText, value, code, mCounterCardId);

		// Refreshes the list, then rebuilds and revalidates the formula, so the display follows
		// every single addition.
		mCardArrayAdapter.notifyDataSetChanged();
		
		String formulaStr = getFormulaFromCards();
		
		calculateFormulaTV(formulaStr);
		
	}
	

	/**
	 * Returns the formula the user has built to the calling activity and quits. 
	 */
	private void returnResultOperation(){
		
		// The formula is built from the cards in their current, possibly drag-reordered, order.
		String formulaStr = getFormulaFromCards();
		
		Intent data = new Intent();

		// put the formula in the intent

		data.putExtra(RESULT, formulaStr);

		setResult(REQUEST_RESULT_SUCCESSFUL, data);
		
		// returns  the value to the caller
		AppConfig.barcode = formulaStr;
		setResult(-88);        
        
        
		// Closes the editor so the caller gets the result.
		finish();

	}
	
	/**
	 * Concatenates the internal values of all cards into the formula string.
	 */
	private String getFormulaFromCards(){

		// Walks the adapter in display order and upper-cases each value. For example, cards "(",
		// "b", "+", "2", ")" give "(B+2)". A card whose value throws (for example a null value) is
		// logged and left out.
		StringBuffer strbBuffer = new StringBuffer();
		
		MyCard cardict = null;
		
		for (int i=0; i< mCardArrayAdapter.getCount(); i++){
			
			// Every card in this adapter is created by MyCardDragDropArrayAdapter.addCard, so the
			// cast to MyCard holds.
			cardict = (MyCard)mCardArrayAdapter.getItem(i);
			
			try {
				strbBuffer.append(cardict.internalValue.toUpperCase());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return strbBuffer.toString();
		
	}
	
	
	/**
	 * Add the cards for the tokens of the formula string
	 * @param formu_par_str
	 */
	private void setFormulaToCards(String formu_par_str) {

		// A null string, for example a missing saved formula, adds no cards.
		if (formu_par_str == null){
			return;
		}
		
		// set cards-equations always with points
		mCounterCardId = 0;
		// Resets card ids to start at 1 again, and turns commas into points so "3,5" is read as
		// the single number 3.5.
		formu_par_str = formu_par_str.replace(',', '.');
		
		// Column letters from resources: a token equal to one of them becomes a column card
		// instead of a constant.
		String[] mTitles = getResources().getStringArray(
				R.array.columnas_excel);
		
		List<String> lista_excel_letters = Arrays.asList(mTitles);


		// process formula
		List<String> tokens;
		try {
			// If tokenizing fails, the error is logged and no cards are added.
			tokens = tokenize(formu_par_str);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		if (tokens == null || tokens.size() == 0) return;

		ListIterator<String> litr = tokens.listIterator(); 
		
		while (litr.hasNext()){
			
			String token = litr.next();
			
			if (token == null) continue;
		
			// The display symbols × and ÷ are stored as the engine operators * and /.
			if (token.equals("+")){
				addCard("+", "+", MENU_ACTION_PLUS);
				
			}else if (token.equals("-")){
				addCard("-", "-", MENU_ACTION_MINUS);
				
			}else if (token.equals("*") || token.equals("×")){
				addCard("*", "*", MENU_ACTION_MULTIPLY);
				
			}else if (token.equals("/") || token.equals("÷")){
				addCard("/", "/", MENU_ACTION_DIVIDE);
				
			}else if (token.equals("(")){
				addCard("(", "(", MENU_ACTION_PAR_OPEN);
				
			}else if (token.equals(")")){
				addCard(")", ")", MENU_ACTION_PAR_CLOSE);
				
			}else{
				
				// Column token: the title comes from AppConfig.excelCols when that letter is
				// configured; otherwise the bare letter, such as "C", is shown.
				if(isColumn(token, lista_excel_letters)){
					
					String card_title = getTitleCardFormColumn(token);
					
					if (card_title != null){
						addCard(card_title, token, MENU_ACTION_FIRST_FIELD);
					}else{
						addCard(token, token, MENU_ACTION_FIRST_FIELD);
					}
					
					
				}else{
					// Any other token becomes a constant card: numbers such as "2.5", and words
					// that are not column letters.
					addCard(token, token, MENU_ACTION_CONSTANT);
				}
			}
			
		}
		
	}


	/**
	 * @param content
	 * @return
	 * @throws IOException
	 */
	private List<String> tokenize(String content) throws IOException {
	    // StreamTokenizer by default parses numbers, treats letters (and characters 160–255) as
	    // word characters, treats '-' as part of numbers and '/' as a comment start.
	    StreamTokenizer st = new StreamTokenizer(new StringReader(content));

	    // Making '-' and '/' ordinary gives each its own one-character token. For × and ÷, which
	    // fall in the default word range, it keeps "A×B" from reading as one word.
	    st.ordinaryChar('-');
	    st.ordinaryChar('/');
	    st.ordinaryChar('×');
	    st.ordinaryChar('÷');
	    // Makes sure slashes never start comments, so text after a "/" is never dropped.
	    st.slashSlashComments(false);
	    st.slashStarComments(false);

	    List<String> tokens = new ArrayList<String>();
	    String tok;
	    
	    while (st.nextToken() != StreamTokenizer.TT_EOF) {
	        switch(st.ttype){
	                case StreamTokenizer.TT_NUMBER:
	                    // nval is a double, so "2" comes back as 2.0; cutting ".0" restores "2",
	                    // while "2.5" is kept as it is.
	                    tok = String.valueOf(st.nval);
	                    if (tok.endsWith(".0") && tok.length() >2 ) 
	                       tok = tok.substring(0, tok.length()-2);
	                    tokens.add(tok);
	                    break;
	                case StreamTokenizer.TT_WORD:
	                    tokens.add(st.sval);
	                    break;
	                default:
	                    // Any ordinary character, such as '+', '*' or '(', is returned as its
	                    // one-character string.
	                    tokens.add(String.valueOf((char) st.ttype));
	        }
	    }
	    return tokens;
	}
	
	
	/**
	 * 
	 * @param str_col
	 * @param lista_excel_letters
	 * @return
	 */
	private boolean isColumn(String str_col,List<String> lista_excel_letters){
		
		// Exact, case-sensitive comparison of the token with each configured column letter;
		// returns true on the first match.
		ListIterator<String> litr = lista_excel_letters.listIterator(); 
		
		while (litr.hasNext()){
			
			String excel_col = litr.next();
			
			if (excel_col != null && excel_col.equals(str_col)) return true;
			
		}
		
		return false;
	}
	
	/**
	 * Calculate card tittle when it is a column
	 * @param str_col
	 * @return
	 */
	private String getTitleCardFormColumn(String str_col){
		
		ListIterator<ColumnVO> iterator = null;
		
		// Returns the first column whose letter equals str_col, titled in the same format as the
		// add menu, or null when no column matches.
		iterator = AppConfig.excelCols.listIterator();
		
		while( iterator.hasNext()){
			ColumnVO objExcelCol = iterator.next();
			
			if (objExcelCol.getExcel_col().equals(str_col)){
				return "" + objExcelCol.getName_column() + "  (" + objExcelCol.getExcel_col() + ")";
			}
			
		}
			
		return null;
	}
	

	/**
	 * Shows the formula and marks whether it is valid
	 * @param formula_str 
	 */
	private void calculateFormulaTV(String formula_str){
	
		// replace visual characters to engine ones
		formula_str = formula_str.replace("×", "*");
		formula_str = formula_str.replace("÷", "/");
		
		// The background is green when AppConfig.validarFormula accepts the formula, red
		// otherwise; an empty formula gets whatever validarFormula returns for it.
		formulaTV.setText(formula_str);
		
		
		if (AppConfig.validarFormula(this.getBaseContext(),formula_str)){
			// green background when the formula is valid
			formulaTV.setBackgroundResource(R.drawable.textview_material_green);
			
		}else{
			formulaTV.setBackgroundResource(R.drawable.textview_material_red);
		}
		
		
	}
	
	
	// --------------------------------------------------------------
	// DRAG AND DROP LAYOUT
	// --------------------------------------------------------------
	
    public static class MyCardDragDropArrayAdapter extends CardDragDropArrayAdapter{
    	
    	/**
    	 * Holds the activity only weakly. Each callback checks get() for null and does nothing
    	 * once the activity is gone.
    	 */
    	WeakReference<FormulaEditorActivity> fragRef;

    	
		public MyCardDragDropArrayAdapter(Context context,FormulaEditorActivity activity,
				List<Card> cards) {
			super(context, cards);
			// parent
			fragRef = new WeakReference<FormulaEditorActivity>(activity);
		}
		
		@Override
		public void swapItems(int positionOne, int positionTwo) {
				
			Card card = getItem(positionOne);
			
			// Moves the card in the list; the formula is then re-derived from the new order.
			super.swapItems(positionOne, positionTwo);
			
			try {
				// calculate formula with the new cards list and show it on screen
				FormulaEditorActivity fragment = (FormulaEditorActivity) fragRef.get();
				if (fragment != null){
					// A swap can change the formula's meaning (for example "A-B" becomes "B-A"),
					// so it is recalculated and revalidated at once.
					fragment.calculateFormulaTV(fragment.getFormulaFromCards());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		/**
		 * Get the card that has a specific field id
		 * @param cardId
		 * @return
		 */
		private Card getCardById(int cardId){
			// Linear scan comparing each card's string id with the number given. It returns the
			// first match, or null when there is none (for example for id -1).
			for (int i=0;i< getCount(); i++){
				// retrieve card by position
				Card tempCard = getItem(i);
				if (tempCard.getId() != null && tempCard.getId().equals(""+cardId)){
					return tempCard;
				}
			}
			return null;
		}
		
		/**
		 * Adds a new card
		 * @param context
		 * @param title
		 * @param internaltitle
		 * @param tipo1
		 * @param cardId
		 */
		public  void addCard(Context context,String title, String internaltitle,int tipo1, int cardId){
			
			// Copies the display title, internal token, tipo and numeric id onto the new card. The
			// string id from setId is what getCardById compares.
			MyCard card = new MyCard(context);
			card.internalValue = internaltitle;
			card.mainTitle = title;
			card.tipo = tipo1;
			card.id = cardId;
			card.setId(""+cardId);
			
			// The header with its menu button must be attached before the card is added to the
			// list.
			setCardHeader(card);
			
	        //Add the new Card to the List
	        super.add(card);
			
		}
		
		/**
		 * Encapsulates a common Card header setup process
		 * @param card
		 */
		private void setCardHeader(MyCard card){

	        // One-line header with an overflow button; tapping the button opens the delete menu
	        // for that card.
	        CardHeaderMonoline cardHeader = new CardHeaderMonoline (getContext());
	        cardHeader.setTitle(card.mainTitle);
	        cardHeader.setOtherButtonVisible(true);
	        cardHeader.setOtherButtonDrawable(R.drawable.card_menu_button_overflow);
       	
	        cardHeader.setOtherButtonClickListener(
	                new CardHeader.OnClickCardHeaderOtherButtonListener() {
	                    @Override
	                    public void onButtonItemClick(Card card1, View view) {
	                        createPopupMenu(card1,view);
	                    }
	                }
	        );
	        
	        // Attaches the header. The click and long-click listeners below reach the activity
	        // only through fragRef.
	        card.addCardHeader(cardHeader);
	        
	            //Set card on click listener
	        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
            	try {
					// A plain click is forwarded to clickOnCardListener, which does nothing.
					FormulaEditorActivity fragment = (FormulaEditorActivity) fragRef.get();
					if (fragment != null){
						clickOnCardListener(fragment,((MyCard)card).id,((MyCard)card).mainTitle, ((MyCard)card).tipo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

            }
	        });
	        
	        // on long click listener
	        card.setOnLongClickListener(new Card.OnLongCardClickListener() {
				
				@Override
				public boolean onLongClick(Card card, View view) {
					try {
						FormulaEditorActivity fragment = (FormulaEditorActivity) fragRef.get();
						if (fragment != null){
							longClickOnCardListener(fragment, view, ((MyCard)card).id);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning true marks the long click as consumed.
					return true;
				}
			});
	      
		}
		
		private void createPopupMenu(Card card, View view){
			
			try {
				FormulaEditorActivity fragment = (FormulaEditorActivity) fragRef.get();
				if (fragment != null){
					// remember which card the menu belongs to
					if (card != null){
						// Records which card the menu belongs to before showing it; -1 never
						// matches, because card ids start at 1.
						fragment.popupmenuCardId = ((MyCard)card).id;
					}else{
						fragment.popupmenuCardId = -1;
					}
					fragment.popupmenu.show(view);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Shows the popup menu for the long-clicked card
		 * @param view
		 */
		private void longClickOnCardListener(FormulaEditorActivity fragment, View view, int cardId){
			// A long click opens the same delete menu as the header button, for the long-clicked
			// card.
			fragment.popupmenuCardId = cardId;
			fragment.popupmenu.show(view);
		}

		
		/**
		 * Card click handler, does nothing
		 */
		private void clickOnCardListener(FormulaEditorActivity fragment,int cardId, String mainTitle, int type){
		}
	
		
	}
	
}
