package com.zalnerio.xscanpet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.database.ColumnVO;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, 
    AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
    
    ScrollView formContainer;
    View root;

    private boolean pwd1Lock,pwd2Lock,pwd3Lock;

    /**
     * Shows a short error toast for a string resource. The getLayoutInflater call only probes the
     * activity: if it fails, a plain Android toast is shown instead of the styled one. If that
     * fails too, for example with no attached activity, the outer catch drops the message without
     * crashing.
     */
    private void toastErrorShort(int id) {
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToastShort(getActivity(), text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }
    
    /**
     * Same fallback chain as toastErrorShort, but with the long duration.
     */
    private void toastError(int id) {
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { }
    }

    /**
     * Same fallback chain for text that is already resolved, shown for the long duration.
     */
    private void toastError(String text) {
        try {
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { }
    }
    
    /**
     * Success toast with the same fallback chain, shown for the short duration.
     */
    private void toastOK(int id) {
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showOkToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
    }
     
    private void toastOK(String text) {
        try {
            try {
                getActivity().getLayoutInflater();
                ToastTools.showOkToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
    }
    
    /**
     * Fills a list column's spinner from its listValues. A column without values keeps whatever
     * adapter the spinner already has.
     */
    private void setSpinnerValues(ColumnVO col, Spinner sp ) {
        if (col.listValues == null) {
            return;
        }else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
                    android.R.layout.simple_spinner_item, col.listValues);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            sp.setAdapter(adapter);
        }
    }
    
    /**
     * Checks the columns in AppConfig.excelCols order and stops at the first invalid one. Only
     * that control gets an error mark and focus; later columns are not checked until it is fixed.
     */
    private boolean validation(){
        // Old error marks are cleared before checking, so a column fixed since the last attempt
        // loses its mark.
        setErrorToNull();
        for (int i=0;i< AppConfig.excelCols.size();i++){
            if (validateColumn(AppConfig.excelCols.get(i), i) == false){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Every control is looked up with its column index as the view id. The form must therefore
     * give each column's control an id equal to its position in excelCols, and that control must
     * be of the class cast here.
     */
    private void setErrorToNull () {
        for (int i=0;i< AppConfig.excelCols.size();i++){
            ColumnVO col = AppConfig.excelCols.get(i);
            String type = col.getData_type();
            
            // These types are edited through a Button that shows the picked value, not through a
            // text field.
            if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_date_now))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_latitude))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button)root.findViewById(i);
                bt.setError(null);
            } else if (type.equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(i);
                // The selected view of a spinner can be null, for example with an empty adapter,
                // so clearing its error is allowed to fail.
                try {
                    TextView tv = ((TextView)sp.getSelectedView());
                    tv.setError(null);
                } catch (Exception e) {}
            } else if (type.equals(getResources().getString(R.string.db_type_checkbox))) {
                CheckBox cb = (CheckBox)root.findViewById(i);
                cb.setError(null);
            } else if (type.equals(getResources().getString(R.string.db_type_5stars))){
                // A rating bar gets no error mark, so there is nothing to clear.
                RatingBar rb = (RatingBar)root.findViewById(i);
            } else {
                EditText et = (EditText) root.findViewById(i);
                et.setError(null); 
            }
        }
      
    }
    
    /**
     * Returns false and marks the control when a required value is blank, when a number column
     * cannot be read as a number, or when a date or hour button holds text of the wrong shape. A
     * column without a type always fails.
     */
    private boolean validateColumn(ColumnVO col, int idx){
        String type = col.getData_type();
        // A null needed flag counts as optional.
        boolean required = col.getNeeded() == null ? false : col.getNeeded();
        if (type == null) {
            return false;
        }
        // Formula columns are skipped before the required check, so they can never block saving.
        if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
            return true;   // there is no control for formula fields.
        }
        if (required == true) {
            if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_date_now))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_latitude))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button)root.findViewById(idx);
                String s = bt.getText().toString();
                if ((s == null)||(s.trim().equals(""))){
                    bt.setError(getResources().getString(R.string.validation_required));
                    try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                    return false;
                }
            } else if (type.equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(idx);
                // For a list column the value checked is the text of the selected spinner row. Any
                // failure while reading it lets the column pass.
                TextView tv = ((TextView)sp.getSelectedView());
                try {
                    String s = tv.getText().toString();
                    if ((s == null) || (s.trim().equals(""))){
                        tv.setError(getResources().getString(R.string.validation_required));
                        try{tv.requestFocus();} catch (Exception e) {}
                        try{focusOnView(formContainer, tv);} catch (Exception e) {}
                        return false;
                        
                    }
                } catch (Exception e) {
                }
            } else if (type.equals(getResources().getString(R.string.db_type_checkbox)) ||  // checkbox control is always right
                        type.equals(getResources().getString(R.string.db_type_5stars))) {
                
            } else {
                EditText et = (EditText) root.findViewById(idx);
                String s = et.getText().toString();
                if ((s == null)||(s.trim().equals(""))){
                    et.setError(getResources().getString(R.string.validation_required));
                    try{et.requestFocus();} catch (Exception e) {}
                    try{focusOnView(formContainer, et);} catch (Exception e) {}
                    return false;
                }
            }
        }
        // This runs whether or not the column is required. An empty field passes, because both
        // number checks accept the empty string.
        if (type.equals(getResources().getString(R.string.db_type_number)) || 
                type.equals(getResources().getString(R.string.db_type_autoincrement)) ||
                type.equals(getResources().getString(R.string.db_type_autodecrement))) {
            EditText et = (EditText)root.findViewById(idx);
            // Both the comma and the point decimal forms are accepted, e.g. "3,5" and "3.5". A
            // value fails only if neither form matches.
            if ((isNumberComma(et.getText().toString()) == false) && (isNumberPoint(et.getText().toString() ) == false))       {
                et.setError(getResources().getString(R.string.validation_notnumer_2));
                try{et.requestFocus();} catch (Exception e) {}
                return false;
            }
        }
        // Blank date text is allowed here. Only non-blank text must parse with the configured date
        // format.
        if (type.equals(getResources().getString(R.string.db_type_date)) || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))) {
            Button bt = (Button) root.findViewById(idx);
            String s = bt.getText().toString();
            if ((s != null) && (!s.trim().equals("")) && isDate(bt.getText().toString())==false) {
                bt.setError(getResources().getString(R.string.validation_default_type_date));
                try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                return false;
            }
        }
        // Blank hour text is allowed here. Only non-blank text must match the H:mm or HH:mm
        // pattern.
        if (type.equals(getResources().getString(R.string.db_type_hour)) || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
            Button bt = (Button) root.findViewById(idx);
            String s = bt.getText().toString();
            if ((s != null) &&(!s.trim().equals("")) && isTime(bt.getText().toString())==false) {
                bt.setError(getResources().getString(R.string.validation_default_type_time));
                try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                return false;
            }
        }
        return true;
   }
    
    /**
     * Scrolls the form so the given view is near the middle, then gives it focus. The offset is
     * found by adding the getTop of each parent up to the scroll view. The view must sit inside
     * the scroll view, or the walk ends in an exception that is only printed.
     */
    private final void focusOnView(final ScrollView scroll,final View view){
        // The walk runs on a new thread. The scroll and the focus are posted back with
        // scroll.post, so they happen on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                 try {
                     int totalHeight = 0;
                     View parent = (View) view.getParent();
                     
                     do {                         
                         if (parent.equals(scroll)) {
                             break;
                         }else{
                             totalHeight += parent.getTop();
                             parent = (View) parent.getParent();
                         }
                     }while (true);
                     
                     // Example: a view with top 40 and bottom 90, inside parents whose tops add up
                     // to 300, gives y1 340 and y2 390. The midpoint is 365, and with a height of
                     // 50 the scroll goes to 315.
                     final int y1 = totalHeight + view.getTop();
                     final int y2 = totalHeight + view.getBottom();
                     scroll.post(new Runnable() {
                         public void run() {
                             final int viewHeight = view.getHeight(); 
                             scroll.smoothScrollTo(0,(y1+y2)/2 - viewHeight);
                             view.requestFocus();
                         }
                     }) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }                  
            }
        }).start();
    }
    
    /**
     * A blank or null time is valid. Otherwise the hour is 0 to 23, with one or two digits, and
     * the minutes are two digits. "7:05" and "23:59" match; "24:00" and "7:5" do not.
     */
    private boolean isTime(String alltimes)    {
        if ( (alltimes == null) || (alltimes.trim().equals(""))) {
            return true;
        }
        try {
            String PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
            Pattern pattern;
            Matcher matcher;
            pattern = Pattern.compile(PATTERN);
            matcher = pattern.matcher(alltimes);
            return matcher.matches();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * A blank or null date is valid. Otherwise the text must parse with AppConfig's date format
     * for this activity. Any parse failure returns false. The Calendar step adds no check of its
     * own.
     */
    private boolean isDate(String d)  {
        if ((d == null) || (d.trim().equals("")) ) {
            return true;
        }
        
        try {
            Date dateTest;
            dateTest = AppConfig.getDateFormat(getActivity()).parse(d);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTest);
            return true;        
        } catch (Exception e) {
            return false;
        }
        
    }
    
    /**
     * Number with an optional sign and an optional comma decimal part, e.g. "-12,50". An empty
     * string counts as valid, but a string of only spaces does not.
     */
    private boolean isNumberComma (String number)
    {
        if ((number == null) || (number.equals("")) )
        {
            return true;
        }
        try
        {
            if (number.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * Same as isNumberComma but with a point as the decimal separator, e.g. "+3.14".
     */
    private boolean isNumberPoint (String number)
    {
        if ((number == null) || (number.equals("")) )
        {
            return true;
        }
        try
        {
            if (number.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * Accepts only the exact strings "0" to "5", with no spaces. A null input throws.
     */
    private boolean is5starsNumber(String n) {
        if (n.equals("0")) {
            return true;
        }
        if (n.equals("1")) {
            return true;
        }
        if (n.equals("2")) {
            return true;
        }
        if (n.equals("3")) {
            return true;
        }
        if (n.equals("4")) {
            return true;
        }
        if (n.equals("5")) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares the trimmed input with the configured true and false checkbox words, ignoring case.
     * A null input throws.
     */
    private boolean isYesNo(String input) {
        if (input.trim().toUpperCase()
                .equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
            return true;
        }
        if (input.trim().toUpperCase()
                .equals(getResources().getString(R.string.checkbox_false).toUpperCase())) {
            return true;
        }
        return false;
    }
   
    
    /**
     * Ask password before saving a new item with a template file
     */
    private void newItemSaveTemplateAskPassword(){
        // The lock flags are shared by all three password methods. They are reset here so that the
        // flags from an earlier action do not carry over.
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_addtemplatefile(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_addtemplatefile(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_addtemplatefile(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            newItemSaveTemplateAction();
            return;
        } else {
        
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            // The dialog only has a confirm button. Dismissing it any other way saves nothing and
            // shows no message.
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        // Any one of the locking passwords is enough. The match is exact and case
                        // sensitive, and the entry is not trimmed.
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            newItemSaveTemplateAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }
    
    /**
     * Ask password before saving a new item to the file
     */
    private void newItemSaveFileAskPassword(){
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_additem(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_additem(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_additem(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            newItemSaveFileAction();
            return;
        }else{  
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            newItemSaveFileAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }
    
    /**
     * Ask password before saving an edited item
     */
    private void editItemSaveAskPassword(){
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_edititem(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_edititem(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_edititem(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            editItemSaveAction();
            return;
        }else{  
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            editItemSaveAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }
}
