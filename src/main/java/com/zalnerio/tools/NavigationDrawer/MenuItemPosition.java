/*
 * Defines integer codes for the navigation drawer's menu destinations, plus the String key
 * MENU_POSITION. All thirteen codes are distinct, so one int can pick out a single entry; codes 0
 * to 7 cover main, file and option entries, 100 is Excel import, and 1001 to 1004 cover internal
 * and model screens.
 */
package com.zalnerio.tools.NavigationDrawer;

public class MenuItemPosition {
    public static final String MENU_POSITION="menu_position";

    // Main
    public static final int MAIN = 0;

    // Ficheros:
    public static final int NUEVO_FICHERO = 1;
    public static final int CONTINUAR_FICHERO = 2;

    //Importación de ficheros:
    public static final int EXCEL_IMPORT = 100;

    public static final int ENVIAR_RECIBIR = 3;

    // Internal:
    public static final int COLUMNAS_LISTS = 1001;
   public static final int SAVE_CONFIG = 1002;

    // Models:
    public static final int ITEM_FORM_NEW = 1003;
    public static final int ITEM_FORM_EDIT = 1004;

    // Options
   public static final int COLUMNAS = 6;
    public static final int CONFIGURAR = 7;
    public static final int FICHEROS = 4;
   public static final int SCANNER_WIFI = 5;

}
