/*
 * Defines numeric codes for data types, numbered 1 to 23 without gaps, and maps each code to a
 * display title string resource and to a light or dark drawable. getResourceTitleFromType is the
 * hub. getIdFromString runs it in reverse by comparing a localized title against each type's
 * resolved string, and createAddPopupMenu uses it with the dark icons to build one menu item per
 * type. getIdFromPos maps a position to a code by adding one, which relies on the codes staying
 * contiguous from 1 in menu order. Unknown codes and unmatched or null strings yield 0, which no
 * type uses.
 */
package com.zalnerio.xscanpet.database;

import android.app.Activity;
import android.content.Context;

import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.xscanpet.R;

/**
 * All members are static and nothing in the class keeps state, so its methods depend only on their
 * arguments and the app's resources.
 */
public class TiposDatos
{

    //constantes de tipos de datos
    public static final int TIPO_BASE_CODIGOBARRAS= 1;
    /**
     * The codes run from 1 to 23 with no gap: 1 to 7 for the TIPO_BASE group, 8 to 19 for the
     * TIPO_FORMULARIO group and 20 to 23 after them. getIdFromPos and the menu order both depend
     * on that run staying unbroken.
     */
    public static final int TIPO_BASE_OTROCODIGOBARRAS=2;
    public static final int TIPO_BASE_TEXTO = 3;
    public static final int TIPO_BASE_TEXTOLARGO = 4;
    public static final int TIPO_BASE_NUMERO = 5;
    public static final int TIPO_BASE_AUTOINCREMENTO = 6;
    public static final int TIPO_BASE_AUTODECREMENTO = 7;

    /**
     * The TIPO_FORMULARIO group continues at 8, right after TIPO_BASE_AUTODECREMENTO. Inserting a
     * new code in the middle would shift every later position that getIdFromPos maps.
     */
    public static final int TIPO_FORMULARIO_SINO = 8;
    public static final int TIPO_FORMULARIO_LISTA = 9;
    public static final int TIPO_FORMULARIO_LISTAEXCEL = 10;
    public static final int TIPO_FORMULARIO_FECHA = 11;
    public static final int TIPO_FORMULARIO_HORA = 12;
    public static final int TIPO_FORMULARIO_FECHAACTUAL = 13;
    public static final int TIPO_FORMULARIO_HORAACTUAL = 14;
    public static final int TIPO_FORMULARIO_LONGITUD = 15;
    public static final int TIPO_FORMULARIO_LATITUD = 16;
    public static final int TIPO_FORMULARIO_FOTO = 17;
    public static final int TIPO_FORMULARIO_5ESTRELLAS = 18;
    public static final int TIPO_FORMULARIO_TIMESTAMP = 19;
    /**
     * These four codes carry no group prefix but go through the same lookups as the rest.
     */
    public static final int TIPO_IDUSUARIO = 20;
    public static final int TIPO_IDDISPOSITIVO = 21;
    public static final int TIPO_DIBUJO = 22;
    public static final int TIPO_FORMULA = 23;



    /**
     * Inverse of getResourceTitleFromType. For each code from 1 to 23 in turn, it resolves that
     * code's title in the current locale and compares it with value by exact, case-sensitive
     * equality, then returns the first code that matches. For example, if value equals the text of
     * db_type_number, the first four tests fail and the fifth returns 5. A title resolved under a
     * different locale, or differing in case or spacing, returns 0. If two titles resolved to the
     * same text, the lower code would win.
     */
    public static int getIdFromString(Context context,String value)
    {
        // A null value returns 0 before any resource lookup, so context is not used in that case.
        if(value==null)
        {
            return 0;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_CODIGOBARRAS))))
        {
            return TIPO_BASE_CODIGOBARRAS;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_OTROCODIGOBARRAS))))
        {
            return TIPO_BASE_OTROCODIGOBARRAS;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_TEXTO))))
        {
            return TIPO_BASE_TEXTO;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_TEXTOLARGO))))
        {
            return TIPO_BASE_TEXTOLARGO;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_NUMERO))))
        {
            return TIPO_BASE_NUMERO;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_AUTOINCREMENTO))))
        {
            return TIPO_BASE_AUTOINCREMENTO;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_BASE_AUTODECREMENTO))))
        {
            return TIPO_BASE_AUTODECREMENTO;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_SINO))))
        {
            return TIPO_FORMULARIO_SINO;
        }else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_LISTA))))
        {
            // The list and excel-list types are separate codes, 9 and 10, each matched only by its
            // own title, db_type_list or db_type_excellist.
            return TIPO_FORMULARIO_LISTA;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_LISTAEXCEL))))
        {
            return TIPO_FORMULARIO_LISTAEXCEL;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_FECHA))))
        {
            return TIPO_FORMULARIO_FECHA;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_HORA))))
        {
            return TIPO_FORMULARIO_HORA;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_FECHAACTUAL))))
        {
            return TIPO_FORMULARIO_FECHAACTUAL;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_HORAACTUAL))))
        {
            return TIPO_FORMULARIO_HORAACTUAL;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_LONGITUD))))
        {
            return TIPO_FORMULARIO_LONGITUD;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_LATITUD))))
        {
            return TIPO_FORMULARIO_LATITUD;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_FOTO))))
        {
            return TIPO_FORMULARIO_FOTO;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_5ESTRELLAS))))
        {
            return TIPO_FORMULARIO_5ESTRELLAS;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULARIO_TIMESTAMP))))
        {
            return TIPO_FORMULARIO_TIMESTAMP;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_IDUSUARIO))))
        {
            return TIPO_IDUSUARIO;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_IDDISPOSITIVO))))
        {
            return TIPO_IDDISPOSITIVO;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_DIBUJO))))
        {
            return TIPO_DIBUJO;
        }
        else if(value.equals(context.getResources().getString(getResourceTitleFromType(TIPO_FORMULA))))
        {
            // This is the last of the 23 tests. A value matching none of the titles falls to the
            // final else and returns 0, the same result as a null value.
            return TIPO_FORMULA;
        }
        else
            return 0;
    }

    /**
     * Returns the string resource ID holding a type's display title, for use with
     * getResources().getString as getIdFromString and createAddPopupMenu do. Any code outside 1 to
     * 23, including a 0 returned by the other lookups, gives 0, which is not a resource ID, so
     * passing that result on to getString fails.
     */
    public static int getResourceTitleFromType(int type)
    {
        switch(type)
        {
            // Each of the 23 codes needs a case here and in both icon methods, a test in
            // getIdFromString and an item in createAddPopupMenu. A code left out of a switch falls
            // to its default and yields 0.
            case TIPO_BASE_CODIGOBARRAS:
                return R.string.db_type_barcode;
            case TIPO_BASE_OTROCODIGOBARRAS:
                return R.string.db_type_other_barcode;
            case TIPO_BASE_TEXTO:
                return R.string.db_type_string;
            case TIPO_BASE_TEXTOLARGO:
                return R.string.db_type_string_long;
            case TIPO_BASE_NUMERO:
                return R.string.db_type_number;
            case TIPO_BASE_AUTOINCREMENTO:
                return R.string.db_type_autoincrement;
            case TIPO_BASE_AUTODECREMENTO:
                return R.string.db_type_autodecrement;

            case TIPO_FORMULARIO_SINO:
                return R.string.db_type_checkbox;
            case TIPO_FORMULARIO_LISTA:
                return R.string.db_type_list;
            case TIPO_FORMULARIO_LISTAEXCEL:
                return R.string.db_type_excellist;
            case TIPO_FORMULARIO_FECHA:
                return R.string.db_type_date;
            case TIPO_FORMULARIO_HORA:
                return R.string.db_type_hour;
            case TIPO_FORMULARIO_FECHAACTUAL:
                return R.string.db_type_date_now;
            case TIPO_FORMULARIO_HORAACTUAL:
                return R.string.db_type_hour_now;
            case TIPO_FORMULARIO_LONGITUD:
                return R.string.db_type_longitude;
            case TIPO_FORMULARIO_LATITUD:
                return R.string.db_type_latitude;
            case TIPO_FORMULARIO_FOTO:
                return R.string.db_type_photo;
            case TIPO_FORMULARIO_5ESTRELLAS:
                return R.string.db_type_5stars;
            case TIPO_FORMULARIO_TIMESTAMP:
                return R.string.db_type_timestamp;
            case TIPO_IDUSUARIO:
                return R.string.db_type_userID;
            case TIPO_IDDISPOSITIVO:
                return R.string.db_type_deviceID;
            case TIPO_DIBUJO:
                return R.string.db_type_draw;
            case TIPO_FORMULA:
                return R.string.db_type_formula;
            default:
                return 0;
        }
    }

    /**
     * Returns the light-theme drawable for a type, the counterpart of getResourceIconFromTypeDark
     * with the same 23 cases. Any other code returns 0.
     */
    public static int getResourceIconFromTypeLight(int type)
    {
        switch(type)
        {
            case TIPO_BASE_CODIGOBARRAS:
                return R.drawable.ic_barcode_light;
            case TIPO_BASE_OTROCODIGOBARRAS:
                return R.drawable.ic_image_filter_center_focus_light;
            case TIPO_BASE_TEXTO:
                return R.drawable.ic_flash_auto_light;
            case TIPO_BASE_TEXTOLARGO:
                return R.drawable.ic_format_line_spacing_light;
            case TIPO_BASE_NUMERO:
                return R.drawable.ic_sort_numeric_light;
            case TIPO_BASE_AUTOINCREMENTO:
                return R.drawable.ic_arrow_up_bold_circle_light;
            case TIPO_BASE_AUTODECREMENTO:
                return R.drawable.ic_arrow_down_bold_circle_light;

            case TIPO_FORMULARIO_SINO:
                return R.drawable.ic_checkbox_marked_circle_light;
            case TIPO_FORMULARIO_LISTA:
                return R.drawable.ic_view_list_light;
            case TIPO_FORMULARIO_LISTAEXCEL:
                return R.drawable.ic_file_excel_light;
            case TIPO_FORMULARIO_FECHA:
                return R.drawable.ic_calendar_text_light;
            case TIPO_FORMULARIO_HORA:
                return R.drawable.ic_clock_light;
            case TIPO_FORMULARIO_FECHAACTUAL:
                return R.drawable.ic_calendar_light;
            case TIPO_FORMULARIO_HORAACTUAL:
                return R.drawable.ic_timer_light;
            case TIPO_FORMULARIO_LONGITUD:
                // Longitude and latitude share one drawable, so the icon alone does not tell these
                // two types apart; only the title does.
                return R.drawable.ic_crosshairs_gps_light;
            case TIPO_FORMULARIO_LATITUD:
                return R.drawable.ic_crosshairs_gps_light;
            case TIPO_FORMULARIO_FOTO:
                return R.drawable.ic_camera_light;
            case TIPO_FORMULARIO_5ESTRELLAS:
                return R.drawable.ic_star_light;
            case TIPO_FORMULARIO_TIMESTAMP:
                return R.drawable.ic_timelapse_light;
            case TIPO_IDUSUARIO:
                return R.drawable.ic_account_key_light;
            case TIPO_IDDISPOSITIVO:
                return R.drawable.ic_android_light;
            // These two entries use drawable names without the _light suffix that the other
            // entries here carry.
            case TIPO_DIBUJO:
                return R.drawable.ic_brush;
            case TIPO_FORMULA:
                return R.drawable.ic_function;
            default:
                return 0;
        }
    }

    /**
     * It obtains the icon of the data type according to theme used
     * @param type data type
     * @return int with the ID of the icon resource to use
     */
    public static int getResourceIconFromTypeDark(int type)
    {
        // Each case returns the drawable ID that createAddPopupMenu passes to
        // getResources().getDrawable. A code outside 1 to 23 returns 0.
        switch(type)
        {
            case TIPO_BASE_CODIGOBARRAS:
                return R.drawable.ic_barcode_dark;
            case TIPO_BASE_OTROCODIGOBARRAS:
                return R.drawable.ic_image_filter_center_focus_dark;
            case TIPO_BASE_TEXTO:
                return R.drawable.ic_flash_auto_dark;
            case TIPO_BASE_TEXTOLARGO:
                return R.drawable.ic_format_line_spacing_dark;
            case TIPO_BASE_NUMERO:
                return R.drawable.ic_sort_numeric_dark;
            case TIPO_BASE_AUTOINCREMENTO:
                return R.drawable.ic_arrow_up_bold_circle_dark;
            case TIPO_BASE_AUTODECREMENTO:
                return R.drawable.ic_arrow_down_bold_circle_dark;

            case TIPO_FORMULARIO_SINO:
                return R.drawable.ic_checkbox_marked_circle_dark;
            case TIPO_FORMULARIO_LISTA:
                return R.drawable.ic_view_list_dark;
            case TIPO_FORMULARIO_LISTAEXCEL:
                // Unlike most entries here, this one and the longitude and latitude entries use
                // drawables without the _dark suffix.
                return R.drawable.ic_file_excel;
            case TIPO_FORMULARIO_FECHA:
                return R.drawable.ic_calendar_text_dark;
            case TIPO_FORMULARIO_HORA:
                return R.drawable.ic_clock_dark;
            case TIPO_FORMULARIO_FECHAACTUAL:
                return R.drawable.ic_calendar_dark;
            case TIPO_FORMULARIO_HORAACTUAL:
                return R.drawable.ic_timer_dark;
            case TIPO_FORMULARIO_LONGITUD:
                // Both coordinate types map to the same drawable here as well.
                return R.drawable.ic_crosshairs_gps;
            case TIPO_FORMULARIO_LATITUD:
                return R.drawable.ic_crosshairs_gps;
            case TIPO_FORMULARIO_FOTO:
                return R.drawable.ic_camera_dark;
            case TIPO_FORMULARIO_5ESTRELLAS:
                return R.drawable.ic_star_dark;
            case TIPO_FORMULARIO_TIMESTAMP:
                return R.drawable.ic_timelapse_dark;
            case TIPO_IDUSUARIO:
                return R.drawable.ic_account_key_dark;
            case TIPO_IDDISPOSITIVO:
                return R.drawable.ic_android_dark;
            case TIPO_DIBUJO:
                return R.drawable.ic_brush_dark;
            case TIPO_FORMULA:
                return R.drawable.ic_function_dark;
            default:
                return 0;
        }
    }



    /**
     * Maps a zero-based position to a type code by adding one: position 0 gives 1,
     * TIPO_BASE_CODIGOBARRAS, and position 22 gives 23, TIPO_FORMULA. This matches
     * createAddPopupMenu, which adds the types in ascending code order starting at 1. There is no
     * range check, so position 23 gives 24, which every other lookup here treats as unknown, and
     * -1 gives 0.
     */
    public static int getIdFromPos(int pos)
    {
        return pos + 1;
    }

    /**
     * Builds the add menu with one item for each of the 23 types, in ascending code order. Each
     * item gets the type constant, its title resolved through getResourceTitleFromType and a
     * drawable from getResourceIconFromTypeDark. The dark icons are used whatever the active
     * theme, since getResourceIconFromTypeLight is not called here.
     */
    public static CardPopupMenu createAddPopupMenu(Activity activity)
    {
        CardPopupMenu simpleMenu = new CardPopupMenu(activity, 1);
        // Each item follows the same pattern. A new type needs a line in this sequence at the
        // place matching its code, or positions and codes fall out of step.
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_CODIGOBARRAS, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_CODIGOBARRAS)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_CODIGOBARRAS))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_OTROCODIGOBARRAS, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_OTROCODIGOBARRAS)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_OTROCODIGOBARRAS))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_TEXTO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_TEXTO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_TEXTO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_TEXTOLARGO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_TEXTOLARGO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_TEXTOLARGO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_NUMERO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_NUMERO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_NUMERO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_AUTOINCREMENTO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_AUTOINCREMENTO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_AUTOINCREMENTO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_BASE_AUTODECREMENTO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_BASE_AUTODECREMENTO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_BASE_AUTODECREMENTO))));
        // The TIPO_FORMULARIO items follow the seven base items, so positions 7 to 18 hold codes 8
        // to 19.
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_SINO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_SINO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_SINO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_LISTA, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_LISTA)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_LISTA))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_LISTAEXCEL, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_LISTAEXCEL)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_LISTAEXCEL))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_FECHA, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_FECHA)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_FECHA))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_HORA, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_HORA)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_HORA))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_FECHAACTUAL, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_FECHAACTUAL)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_FECHAACTUAL))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_HORAACTUAL, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_HORAACTUAL)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_HORAACTUAL))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_LONGITUD, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_LONGITUD)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_LONGITUD))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_LATITUD, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_LATITUD)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_LATITUD))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_FOTO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_FOTO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_FOTO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_5ESTRELLAS, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_5ESTRELLAS)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_5ESTRELLAS))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULARIO_TIMESTAMP, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULARIO_TIMESTAMP)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULARIO_TIMESTAMP))));
        // The final four items, codes 20 to 23, fill positions 19 to 22.
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_IDUSUARIO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_IDUSUARIO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_IDUSUARIO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_IDDISPOSITIVO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_IDDISPOSITIVO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_IDDISPOSITIVO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_DIBUJO, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_DIBUJO)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_DIBUJO))));
        simpleMenu.addActionItem(new CardPopupMenuItem(TiposDatos.TIPO_FORMULA, activity.getResources().getString(TiposDatos.getResourceTitleFromType(TiposDatos.TIPO_FORMULA)),activity.getResources().getDrawable(TiposDatos.getResourceIconFromTypeDark(TiposDatos.TIPO_FORMULA))));
        // The menu is returned to the caller with all 23 items added.
        return simpleMenu;
    }
}
