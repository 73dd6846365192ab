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

/**
 * Dialog fragment with a title, a message, one text field and OK/Cancel buttons. The result goes
 * through OnDialogDoneListener to the fragment with id fragmentId, or to the host activity when
 * fragmentId is 0.
 */
public class CustomDialogMessageEdittext2Buttons extends CustomDialog {

    /**
     * This is static, so it is shared by every instance of the class. Each newInstance call
     * overwrites it, which means only one dialog of this class should be live at a time.
     */
    static int fragmentId;

    /**
     * The listener is static and holds the live dialog only through this weak reference. It is set
     * in onAttach and cleared in onDetach, so a click after detach does nothing.
     */
    static WeakReference<CustomDialog> yoMismoRef = null;

    // Listener de los botones:
    private static View.OnClickListener buttonListener = new View.OnClickListener() {
        // The result is reported to the listener before dismiss. Reversing the order would dismiss
        // first, and the listener would then see a dialog already closing.
        public void onClick(View v) {
            if (yoMismoRef == null)
                return;
            final CustomDialog yoMismo = yoMismoRef.get();
            if (yoMismo == null)
                return;

            // Obtiene el objeto que recibe los datos:
            OnDialogDoneListener listener;
            // This is the same target rule as in onAttach. A nonzero id whose fragment is gone
            // gives a null listener, and the callback below then throws.
            if (fragmentId != 0)
                listener = (OnDialogDoneListener) yoMismo.getActivity().getFragmentManager().findFragmentById(fragmentId);
            else
                listener = (OnDialogDoneListener) yoMismo.getActivity();

            // The field is looked up in the dialog window rather than in a stored view, so the
            // static listener keeps no reference to any view.
            final EditText input_text = (EditText) yoMismo.getDialog().findViewById(R.id.input_text);

            if (v.getId() == R.id.btn_ok) {
                // Hace el "callback" a la actividad:
                listener.onDialogDone(yoMismo.getTag(), false, input_text.getText());
                dismissDialogWithEditText(input_text, yoMismo);
            } else if (v.getId() == R.id.btn_cancel) {
                // On cancel, the literal "CANCEL" replaces the text. Receivers must use the cancel
                // flag, not the text, because a user could type "CANCEL".
                listener.onDialogDone(yoMismo.getTag(), true, "CANCEL");
                dismissDialogWithEditText(input_text, yoMismo);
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
     * @return CustomDialogMessageEdittext2Buttons object.
     */
    public static CustomDialogMessageEdittext2Buttons newInstance(
            int fragmentId,
            int titleBackground,
            int titleIcon,
            String title,
            String message,
            String defaultText,
            int okButtonBackground,
            int okButtonIcon,
            int okButtonAnim,
            String okButtonText,
            int cancelButtonBackground,
            int cancelButtonIcon,
            int cancelButtonAnim,
            String cancelButtonText
    ) {
        // The overload without the id resets fragmentId to 0. It must therefore run before the
        // assignment below, or the id would be lost.
        final CustomDialogMessageEdittext2Buttons fragment = newInstance(
                titleBackground,
                titleIcon,
                title,
                message,
                defaultText,
                okButtonBackground,
                okButtonIcon,
                okButtonAnim,
                okButtonText,
                cancelButtonBackground,
                cancelButtonIcon,
                cancelButtonAnim,
                cancelButtonText
        );

        CustomDialogMessageEdittext2Buttons.fragmentId = fragmentId;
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
     * @return CustomDialogMessageEdittext2Buttons object.
     */
    public static CustomDialogMessageEdittext2Buttons newInstance(
            int titleBackground,
            int titleIcon,
            String title,
            String message,
            String defaultText,
            int okButtonBackground,
            int okButtonIcon,
            int okButtonAnim,
            String okButtonText,
            int cancelButtonBackground,
            int cancelButtonIcon,
            int cancelButtonAnim,
            String cancelButtonText
    ) {
        // A call without a target id routes results to the activity, even if an earlier dialog
        // used a fragment.
        CustomDialogMessageEdittext2Buttons.fragmentId = 0;

        // All settings travel in the arguments Bundle so they survive recreation of the fragment.
        // The keys must match the getArguments reads in onCreateView.
        final CustomDialogMessageEdittext2Buttons fragment = new CustomDialogMessageEdittext2Buttons();

        final Bundle args = new Bundle();
        args.putInt("titleBackground", titleBackground);
        args.putInt("titleIcon", titleIcon);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("okButtonBackground", okButtonBackground);
        args.putInt("okButtonIcon", okButtonIcon);
        args.putInt("okButtonAnim", okButtonAnim);
        args.putString("okButtonText", okButtonText);
        args.putInt("cancelButtonBackground", cancelButtonBackground);
        args.putInt("cancelButtonIcon", cancelButtonIcon);
        args.putInt("cancelButtonAnim", cancelButtonAnim);
        args.putString("cancelButtonText", cancelButtonText);
        args.putString("defaultText", defaultText);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast only checks that the target implements OnDialogDoneListener, and throws
     * ClassCastException early if not. The result is not kept.
     */
    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, the cast throws an exception:
        final OnDialogDoneListener listener;
        fragmentId = getArguments().getInt("fragmentId");
        if (fragmentId != 0)
            listener = (OnDialogDoneListener) activity.getFragmentManager().findFragmentById(fragmentId);
        else
            listener = (OnDialogDoneListener) getActivity();
        // The weak reference is set only once the cast has succeeded.
        yoMismoRef = new WeakReference<CustomDialog>(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        yoMismoRef = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, the dismiss message is cleared so the dialog is not
        // dismissed when its view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deja la ventana cancelable:
        setCancelable(true);
        // The custom layout draws its own title bar, so the system title is turned off.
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
                R.layout.dialogbox_message_edittext_2buttons,
                container,
                false
        );

        // Ancho del Tablelayout (se pone el ancho minimo en la ventana)
        try {
            // The minimum width is a share of the screen width: 75% in landscape, 85% otherwise.
            // For example, 1080 px in portrait gives 918 px, and 1920 px in landscape gives 1440
            // px.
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
                // If reading the orientation fails, the landscape share is used.
                mWidth = new Integer((int) (mWidth * .75));
            }
            // If any exception happens, the minimum width is skipped and the layout keeps its own
            // width.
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

        final Button Button_cancel = (Button) v.findViewById(R.id.btn_cancel);
        final String bText = getArguments().getString("cancelButtonText");
        // Text that is blank after trimming clears the label, leaving only the icon. Otherwise two
        // spaces on each side pad the text away from the icon and the edges.
        if (bText != null && !bText.trim().equals(""))
            Button_cancel.setText("  " + bText + "  ");
        else
            Button_cancel.setText("");
        Button_cancel.setBackgroundResource(getArguments().getInt("cancelButtonBackground"));
        // Only a left drawable is set. Zero means no drawable on the other sides.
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
        final EditText input_text = (EditText) v.findViewById(R.id.input_text);
        // After recreation, the text saved in onSaveInstanceState wins over defaultText, so user
        // edits are kept.
        if (savedInstanceState != null)
            input_text.setText(savedInstanceState.getCharSequence("input"));
        else
            input_text.setText(getArguments().getString("defaultText"));

        // The no-suggestions flag is added with OR so the input type from the layout is kept.
        input_text.setInputType(input_text.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        final int okButtonAnim = getArguments().getInt("okButtonAnim");
        final int cancelButtonAnim = getArguments().getInt("cancelButtonAnim");

        // Obtiene el contexto (desde el activity que muestra el dialogo y no desde
        // el correspondiente dialogo):
        final Activity mContext;
        // With a nonzero id, the activity is taken from the target fragment. That fragment must
        // exist, or this throws.
        if (fragmentId != 0)
            mContext = getActivity().getFragmentManager().findFragmentById(fragmentId).getActivity();
        else
            mContext = getActivity();

        // A value of 0 means no animation for that button.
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

        // The field is searched in the activity view tree. When it is not found there, defaultText
        // is saved instead, so the restored text falls back to the default.
        final EditText input_text = (EditText) getActivity().findViewById(R.id.input_text);
        if (input_text != null)
            state.putCharSequence("input", input_text.getText());
        else
            state.putCharSequence("input", getArguments().getString("defaultText"));
    }

    // Metodo auxiliar para deshabilitar el cursor y cerrar la ventana:
    private static void dismissDialogWithEditText(TextView tv, CustomDialog yoMismo) {
        // The cursor is hidden before dismiss.
        tv.setCursorVisible(false);
        yoMismo.dismiss();
    }

}
