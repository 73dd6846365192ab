/*
 * Shows a dialog fragment with a title, two messages, two text fields and OK/cancel buttons. The
 * factory methods pack every setting into the arguments bundle, and onCreateView reads them back
 * to build the layout. A single static click listener reaches the live dialog through a static
 * weak reference, which onAttach sets and onDetach clears. It reports through OnDialogDoneListener
 * to either the hosting activity or the fragment whose id is in the static fragmentId. OK sends
 * both fields joined together and cancel sends "CANCEL". Typed text survives recreation under the
 * keys "input1" and "input2".
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import java.lang.ref.WeakReference;

public class CustomDialogMessageEdittextNewFile extends CustomDialog {

    /**
     * Shared by all instances: zero makes the activity the receiver, and any other value is looked
     * up with findFragmentById. The factories set it and onAttach re-reads it from the arguments,
     * so the value written last wins.
     */
    static int fragmentId;

    /**
     * Null before attach and after detach, so clicks in those windows do nothing. Because it is
     * static, attaching a second dialog of this class replaces the first one's reference.
     */
    static WeakReference<CustomDialog> yoMismoRef = null;

    // Listener de los botones:
    private static View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Either null check ends the click silently, covering a detached dialog and one
            // already garbage-collected.
            if (yoMismoRef == null)
                return;
            final CustomDialog yoMismo = yoMismoRef.get();
            if (yoMismo == null)
                return;

            // Obtiene el objeto que recibe los datos:
            OnDialogDoneListener listener;
            // Picks the receiver the same way onAttach does; the cast throws ClassCastException if
            // the target does not implement OnDialogDoneListener.
            if (fragmentId != 0)
                listener = (OnDialogDoneListener) yoMismo.getActivity().getFragmentManager().findFragmentById(fragmentId);
            else
                listener = (OnDialogDoneListener) yoMismo.getActivity();

            // Both fields are looked up in the dialog's window on each click rather than kept from
            // onCreateView; the second field is handled only as a TextView here and in
            // onCreateView.
            final EditText input_text1 = (EditText) yoMismo.getDialog().findViewById(R.id.input_text1);
            final TextView input_text2 = (TextView) yoMismo.getDialog().findViewById(R.id.input_text2);
            String text1 = "";
            String text2 = "";
            String text = "";

            // The first field is taken as typed and only the second one is trimmed.
            if (input_text1.getText() != null)
                text1 = input_text1.getText().toString();
            if (input_text2.getText() != null)
                text2 = input_text2.getText().toString().trim();

            // The else belongs to the inner if. Example: text1 "report" and text2 " .txt " give
            // "report.txt". If text1 is empty, text stays "" whatever text2 holds, and an empty
            // text2 yields text1 alone.
            if (!text1.equals(""))
                if (text2.equals(""))
                    text = text1;
                else
                    text = text1+text2;

            // OK reports false with the joined text, and the receiver is called before the dialog
            // is dismissed. Views with other ids fall through and do nothing.
            if (v.getId() == R.id.btn_ok) {
                // Hace el "callback" a la actividad:
                listener.onDialogDone(yoMismo.getTag(), false, text);
                dismissDialogWithEditText(input_text1, input_text2, yoMismo);
            } else if (v.getId() == R.id.btn_cancel) {
                // Cancel sends true and the literal "CANCEL", ignoring anything typed.
                listener.onDialogDone(yoMismo.getTag(), true, "CANCEL");
                dismissDialogWithEditText(input_text1, input_text2, yoMismo);
            }
        }
    };

    /**
     * Retorna una instancia de esta clase.
     *
     * @param titleBackground     Fondo del titulo.
     * @param titleIcon           Icono del titulo.
     * @param title               Texto del titulo.
     * @param okButtonBackground  Background del boton Ok.
     * @param okButtonIcon        Icono del boton Ok.
     * @param okButtonAnim        Animacion del boton Ok.
     * @param okButtonText        Texto del boton Ok.
     * @param cancelButtonBackground Background del boton Cancel.
     * @param cancelButtonIcon    Icono del boton Cancel.
     * @param cancelButtonAnim    Animacion del boton Cancel.
     * @param cancelButtonText    Texto del boton Cancel
     * @return CustomDialogMessageEdittextNewFile object.
     */
    public static CustomDialogMessageEdittextNewFile newInstance(
            int fragmentId,
            int titleBackground,
            int titleIcon,
            String title,
            String message,
            String message2,
            String defaultText1,
            String defaultText2,
            int okButtonBackground,
            int okButtonIcon,
            int okButtonAnim,
            String okButtonText,
            int cancelButtonBackground,
            int cancelButtonIcon,
            int cancelButtonAnim,
            String cancelButtonText
    ) {
        // The delegate builds the bundle and also resets the static fragmentId to 0.
        final CustomDialogMessageEdittextNewFile fragment = newInstance(
                titleBackground,
                titleIcon,
                title,
                message,
                message2,
                defaultText1,
                defaultText2,
                okButtonBackground,
                okButtonIcon,
                okButtonAnim,
                okButtonText,
                cancelButtonBackground,
                cancelButtonIcon,
                cancelButtonAnim,
                cancelButtonText
        );

        // This must come after the delegate call, which would otherwise overwrite it with 0. The
        // argument copy survives recreation, and onAttach restores the static field from it.
        CustomDialogMessageEdittextNewFile.fragmentId = fragmentId;
        fragment.getArguments().putInt("fragmentId", fragmentId);

        return fragment;
    }

    /**
     * Retorna una instancia de esta clase.
     *
     * @param titleBackground     Fondo del titulo.
     * @param titleIcon           Icono del titulo.
     * @param title               Texto del titulo.
     * @param okButtonBackground  Background del boton Ok.
     * @param okButtonIcon        Icono del boton Ok.
     * @param okButtonAnim        Animacion del boton Ok.
     * @param okButtonText        Texto del boton Ok.
     * @param cancelButtonBackground Background del boton Cancel.
     * @param cancelButtonIcon    Icono del boton Cancel.
     * @param cancelButtonAnim    Animacion del boton Cancel.
     * @param cancelButtonText    Texto del boton Cancel
     * @return CustomDialogMessageEdittextNewFile object.
     */
    public static CustomDialogMessageEdittextNewFile newInstance(
            int titleBackground,
            int titleIcon,
            String title,
            String message,
            String message2,
            String defaultText1,
            String defaultText2,
            int okButtonBackground,
            int okButtonIcon,
            int okButtonAnim,
            String okButtonText,
            int cancelButtonBackground,
            int cancelButtonIcon,
            int cancelButtonAnim,
            String cancelButtonText
    ) {
        // This overload never puts "fragmentId" into the bundle, so onAttach reads 0 and the
        // activity becomes the receiver.
        CustomDialogMessageEdittextNewFile.fragmentId = 0;

        final CustomDialogMessageEdittextNewFile fragment = new CustomDialogMessageEdittextNewFile();

        // onCreateView and onSaveInstanceState read these same keys, so renaming a key means
        // changing it in every place.
        final Bundle args = new Bundle();
        args.putInt("titleBackground", titleBackground);
        args.putInt("titleIcon", titleIcon);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("message2", message2);
        args.putInt("okButtonBackground", okButtonBackground);
        args.putInt("okButtonIcon", okButtonIcon);
        args.putInt("okButtonAnim", okButtonAnim);
        args.putString("okButtonText", okButtonText);
        args.putInt("cancelButtonBackground", cancelButtonBackground);
        args.putInt("cancelButtonIcon", cancelButtonIcon);
        args.putInt("cancelButtonAnim", cancelButtonAnim);
        args.putString("cancelButtonText", cancelButtonText);
        args.putString("defaultText1", defaultText1);
        args.putString("defaultText2", defaultText2);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, the cast throws an exception:
        final OnDialogDoneListener listener;
        // The casts below serve only to fail early, while attaching, if the receiver does not
        // implement the interface; their result is not kept.
        fragmentId = getArguments().getInt("fragmentId");
        if (fragmentId != 0)
            listener = (OnDialogDoneListener) activity.getFragmentManager().findFragmentById(fragmentId);
        else
            listener = (OnDialogDoneListener) getActivity();
        // Publishing this instance here lets the static listener find it once the view exists.
        yoMismoRef = new WeakReference<CustomDialog>(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropping the reference turns any later click into a no-op instead of touching a fragment
        // with no activity.
        yoMismoRef = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Only for retained instances: clearing the dismiss message stops the dialog's teardown
        // from reporting a dismissal while the view is destroyed and rebuilt.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deja la ventana cancelable:
        setCancelable(true);
        // No system title is shown, because the layout draws its own title bar.
        setStyle(STYLE_NO_TITLE, R.style.customDialog);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Obtiene la vista (XML) del fragment:
        final View v = inflater.inflate(
                R.layout.dialogbox_message_edittext_newfile,
                container,
                false
        );

        // Ancho del Tablelayout (se pone el ancho minimo en la ventana)
        try {
            // Example: a 1080 px portrait screen gives 918 px (85%), and a 1920 px landscape
            // screen gives 1440 px (75%).
            int mWidth;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mWidth = metrics.widthPixels;

            try {
                // Check orientation:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape
                    mWidth = new Integer((int) (mWidth * .75));
                } else {
                    // portrait
                    mWidth = new Integer((int) (mWidth * .85));
                }
            } catch (Exception e) {
                // If reading the orientation fails it falls back to 75%, and the outer catch
                // leaves the layout's own width.
                mWidth = new Integer((int) (mWidth * .75));
            }
            v.setMinimumWidth(mWidth);
        } catch (Exception e) {
            // Nada
        }

        // Obtiene el color del titulo y su texto:
        final TableLayout title_background = (TableLayout) v.findViewById(R.id.title_background);
        title_background.setBackgroundResource(getArguments().getInt("titleBackground"));

        // Icono del titulo:
        final ImageView icon = (ImageView) v.findViewById(R.id.title_icon);
        icon.setImageResource(getArguments().getInt("titleIcon"));

        // Texto del titulo:
        final TextView text = (TextView) v.findViewById(R.id.title_text);
        text.setText(getArguments().getString("title"));

        // Texto del mensaje:
        final TextView message = (TextView) v.findViewById(R.id.prompt_message);
        message.setText(getArguments().getString("message"));

        final TextView message2 = (TextView) v.findViewById(R.id.prompt_message2);
        message2.setText(getArguments().getString("message2"));

        final Button Button_cancel = (Button) v.findViewById(R.id.btn_cancel);
        final String bText = getArguments().getString("cancelButtonText");
        // Non-blank text is padded with two spaces on each side, so "Save" becomes "  Save  ";
        // null or blank text leaves only the icon.
        if (bText != null && !bText.trim().equals(""))
            Button_cancel.setText("  " + bText + "  ");
        else
            Button_cancel.setText("");
        Button_cancel.setBackgroundResource(getArguments().getInt("cancelButtonBackground"));
        // The icon goes on the left, and 0 puts no drawable on the other sides.
        Button_cancel.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("cancelButtonIcon"), 0, 0, 0);
        Button_cancel.setTextColor(getResources().getColor(R.color.white));
        Button_cancel.setOnClickListener(buttonListener);

        final Button Button_OK = (Button) v.findViewById(R.id.btn_ok);
        final String bText2 = getArguments().getString("okButtonText");
        if (bText2 != null && !bText2.trim().equals(""))
            Button_OK.setText("  " + bText2 + "  ");
        else
            Button_OK.setText("");
        Button_OK.setBackgroundResource(getArguments().getInt("okButtonBackground"));
        Button_OK.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("okButtonIcon"), 0, 0, 0);
        Button_OK.setTextColor(getResources().getColor(R.color.white));
        Button_OK.setOnClickListener(buttonListener);

        // Obtiene el EditText:
        final EditText input_text1 = (EditText) v.findViewById(R.id.input_text1);
        // Saved text takes priority over the defaults; it is written by onSaveInstanceState.
        if (savedInstanceState != null)
            input_text1.setText(savedInstanceState.getCharSequence("input1"));
        else
            input_text1.setText(getArguments().getString("defaultText1"));

        // The OR keeps the input type set by the layout and adds only the no-suggestions flag.
        input_text1.setInputType(input_text1.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Its trimmed content becomes the suffix that the click listener appends to the first
        // field.
        final TextView input_text2 = (TextView) v.findViewById(R.id.input_text2);
        if (savedInstanceState != null)
            input_text2.setText(savedInstanceState.getCharSequence("input2"));
        else
            input_text2.setText(getArguments().getString("defaultText2"));

        input_text2.setInputType(input_text2.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        final int okButtonAnim = getArguments().getInt("okButtonAnim");
        final int cancelButtonAnim = getArguments().getInt("cancelButtonAnim");

        // Obtiene el contexto (desde el activity que muestra el dialogo y no desde
        // el correspondiente dialogo):
        final Activity mContext;
        // Animations load with the activity of the target fragment when one is set, otherwise with
        // this dialog's activity.
        if (fragmentId != 0)
            mContext = getActivity().getFragmentManager().findFragmentById(fragmentId).getActivity();
        else
            mContext = getActivity();

        // 0 means no animation; any other value is passed to loadAnimation as a resource id.
        if (okButtonAnim != 0)
        {
            final Animation animation = AnimationUtils.loadAnimation(mContext, okButtonAnim);
            Button_OK.startAnimation(animation);
        }

        if (cancelButtonAnim != 0)
        {
            final Animation animation = AnimationUtils.loadAnimation(mContext, cancelButtonAnim);
            Button_cancel.startAnimation(animation);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The lookup goes through the activity's view hierarchy; when it returns null, the
        // argument default is saved instead and onCreateView restores that default.
        final EditText input_text1 = (EditText) getActivity().findViewById(R.id.input_text1);
        if (input_text1 != null)
            state.putCharSequence("input1", input_text1.getText());
        else
            state.putCharSequence("input1", getArguments().getString("defaultText1"));

        final TextView input_text2 = (TextView) getActivity().findViewById(R.id.input_text2);
        if (input_text2 != null)
            state.putCharSequence("input2", input_text2.getText());
        else
            state.putCharSequence("input2", getArguments().getString("defaultText2"));
    }

    // Metodo auxiliar para deshabilitar el cursor y cerrar la ventana:
    private static void dismissDialogWithEditText(TextView tv1, TextView tv2, CustomDialog yoMismo) {
        // The cursors are hidden before dismissing, on both the OK and cancel paths.
        tv1.setCursorVisible(false);
        tv2.setCursorVisible(false);
        yoMismo.dismiss();
    }

}
