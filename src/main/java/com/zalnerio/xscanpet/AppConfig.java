/*
 * Stores and reads the app's settings through the default SharedPreferences, and every setter
 * writes with commit(). It also holds intent-extra keys, status codes, file paths and process-wide
 * static state that screens share. createExcelCols loads the column catalog from SQLite into the
 * static excelCols. validarFormula, createFichVacio and createExcelsFromWizard then read that
 * list, so createExcelCols must run first. calculateFormulaValue evaluates a column's exp4j
 * formula over one row, and formatValue rewrites the resulting number with the device's decimal
 * separator. Scanned codes pass through BarcodePostProcessing, which applies the stored UPC
 * conversion and trimming flags in a fixed order.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.zalnerio.tools.customviews.calculatorinputview.activities.PreferencesCalculator;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.ValueListDAO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Every member is static, so the class is used without instances. Preference-backed values survive
 * restarts, while the plain static fields hold their values only for the life of the process.
 */
public class AppConfig { 
		
	public static int id;	

	/**
	 * Column catalog in the order the DAO returns it, rebuilt by createExcelCols. validarFormula
	 * dereferences it outside any try and throws while it is still null. createFichVacio passes it
	 * to the spreadsheet header writer.
	 */
	public static ArrayList<ColumnVO> excelCols;
	
	public static ArrayList<String> colCond;
	public static ArrayList<String> rowData;
	public static ArrayList<String> rowCond;
	
	public final static String COLUMN_DATATYPE = "column_datatype";
	public final static String COLUMN_ID = "column_id";
	public final static String COLUMN_EDIT_MODE = "col_edit_mode";	
	public final static int    COLUMN_MODE_ADD = 0;
	public final static int    COLUMN_MODE_EDIT = 1;

	public final static String PACKAGE_NAME = "com.zalnerio.xscanpet";

	/**
	 * Resolves the string resource id through the context's resources, so id must name an existing
	 * string or getString throws before any toast appears. The same text is then shown as two
	 * consecutive long toasts.
	 */
	public static void toastError(Context context,int id) {

		String msg = context.getResources().getString(id);
		Toast t = Toast.makeText(context, msg,
				Toast.LENGTH_LONG);		
		t.show();
		
		Toast t2 = Toast.makeText(context, msg,
				Toast.LENGTH_LONG);		
		t2.show();
	}
	
/**
 * 
 * Indicadores de estado de la conexión Wi-Fi
 * 
 */

	public final static int NO_CONNECTION = 0;
	/**
	 * The Wi-Fi codes run from 0 to 3 and the Bluetooth codes below run from 4 to 6, so a single
	 * int can hold a status of either kind without two meanings sharing a value.
	 */
	public final static int WIFI_WAIT = 1;
	public final static int VNC_OK = 2;
	public final static int VNC_FAIL = 3;

	/**
	 * Not persisted: it starts as 0 each time the process starts, which equals NO_CONNECTION, and
	 * it is lost when the process ends.
	 */
	public static int wifiStatus;
	public static boolean wifiCon;	
	
/**
 * 
 * Indicadores de estado de la conexión Bluetooth
 * 
 */

	public final static int BLUE_FAIL = 4;
	public final static int BLUE_OK = 5;
	public final static int BLUE_WAIT = 6;

	/**
	 * Starts at 0 when the process starts, a value that matches none of the Bluetooth codes 4 to
	 * 6, so a fresh process shows no Bluetooth state until something assigns one.
	 */
	public static int blueStatus;
	public static boolean blueCon;
	
/**
 * 
 * Indicador del catálogo de columnas (modo aditivo o modo edición del excel principal)
 * 
 */

	public final static int EXCEL_MODE_SCAN = 0;
	public final static int EXCEL_MODE_EDITFILE = 1;

/**
 * 
 * Indicadores sobre la lógica de operación
 * 
 */
	public static boolean lockedUI = false;
	public final static int SCAN_CONTINUE = 10;
	public final static int SCAN_FINISH = 11;

/**
 * 
 * Constantes asociadas a los Barcodes
 * 
 */
	
	public static String barcode = "";
	/**
	 * BarcodePostProcessing compares these with the format name passed to it, exactly and
	 * case-sensitively, to decide whether a UPC conversion applies.
	 */
	public final static String barcodeFormat_UPCA = "UPC_A";
	public final static String barcodeFormat_UPCE = "UPC_E";

	public final static String BARCODE_CONTENTS = "barcode_contents";
	public final static String BARCODE_FORMAT = "barcode_format";
	public final static String BARCODE_METADATA = "barcode_metadata";
	public final static String BARCODE_TYPE = "barcode_type";

/**
 * 
 * Indicador de linterna en activado
 * 
 */
	
	public static boolean flashLightEnabled;

	public final static String ACTION = "action";
	public final static String CALL_TYPE = "call_type";

	/**
	 * Action values 1 to 6 are distinct and none of them is 0, so a receiver reading the ACTION
	 * extra can tell every action apart from an unset int.
	 */
	public final static int ACTION_NEWPET = 1;
	public final static int ACTION_CONTPET = 2;
	public final static int ACTION_ONLYSCAN = 3;
	public final static int ACTION_WIFISCAN = 4;
	public final static int ACTION_BLUESCAN = 5;
	public final static int ACTION_FILTER = 6;

	public final static String EXCEL_POSITION = "excel_pos";
	public final static String EXCEL_DESCRIPTION = "excel_des";
	public final static String EXCEL_NOTE = "excel_note";
	public final static String EXCEL_FILE = "excel_file";
	
	public final static String PHOTO_ID = "photo_id";
	public final static String PHOTO_FILE = "photo_file";

	public static final String dir_photo_prefix = "PHOTOS_";

	public static final String prefix_draw = "draw_";
	public static final String prefix_thumb = "thumb_";

	public static final int quality_photo = 90;
	public static final int quality_thumb = 75;

	public static final int size_thumb = 5;

	public static final String FILE_TO_SEND = "file_to_send";
	
	public final static int POS_POSITION = 9000;

	public final static String EXCEL_ITEMS = "excel_items";

	public final static int DATA_NOT_RETRIEVED = 0;
	public final static int DATA_RETRIEVED = 1;

	public final static String EXCEL_EDIT_MODE = "excel_edit_mode";

	public final static String ITEM_FORM_BEEP = "ITEM_FORM_BEEP";
	
	public static boolean pendingRequestNewInterstitial;
	
	public static int lastListPosition;
	
	public static int lastListIndex;
	
	/**
	 * Tab indexes stored by setGoogleSheetFilesLastTab. LOCAL (0) is the value
	 * getGoogleSheetFilesLastTab returns when nothing has been stored yet.
	 */
	public final static int FILEFRAGMENTTABPOSTION_LOCAL = 0;
	public final static int FILEFRAGMENTTABPOSTION_DRIVE = 1;
	
	/**
	 * Values stored by setProjectsLastSelectedCloud. GDRIVE (0) is the fallback that
	 * getProjectsLastSelectedCloud returns when nothing has been stored.
	 */
	public final static int PROJECTS_LAST_SELECTED_CLOUD_GDRIVE = 0;
	public final static int PROJECTS_LAST_SELECTED_CLOUD_DROPBOX = 1;

	public final static String PROJECT_CLOUD_LIST_OF_PROJECTS = "PROJECT_CLOUD_LIST_OF_PROJECTS";
	public final static String PROJECT_CLOUD_TYPE = "PROJECT_CLOUD_TYPE";
	public final static String PROJECT_WIZARD_NAME = "PROJECT_WIZARD_NAME";
	public final static String PROJECT_WIZARD_TYPE = "PROJECT_WIZARD_TYPE";
	
	public static void setProjectsActive(Context context, boolean active){
		
		// commit() writes to disk synchronously on the calling thread and its boolean result is
		// ignored. The other setters in this class follow the same pattern.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("projects_preferences_activate", active).commit();
	}

	public static boolean getProjectsActive(Context context){
		
		// areProjectsAvailable always returns false, so this method returns false before the
		// stored flag is read. The stored value only takes effect if that switch returns true.
		if(!areProjectsAvailable()){
			return false;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("projects_preferences_activate", true);
	}
	//PROYECTO CLOUD DATA ORIENTED
	
	/**
	 * Indica la función (rol) desempeñada por el dispositivo en un proyecto cloud: Creador del proyecto o participante.
	 */
	public static String getProjectDeviceRole(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored role the device reports MASTER. Until a role is saved,
		// isDeviceAMasterDevice is therefore true and isDeviceAClientDevice is false.
		return prefs.getString("projects_preferences_devicerole", PROJECT_DEVICE_ROLE_MASTER);
	}
	
	/**
	 * These strings are stored verbatim under projects_preferences_devicerole. The role checks
	 * compare them exactly and case-sensitively.
	 */
	public final static String PROJECT_DEVICE_ROLE_MASTER = "MASTER";
	public final static String PROJECT_DEVICE_ROLE_CLIENT = "CLIENT";
	
	/**
	 * Indica la función (rol) desempeñada por el dispositivo en un proyecto cloud: Creador del proyecto o participante.
	 */
	public static void setProjectDeviceRole(Context context, String role){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_devicerole", role).commit();
	}

    /**
     * Indica si, al exportar a xls, se debe transformar el fichero a un GoogleSheet.
     */
    public static boolean getProjectTransformToGSheet(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Converting exports to a Google Sheet is on by default when nothing has been stored.
        return prefs.getBoolean("projects_preferences_transform_to_googlesheet", true);
    }

    public static void setProjectTransformToGSheet(Context context, boolean activate){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_transform_to_googlesheet", activate).commit();
    }

	/**
	 * Contraseña requerida para activar botones en modo Master en un proyecto online (DROPBOX o GDRIVE).
	 */
	public static String getProjectMasterPassword(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the empty string rather than null when unset. The client password getter below
		// behaves the same way.
		return prefs.getString("projects_preferences_masterpassword", "");
	}
	public static void setProjectMasterPassword(Context context, String password){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_masterpassword", password).commit();
	}
	
	/**
	 * Contraseña requerida para activar botones en modo Client en un proyecto online (DROPBOX o GDRIVE).
	 */
	public static String getProjectClientPassword(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_preferences_clientpassword", "");
	}
	public static void setProjectClientPassword(Context context, String password){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_clientpassword", password).commit();
	}
	
	/**
	 * Funcionalidades bloqueadas en modo cliente.
	 */
    public static void setClientFeatureLockedNewFile(Context context, boolean locked){
	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The feature-lock keys are matched literally, including the spelling clientferatures.
        // Changing any key string would make previously saved values unreachable and every read
        // would fall back to its default.
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_new_pet", locked).commit();
    }
    public static boolean getClientFeatureLockedNewFile(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults differ by feature. The new-file, continue-file, files, force-sync, user-ID,
        // edit-item, add-item and add-template locks default to false. The Wi-Fi scan,
        // configuration, projects and wizard locks default to true.
        return prefs.getBoolean("projects_preferences_clientferatures_locked_new_pet", false);
    }

    public static void setClientFeatureLockedContinueFile(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_cont_pet", locked).commit();
    }
    public static boolean getClientFeatureLockedContinueFile(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_cont_pet", false);
    }

    public static void setClientFeatureLockedFiles(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_fich_pet", locked).commit();
    }
    public static boolean getClientFeatureLockedFiles(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_fich_pet", false);
    }

    public static void setClientFeatureForceSync(Context context, boolean force){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_force_sync", force).commit();
    }
    public static boolean getClientFeatureForceSync(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_force_sync", false);
    }

    public static void setClientFeatureLockedWifiScan(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The Wi-Fi scan lock is stored under a key ending in test_scan, so trace it by the key
        // string rather than by the method name.
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_test_scan", locked).commit();
    }
    public static boolean getClientFeatureLockedWifiScan(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_test_scan", true);
    }

    public static void setClientFeatureLockedConfiguration(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_config_pet", locked).commit();
    }
    public static boolean getClientFeatureLockedConfiguration(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_config_pet", true);
    }

    public static void setClientFeatureLockedProjects(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_project", locked).commit();
    }
    public static boolean getClientFeatureLockedProjects(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_project", true);
    }

    public static void setClientFeatureLockedWizard(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_wizard", locked).commit();
    }
    public static boolean getClientFeatureLockedWizard(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_wizard", true);
    }

    public static void setClientFeatureLockedUserID(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_userID", locked).commit();
    }
    public static boolean getClientFeatureLockedUserID(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_userID", false);
    }

    public static void setClientFeatureLockedSaveEditItem(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_edititem", locked).commit();
    }
    public static boolean getClientFeatureLockedSaveEditItem(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_edititem", false);
    }

    public static void setClientFeatureLockedAddNewItem(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_additem", locked).commit();
    }
    public static boolean getClientFeatureLockedAddNewItem(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_additem", false);
    }

    public static void setClientFeatureLockedAddNewItemTemplate(Context context, boolean locked){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("projects_preferences_clientferatures_locked_addtemplatefile", locked).commit();
    }
    public static boolean getClientFeatureLockedAddNewItemTemplate(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("projects_preferences_clientferatures_locked_addtemplatefile", false);
    }

	/**
	 * Calidad con la que deben salvarse las fotos tomadas en el proyecto cloud.
	 */
	public final static String PHOTO_QUALITY_DISABLED = "DISABLED";
	/**
	 * The two photo-quality setters store these strings. getProjectsSavePhotoQuality falls back to
	 * DISABLED, while getSavePhotoQuality falls back to LOWHIGH.
	 */
	public final static String PHOTO_QUALITY_LOW_AND_HIGH = "LOWHIGH";
	public final static String PHOTO_QUALITY_LOW = "LOW";
	public final static String PHOTO_QUALITY_HIGH = "HIGH";
	
	public static String getProjectsSavePhotoQuality(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_preferences_imgpref_images_quality", PHOTO_QUALITY_DISABLED);
	}
	public static void setProjectsSavePhotoQuality(Context context, String quality){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_imgpref_images_quality", quality).commit();
	}
	
	public static void setProjectsPhotosInBackground(Context context, boolean inBackground){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("projects_preferences_imgpref_background", inBackground).commit();
	}
	
	public static boolean getProjectsPhotosInBackground(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("projects_preferences_imgpref_background", false);
	}
	
	/**
	 * Cuando el dispositivo es MASTER fija la política a usar en caso de encontrar el fichero de template presente en la nube en caso de sincronización.
	 */
	public final static String PROJECT_CONFLICT_ABORT = "ABORT";
	/**
	 * Master-side policy values. Both master getters fall back to ASKUSER, and the client getters
	 * below fall back to ABORT, which is also defined in this group.
	 */
	public final static String PROJECT_CONFLICT_ASKUSER = "ASKUSER";
	
	public static String getProjectsConflictMasterTemplate(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_preferences_conflict_master_template", PROJECT_CONFLICT_ASKUSER);
	}
	public static void setProjectsConflictMasterTemplate(Context context, String policy){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_conflict_master_template", policy).commit();
	}
	
	/**
	 * Cuando el dispositivo es MASTER fija la política a usar en caso de encontrar el fichero de salida/dato presente en la nube en caso de sincronización.
	 */
	public static String getProjectsConflictMasterOutput(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_preferences_conflict_master_output", PROJECT_CONFLICT_ASKUSER);
	}
	public static void setProjectsConflictMasterOutput(Context context, String policy){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_conflict_master_output", policy).commit();
	}
	
	/**
     * Cuando el dispositivo es CLIENT fija la política a usar en caso de encontrar el fichero de template presente en la nube en caso de sincronización.
     */
    public final static String PROJECT_CONFLICT_READONLY = "READONLY";
    /**
     * Further policy values for the client side. The client getters still default to
     * PROJECT_CONFLICT_ABORT from the master group, so both groups share one space of policy
     * strings.
     */
    public final static String PROJECT_CONFLICT_IGNORELOCK = "IGNORELOCK";
    public final static String PROJECT_CONFLICT_IGNORELOCK_DELETELOCK = "IGNORELOCK_DELETELOCK";

    public static String getProjectsConflictClientTemplate(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("projects_preferences_conflict_client_template", PROJECT_CONFLICT_ABORT);
    }
    public static void setProjectsConflictClientTemplate(Context context, String policy){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("projects_preferences_conflict_client_template", policy).commit();
    }

    /**
	 * Cuando el dispositivo es CLIENT fija la política a usar en caso de encontrar el fichero de output/datos presente en la nube en caso de sincronización.
	 */
	public static String getProjectsConflictClientOutput(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_preferences_conflict_client_output", PROJECT_CONFLICT_ABORT);
	}
	public static void setProjectsConflictClientOutput(Context context, String policy){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_preferences_conflict_client_output", policy).commit();
	}
	
	/**
	 * Permite recuperar el nombre del proyecto activo.
	 */
	public static String getProjectsActiveProjectName(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null or empty name here is what isActiveProjectLocalProject treats as working without
		// a cloud project.
		return prefs.getString("projects_config_active_project_name", null);
	}
	public static void setProjectsActiveProjectName(Context context, String name){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_config_active_project_name", name).commit();
	}
	
	/**
	 * Permite recuperar el tipo de cloud, Dropbox o GoogleDrive, correspondiente al proyecto activo.
	 */
	public final static String PROJECT_CLOUDTYPE_DROPBOX = "DROPBOX";
	public final static String PROJECT_CLOUDTYPE_GDRIVE = "GDRIVE";
	public static String getProjectsActiveProjectCloudType(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when unset. Both cloud-type checks return false for null, so an unset type matches
		// neither Dropbox nor Google Drive.
		return prefs.getString("projects_config_active_project_cloudtype", null);
	}
	public static void setProjectsActiveProjectCloudType(Context context, String name){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_config_active_project_cloudtype", name).commit();
	}
	
	/**
	 * Permite recuperar el workflow correspondiente al proyecto activo.
	 */
	public final static String PROJECT_CLOUDWORKFLOW_1FILE_NUSERS = "1FILE_NUSERS";
	public final static String PROJECT_CLOUDWORKFLOW_NFILES_NUSERS = "NFILES_NUSERS";
	public static String getProjectsActiveProjectWorkflowType(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Holds one of the PROJECT_CLOUDWORKFLOW strings when set, or null when nothing is stored.
		return prefs.getString("projects_config_active_project_workflowtype", null);
	}
	public static void setProjectsActiveProjectWorkflowType(Context context, String name){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_config_active_project_workflowtype", name).commit();
	}
	
	/**
	 * Permite recuperar el dispositivo que creó el proyecto.
	 */
	public static String getProjectsActiveProjectCreatorDeviceId(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("projects_config_active_project_creator_deviceid", null);
	}
	public static void setProjectsActiveProjectCreatorDeviceId(Context context, String name){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("projects_config_active_project_creator_deviceid", name).commit();
	}
	
	public static boolean isActiveProjectLocalProject(Context context){
		
		String projectName = getProjectsActiveProjectName(context);
		// Both null and the empty string count as having no active project, so clearing the name
		// with either value makes the project local.
		if(projectName == null || projectName.equals("")){
			return true;
		}
		
		return false;
	}
	
	public static boolean isDeviceAMasterDevice(Context context){
		
		String deviceRole = getProjectDeviceRole(context);
		
		// The equality check is exact, so a stored role in another letter case does not count as
		// master.
		if(deviceRole != null && deviceRole.equals(PROJECT_DEVICE_ROLE_MASTER)){
			return true;
		}
		return false;
	}
	
	public static boolean isDeviceAClientDevice(Context context){

        String deviceRole = getProjectDeviceRole(context);

        if(deviceRole != null && deviceRole.equals(PROJECT_DEVICE_ROLE_CLIENT)){
            return true;
        }
        return false;
    }
	
	public static boolean isActiveProjectCloudTypeDropbox(Context context){
		
		String cloudType = getProjectsActiveProjectCloudType(context);
		// A missing cloud type yields false before equals is called on it.
		if(cloudType == null){
			return false;
		}
		
		if(cloudType.equals(PROJECT_CLOUDTYPE_DROPBOX)){
			return true;
		}
		return false;
	}
	
	public static boolean isActiveProjectCloudTypeGDrive(Context context){
		
		String cloudType = getProjectsActiveProjectCloudType(context);
		if(cloudType == null){
			return false;
		}
		
		if(cloudType.equals(PROJECT_CLOUDTYPE_GDRIVE)){
			return true;
		}
		return false;
	}

	public static void setProjectsLastSelectedCloud(Context context, int lastCloud){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("projects_last_selected_cloud", lastCloud).commit();
	}
	
	public static int getProjectsLastSelectedCloud(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the GDRIVE index when nothing has been stored.
		return prefs.getInt("projects_last_selected_cloud", PROJECTS_LAST_SELECTED_CLOUD_GDRIVE);
	}
	
	public static void setGoogleSheetFilesLastTab(Context context, int index){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("gsheets_files_tab", index).commit();
	}
	
	public static int getGoogleSheetFilesLastTab(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("gsheets_files_tab", FILEFRAGMENTTABPOSTION_LOCAL);
	}
	
	//PROYECTO CLOUD DATA ORIENTED
	
	//METODOS PARA LA GESTION DE SUMA DE COLUMNAS
    
	/**
	 * Determina si una fórmula es válida o no, usando como variables las columnas numéricas.
	 * @param context
	 * @param formula
	 * @return
	 */
	public static boolean validarFormula(Context context, String formula){
		
		// excelCols is dereferenced outside any try, so this throws if createExcelCols has not run
		// yet. Inside the loop an exception stops collection early but keeps the names gathered so
		// far.
		ListIterator<ColumnVO> iterator = excelCols.listIterator(); 
		Set<String> variables = new HashSet<String>();
		
		//Se debe obtener una lista con los nombres de las columnas (variables)
		try{
			while(iterator.hasNext()){
				
				ColumnVO col = iterator.next();
				
				//Solo se emplean las columnas numéricas
				if(isNumericDataType(context,col.getData_type())){
					// Each numeric column's Excel column name becomes an exp4j variable. A formula
					// such as A+B validates only if A and B are numeric columns, because a name
					// missing from the set makes build() throw.
					variables.add(col.getExcel_col());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//Se evalua la formula
		boolean valida = false;
		try{
			// validate(false) checks the expression without requiring that every variable already
			// has a value. Unknown names or bad syntax throw from build() and land in the catch as
			// invalid.
			net.objecthunter.exp4j.ValidationResult exp = new ExpressionBuilder(formula).
		      variables(variables).
		      build().
		      validate(false);
			
			valida = exp.isValid();
		} catch(Exception e){
			valida = false;
		}
		
		return valida;
	}
	
	/***
	 * Determina si un tipo es númerico o no a partir de su nombre
	 */
	public static boolean isNumericDataType(Context context, String dataType){
		
		// Four resource strings count as numeric: number, autoincrement, autodecrement and 5stars.
		// Any other type, including an empty string, is non-numeric, and a null dataType throws.
		if(!dataType.equals(context.getResources().getString(R.string.db_type_number))
			&& !dataType.equals(context.getResources().getString(R.string.db_type_autoincrement))
			&& !dataType.equals(context.getResources().getString(R.string.db_type_autodecrement))
		    && !dataType.equals(context.getResources().getString(R.string.db_type_5stars))){

			return false;
		}
		
		return true;
	}
	
	//Añade el número de fila tras cada referencia de columna (letras A-Z y Ñ).
	public static String generateFormula(String f, int r){
		
		String result = "", chara;
		char c;
		boolean idCol;
		
		idCol = false;
		// Scans from right to left, so the first capital met in a run of capitals is that run's
		// last letter, and the row number is inserted only there. Example with f="A+BC" and r=3:
		// 'C' gives "C3", 'B' gives "BC3", '+' gives "+BC3" and resets the flag, and 'A' gives
		// "A3+BC3".
		for(int i=f.length()-1;i>=0;i--){
			
			c = f.charAt(i);
			
			if(c=='A' || c=='B' || c=='C' || c=='D' || c=='E' || c=='F'
				|| c=='G' || c=='H' || c=='I' || c=='J' || c=='K' || c=='L'
				|| c=='M' || c=='N' || c=='O' || c=='P' || c=='Q' || c=='R'
				|| c=='S' || c=='T' || c=='U' || c=='V' || c=='W' || c=='X'
						  || c=='Y' || c=='Z' || c=='Ñ'){
				
				if(idCol){
					result = c + result;
				} else{
					
					idCol = true;
					result = c + Integer.toString(r) + result;
				}
			} else{
				
				// Any other character, including digits, lower-case letters, spaces and operators,
				// is copied unchanged and ends the current column reference, so the next capital
				// to its left starts a new one.
				chara = c + "";
				result = chara + result;
				idCol = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Calcula el valor a mostrar en el Excel.
	 * @param col: La columna del Excel a la que corresponde la fórmula.
	 * @param rowData: listado con los valores actuales de las columnas.
	 * @param columns: listado de las columnas del Excel de las que depende la fórmula.
	 * @param variables: nombres de las variables de la fórmula.
	 * @param context
	 * @return
	 */
	public static String calculateFormulaValue(ColumnVO col, Vector<String> rowData, 
			ArrayList<ColumnVO> columns, HashSet<String> variables, Context context){
		
		int position = col.getOrder_column();
		String label = col.getDefault_value();
			
		// The formula text is the column's default value. exp4j only accepts names listed in
		// variables, so an unknown name makes build() throw, and the outer catch then returns the
		// empty string.
		String formulaAux = label;
		
		try{
			Expression exp = new ExpressionBuilder(formulaAux).
		      variables(variables).
		      build();
			
			ColumnVO auxColumn; 
			String auxLabel;
			double auxNumber;
			// allZero stays true only while no cell has parsed as a number. A single parsable
			// cell, even "0", sets it to false. If no cell parses, the method skips evaluation and
			// returns the empty string.
			boolean allZero = true;
			for(int i=0 ; i < columns.size() ; i++){
				
				auxColumn = columns.get(i);
				// rowData is indexed by each column's order position, so it must have an entry at
				// every such index. A missing index throws, and the outer catch turns that into an
				// empty result.
				auxLabel = rowData.get(columns.get(i).getOrder_column());
				
				try{
					// Commas become dots so that a locale-formatted "2,5" parses as 2.5. Text that
					// still fails to parse contributes 0.0. Example: formula A+B with cells "2,5"
					// and "abc" sets A=2.5 and B=0.0 and evaluates to 2.5.
					auxLabel = auxLabel.replace(",", ".");
					auxNumber = Double.parseDouble(auxLabel);
					
					allZero = false;
				} catch(NumberFormatException nfe){
					
					auxNumber = 0.0;
				}
				
				exp.setVariable(auxColumn.getExcel_col(), auxNumber);
			}
			
			if(!allZero){
				
				try{
					// Failures during evaluation, such as the ArithmeticException exp4j raises on
					// division by zero, return the unknown-error text wrapped in '#' characters
					// instead of an empty string.
					double res = exp.evaluate();
					
					String number = AppConfig.formatValue(res, context);
					
					// Strips a trailing ".0" if one is present. The length check leaves strings of
					// two characters or fewer intact.
					if(number.endsWith(".0") && number.length() > 2){
						number = number.substring(0, number.length()-2);
					}
					
					return number;
				} catch(Exception arithmeticE){
					
					arithmeticE.printStackTrace();
					
					//Unknown error
					return "#"
							+ context.getResources().getString(
									R.string.unkown_error) + "#";
				}
			}
		} catch(Exception e){
		}
		
		return "";
	}

    public static String getDecimalFormatString(Context context){
    	
    	// Builds a DecimalFormat pattern with as many zeros as the calculator's max-decimals
    	// setting. A setting of 3 gives "0.000", while 0 or a negative count gives "0" with no
    	// decimal point.
    	int decimals = PreferencesCalculator.getMaxDecimals(context);
    	String subPat = "";
 	    for(int i = 0 ; i < decimals ; i++){
 	    	
 	    	subPat += "0";
 	    }
 	    
 	    if(subPat.length() > 0){
 	    	return "0."+subPat;
 	    }
 	    return "0";
    }
    
    public static String getLocaleDecimalPoint(){
    	
    	// Formats 1.01 with the default locale and inspects the text. "1.01" yields a dot and
    	// "1,01" yields a comma. Any other separator also falls back to a comma.
    	DecimalFormat format = new DecimalFormat("0.00");
	    String r = format.format(1.01);
	    
	    if(r.contains(".")){
	    	return ".";
	    }
	    return ",";
    }
    
    public static boolean getDecimalIsPointOnLocale(){
    	
    	// True unless the detected separator is a comma.
    	return !getLocaleDecimalPoint().equals(",");
    }
    
    public static String formatValue(double d, Context context){
    	
    	// The pattern fixes the number of decimals, with DecimalFormat's default HALF_EVEN
    	// rounding. The text is then rebuilt so the output holds only a sign, digits and the
    	// locale's separator.
    	DecimalFormat formatoTexto = new DecimalFormat(getDecimalFormatString(context));
        String result = formatoTexto.format(d);
        
        String separadorDecimal;
        
        //Compatible con cualquier localidad.
        boolean decimalIsPointOnLocale = getDecimalIsPointOnLocale();
        // The separator is first guessed from the locale, then corrected from what the formatter
        // actually produced. When both a comma and a dot appear, the locale guess is used again.
        separadorDecimal = decimalIsPointOnLocale ? "." : ",";
        
        //A través del resultado del formateador se averigua cual es el sepadador
        if(result.contains(",")){
        	separadorDecimal = ",";
        }
        if(result.contains(".")){
        	separadorDecimal = ".";
        }
        
        if(result.contains(".") && result.contains(",")){
        	separadorDecimal = decimalIsPointOnLocale ? "." : ",";
        }
        
        // split takes a regex, so the separator is escaped, since a bare dot would match any
        // character. The limit -1 keeps an empty trailing part. Example with a comma locale and 3
        // decimals: d=-1234.5 formats as "-1234,500" and splits into "-1234" and "500".
        String [] números = result.split("\\"+separadorDecimal,-1);
        // Before the fraction is handled, the integer part loses every character other than
        // digits, signs and the separator, and then its leading zeros. The lookahead keeps a lone
        // "0", so 0.25 still starts with 0.
        String parteEntero, parteDecimal;
        
        //Se obtiene el valor de la parte entera
        parteEntero = números[0];
        
        //Se elimina todo carácter que no sea número ni '-','+', ni separador de decimales
        //Esto es para evitar caracteres extraños y elementos propios de la localidade, 
        //por ejemplo, si resultado es "-1.023,45 €" se elimina el espacio, el símbolo del euro,
        //y los puntos (en locales con decimales por coma)
        parteEntero = parteEntero.replaceAll("[^\\d\\-\\+\\" + separadorDecimal + "]", "");
        
        //Se eliminan 0s a la izquierda
        parteEntero = parteEntero.replaceFirst("^0+(?!$)", "");
        
        //Se obtiene el valor de la parte decimal en un String
        parteDecimal = "";
        // The fraction is first cut to the max-decimals count. Trailing zeros are then dropped
        // while inner zeros stay: "500" becomes "5", "050" becomes "05", and "000" becomes empty,
        // so no separator is written.
        if(números.length > 1){
        	
        	if(números[1].length() > PreferencesCalculator.getMaxDecimals(context)){
        		
        		números[1] = números[1].substring(0, PreferencesCalculator.getMaxDecimals(context));
        	}
        	
        	//Por último se eliminan todos los 0s a la derecha
        	boolean soloCeros = true;
        	char carácter;
        	// Walking right to left, soloCeros stays true until the first non-zero digit. Zeros
        	// seen before that point are trailing zeros and are skipped.
        	for(int i=números[1].length()-1 ; i >= 0 ; i--){
        		
        		carácter = números[1].charAt(i);
        		
        		if(carácter != '0'){
        			
        			parteDecimal = carácter + parteDecimal;
        			soloCeros = false;
        		}
        		else{
        			
        			if(!soloCeros){
        				parteDecimal = carácter + parteDecimal;
        			}
        		}
        	}
        	
        }
        
        //La salida tendrá el punto para los decimales si la localidad en que está ejecutando la aplicación
        //lo emplea como punto decimal (es el caso de inglés en UK) y la coma si el locale del
        //teléfono es una que lo emplee como separador de decimales
        separadorDecimal = decimalIsPointOnLocale ? "." : ",";
        // The output is the integer part plus, only when decimals remain, the locale separator and
        // those decimals. The example above gives "-1234,5", and 2.0 gives just "2".
        String salida = parteEntero;
        if(parteDecimal != null && !parteDecimal.equals("")){
        	salida += separadorDecimal + parteDecimal;
        }
        
        return salida;
    }
    
    //FIN METODOS PARA LA GESTION DE SUMA DE COLUMNAS	
	public static void setAlwaysSendPhotosByEmail(Context context, boolean send) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("imgpref_always_send_by_email", send).commit();
	}
	
	public static boolean getAlwaysSendPhotosByEmail(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("imgpref_always_send_by_email", false);
	}
	
	public static void setSavePhotoAsLink(Context context, boolean send) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("imgpref_saveas_hiperlink", send).commit();
	}
	
	public static boolean getSavePhotoAsLink(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("imgpref_saveas_hiperlink", false);
	}
	
	public static void setSearchPhotoInTemplate(Context context, boolean send) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("imgpref_search_photo_in_template", send).commit();
	}
	
	public static boolean getSearchPhotoInTemplate(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when unset. The copy-from-template flag below also defaults to true,
		// while the email and hyperlink photo flags above default to false.
		return prefs.getBoolean("imgpref_search_photo_in_template", true);
	}
	
	public static void setCopyPhotosFromTemplate(Context context, boolean copy) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("imgpref_copy_from_template", copy).commit();
	}
	
	public static boolean getCopyPhotosFromTemplate(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("imgpref_copy_from_template", true);
	}
	
	public static String getSavePhotoQuality(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to LOWHIGH, whereas the project-level photo quality falls back to DISABLED.
		return prefs.getString("imgpref_images_quality", PHOTO_QUALITY_LOW_AND_HIGH);
	}
	
	public static void setSavePhotoQuality(Context context, String quality){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("imgpref_images_quality", quality).commit();
	}
	
	public static boolean get4DigitsForYear(Activity activity) {
		
		// Both overloads read the same key from the same default preferences file. The Activity
		// overload goes through getBaseContext, which resolves to the same package-level file.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		return prefs.getBoolean("date_4digits_year", true);
	}
	
	public static boolean get4DigitsForYear(Context activity) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("date_4digits_year", true);
	}
	
	public static void set4DigitsForYear(Context context, boolean yearWith4Digits) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("date_4digits_year", yearWith4Digits).commit();
	}
	
	//Formato fecha
    public static DateFormat getDateFormat(Context context) {
    	
    	// Starts from the system short date format for the user's locale. When four-digit years
    	// are enabled it widens the year, so a pattern "M/d/yy" becomes "M/d/yyyy".
    	DateFormat df = android.text.format.DateFormat.getDateFormat(context);
    	
    	if(get4DigitsForYear(context)){
		
			SimpleDateFormat sdf;
			String pattern;
			try{
				// If df is not a SimpleDateFormat the cast throws, and the catch prints the
				// exception and returns the unmodified format.
				sdf = (SimpleDateFormat)df;
				pattern = sdf.toPattern();
				
				//El año ya tiene 4 dígitos
				if(pattern.toLowerCase().contains("yyyy")){
					return df;
				}
				
				// The earlier check avoids turning an existing "yyyy" into "yyyyyyyy". replace()
				// rewrites every "yy", a lone "y" is left alone, and applyPattern changes df
				// itself because sdf is the same object.
				pattern = pattern.replace("yy", "yyyy");
				sdf.applyPattern(pattern);
				return sdf;
			} catch(Exception e){
				e.printStackTrace();
			}
    	}
    	
    	return df;
    }
    
    public static boolean getGestionarFilaTitulosColumnas(Activity activity) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		// Managing the header row is off by default. The Context overload reads the same key.
		return prefs.getBoolean("manage_header", false);
	}
    
    public static boolean getGestionarFilaTitulosColumnas(Context activity) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("manage_header", false);
	}
	
	public static void setGestionarFilaTitulosColumnas(Context context, boolean active){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("manage_header", active).commit();
	}
	
	/**
	 * Return codes of getTipoFichSalida. createFichVacio maps XLS to factory type 0 and XLSX to
	 * factory type 1.
	 */
	public static int FILEFORMAT_XLS = 1;
	public static int FILEFORMAT_XLSX = 2;
	
	public final static String EXCELLIST_FILE_XLS = "excel_list.xls";
	public final static String EXCELLIST_FILE_XLSX = "excel_list.xlsx";
	
	/**
	 * Returns FILEFORMAT_* or valorPorDefecto if the format can not be determined.
	 * @return Return FILEFORMAT_XLS, FILEFORMAT_XLSX or valorPorDefecto.
	 */
	public static int getTipoFichSalida(Context context, int valorPorDefecto){

		// In additive mode the template is not consulted and XLS is returned. Otherwise the
		// template name is trimmed and upper-cased: " data.XlSx " gives XLSX, "base.xls" gives
		// XLS, and a null or extensionless name gives valorPorDefecto.
		try {
			//El modo aditivo siempre será xls.
			if(!AppConfig.getAdditiveMode(context)){
				
				String fichPlantilla = AppConfig.getFichPlantilla(context);
				if(fichPlantilla == null){
					fichPlantilla = "";
				}
				
				if(fichPlantilla.trim().toUpperCase().endsWith(".XLSX")){
					return FILEFORMAT_XLSX;
				}else if(fichPlantilla.trim().toUpperCase().endsWith(".XLS")){
					return FILEFORMAT_XLS;
				}
				
				return valorPorDefecto;
			}else{
				return FILEFORMAT_XLS;
			}
		}catch (Exception e) {
			// Any exception, such as a preference stored with another type, yields XLS rather than
			// the caller's default.
			return FILEFORMAT_XLS;
		}	
	}
	
	/**
	 * Se renombra el fichero de resultado si se había establecido como tal y coincide con oldName.
	 * Lo mismo si se había determinado como plantilla.
	 * 
	 * @param context
	 * @param oldName
	 * @param newName
	 */
	public static void setTemplateOutput(Context context, String oldName, String newName){
		
		// oldName must not be null because equals is called on it. The two checks are independent,
		// so when one name is both the current file and the template, both preferences are
		// renamed.
		if(oldName.equals(getFichActual(context))){
			setFichActual(context, newName);
		}
		if(oldName.equals(getFichPlantilla(context))){
			setFichPlantilla(context, newName);
		}
	}
	
	public static void createFichVacio(Context context, String fileName) throws Exception{
		
		//Header
        ExcelFactory factory = null;
        ExcelHelper excel = null;
        
        // With XLS as the fallback, getTipoFichSalida returns either XLS or XLSX here, so one of
        // the two branches creates the helper.
        int fileType = AppConfig.getTipoFichSalida(context, FILEFORMAT_XLS);
        if (fileType == FILEFORMAT_XLS) {
			//xls
			factory = new ExcelFactory();
			excel = factory.createExcelHelper(0);
		}
        if (fileType == FILEFORMAT_XLSX) {
			//xlsx
			factory = new ExcelFactory();
			excel = factory.createExcelHelper(1);
        }
		
		excel.createNewExcel(ExternalStoragePublicData.getFile(
				AppConfig.APP_PUBLIC_DIR, fileName));
		// The header cells come from the static excelCols, so the column catalog must be loaded
		// first. Exceptions from creating, writing or closing propagate to the caller.
		excel.createHeader(AppConfig.excelCols);						
		excel.closeWritableExcel();
	}
	
	/**
	 * A partir de la configuración realizada en el wizard se crean los excel necesarios: plantilla y fichero de salida vacios.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean createExcelsFromWizard(Context context){
		
		// Comprobamos si existe almacenamiento externo para escribir
		if (!ExternalStoragePublicData.isExternalStorageAvailable()
				|| ExternalStoragePublicData.isExternalStorageReadOnly()) {

			// Writing needs external storage that is both available and writable. A read-only
			// mount is refused as well.
			AppConfig.toastError(context, R.string.error_SDnotpresent);
			return false;
		}
		
		// Each failure below shows a toast and returns false without undoing earlier steps, so
		// preferences written before the failure stay set.
		try {
			
			ExternalStoragePublicData.createDirectory(AppConfig.APP_PUBLIC_DIR);
		} catch (Exception e) {
			
			//Error, no directory!
			AppConfig.toastError(context, R.string.error_nodirectory);
			return false;
		}
		
		//Primero se crea el fichero de la plantilla
		AppConfig.setFichPlantilla(context, AppConfig.APP_DEFAULT_BASE_TEMPLATE);
		
		//Se verifica si existe algún fichero de nombre igual
		BasicStorage.backupFileIfAlreadyExists(	AppConfig.APP_PUBLIC_DIR, AppConfig.APP_DEFAULT_BASE_TEMPLATE);						
		
		// The template preference is set to base.xls before this file is created, so
		// getTipoFichSalida sees a .xls template and createFichVacio writes XLS. Any file already
		// named base.xls was first passed to backupFileIfAlreadyExists.
		try{
			
			//Se crea el fichero vacío
			createFichVacio(context, AppConfig.APP_DEFAULT_BASE_TEMPLATE);
		}catch(Exception e){
			
			AppConfig.toastError(context, R.string.error_notemplatecreated);
			return false;
		}
		
		//Ahora el fichero de salida
		String fichero, fichAux;
        
		//Extraemos la información de configuración.
		fichero = AppConfig.getFicheroSal(context);
		GregorianCalendar today = new GregorianCalendar();
		// The output name is the configured base name, an underscore, a yyyyMMdd_HHmm timestamp
		// and ".xls". Two runs within the same minute therefore produce the same name.
		fichAux = fichero + "_"
				+ DateTools.now("yyyyMMdd_HHmm")
				+ ".xls";
		// The current-file preference is saved before the file exists, the same order as the
		// template step, so it stays set even if creation fails.
		AppConfig.setFichActual(context, fichAux);
		
		try{
			
			createFichVacio(context, fichAux);
		}catch(Exception e){
			
			AppConfig.toastError(context, R.string.error_nonewfilecopy);					
			
			return false;
		}
		
		return true;
	}
	
	public static boolean getShowButtonPlusMinus(Context context) {
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The plus/minus and calculator buttons are both shown by default.
		return prefs.getBoolean("show_button_plus_minus", true);
	}
	
	public static void setShowButtonPlusMinus(Context context, boolean show) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("show_button_plus_minus", show).commit();
	}

	public static boolean getShowButtonCalculator(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("show_button_calculator", true);
	}
	
	public static void setShowButtonCalculator(Context context, boolean show) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("show_button_calculator", show).commit();
	}
	
	//PERS. DIBUJOS
	
	public static int getDrawingColor(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to Color.BLACK when no drawing color has been stored.
		return prefs.getInt("DRAWING_COLOR", Color.BLACK);
	}
	
	public static void setDrawingColor(Context context, int color){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("DRAWING_COLOR", color).commit();
	}
	
	public static float getDrawingWidth(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no width has been stored. The transparency getter below does the same.
		return prefs.getFloat("DRAWING_Width", -1f);
	}
	
	public static void setDrawingWidth(Context context, float width){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putFloat("DRAWING_Width", width).commit();
	}
	
	public static float getDrawingTransparency(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat("DRAWING_Transparency", -1f);
	}
	
	public static void setDrawingTransparency(Context context, float transparency){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putFloat("DRAWING_Transparency", transparency).commit();
	}
	//PERS. DIBUJOS
	
	//INTERSTICIALS
	
	public static String getIntersticialsLastDay(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Holds the text written by setIntersticialsLastDay in dd/MM/yyyy form, or null if it was
		// never written. Compare it as a string in that same format.
		return prefs.getString("INTERSTICIALS_PAR_LAST_DAY", null);
	}
	
	public static void setIntersticialsLastDay(Context context, Date today){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The formatter uses the default locale and time zone, so the stored day follows the
		// device's local calendar.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		prefs.edit().putString("INTERSTICIALS_PAR_LAST_DAY", df.format(today)).commit();
	}
	
	public static int getIntersticialsDayCounter(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("INTERSTICIALS_PAR_DAY_COUNTER", 0);
	}
	
	public static void setIntersticialsDayCounter(Context context, int newValue){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("INTERSTICIALS_PAR_DAY_COUNTER", newValue).commit();
	}
	
	public static int getIntersticialsTotalCounter(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both counters default to 0 when unset.
		return prefs.getInt("INTERSTICIALS_PAR_TOTAL_COUNTER", 0);
	}
	
	public static void setIntersticialsTotalCounter(Context context, int newValue){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("INTERSTICIALS_PAR_TOTAL_COUNTER", newValue).commit();
	}
	
	public static long getIntersticialsNextTime(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when unset, a time value lower than any real epoch-millisecond timestamp.
		return prefs.getLong("INTERSTICIALS_PAR_NEXT_TIME", 0L);
	}
	
	public static void setIntersticialsNextTime(Context context, long newValue){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putLong("INTERSTICIALS_PAR_NEXT_TIME", newValue).commit();
	}
	//INTERSTICIALS	
	
	//ÁREA ACTIVA DEL ESCÁNER
	public static final String ACTIVE_SCAN_AREA_LEFT = "ACTIVE_SCAN_AREA_LEFT";
	/**
	 * The key strings equal the constant names. Each area getter returns -1 when that edge has
	 * never been stored.
	 */
	public static final String ACTIVE_SCAN_AREA_RIGHT = "ACTIVE_SCAN_AREA_RIGHT";	
	public static final String ACTIVE_SCAN_AREA_TOP = "ACTIVE_SCAN_AREA_TOP";
	public static final String ACTIVE_SCAN_AREA_BOTTOM = "ACTIVE_SCAN_AREA_BOTTOM";
	
	public static int getActiveScanAreaLeft(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt(ACTIVE_SCAN_AREA_LEFT, -1);
	}
	public static void setActiveScanAreaLeft(Context c, int value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putInt(ACTIVE_SCAN_AREA_LEFT, value).commit();
	}
	
	public static int getActiveScanAreaRight(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt(ACTIVE_SCAN_AREA_RIGHT, -1);
	}
	public static void setActiveScanAreaRight(Context c, int value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putInt(ACTIVE_SCAN_AREA_RIGHT, value).commit();
	}
	
	public static int getActiveScanAreaTop(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt(ACTIVE_SCAN_AREA_TOP, -1);
	}
	public static void setActiveScanAreaTop(Context c, int value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putInt(ACTIVE_SCAN_AREA_TOP, value).commit();
	}
	
	public static int getActiveScanAreaBottom(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt(ACTIVE_SCAN_AREA_BOTTOM, -1);
	}
	public static void setActiveScanAreaBottom(Context c, int value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putInt(ACTIVE_SCAN_AREA_BOTTOM, value).commit();
	}
	//ÁREA ACTIVA DEL ESCÁNER
    
	public static final String APP_PUBLIC_DIR = "scanpet";
	public static final String APP_DEFAULT_BASE_TEMPLATE = "base.xls";
	public static final String APP_ASSETS_DIR = "excel_template";
	public static final String APP_CONF_SUBDIR = "conf";
	/**
	 * Built from APP_PUBLIC_DIR with '/' separators, so this value is "scanpet/conf". The two
	 * project directories below are built the same way.
	 */
	public static final String APP_CONF_DIR = APP_PUBLIC_DIR + "/" + APP_CONF_SUBDIR;
	
	public final static String APP_PROJECTS_SUBDIR_DROPBOX = "dropboxProjects";
	public final static String APP_PROJECTS_DIR_DROPBOX = APP_PUBLIC_DIR + "/" + APP_PROJECTS_SUBDIR_DROPBOX;
	public final static String APP_PROJECTS_SUBDIR_GDRIVE = "driveProjects";
	public final static String APP_PROJECTS_DIR_GDRIVE = APP_PUBLIC_DIR + "/" + APP_PROJECTS_SUBDIR_GDRIVE;
	
	public final static String APP_PROJECTS_DEFAULT_CONFIG_FILE_FOR_ALL = ".project.properties.xml";
	
	public static final String URL_VIDEOTUTORIALS_EN = "https://help-en.example/tutorials/";
	public static final String URL_VIDEOTUTORIALS_ES = "https://help-es.example/tutoriales/";
	public static final String URL_VIDEOTUTORIALS_FR = "https://help-fr.example/tutoriels/";
	
	public static String getURLVideotutorials(){
		
		// Language codes are compared exactly. Spanish and French get their own link, and every
		// other language, English included, gets the English one.
		boolean english = Locale.getDefault().getLanguage().equals("en");
		
		String url = URL_VIDEOTUTORIALS_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_VIDEOTUTORIALS_ES;
		}
		
		// Checked after Spanish. The two codes cannot both match, so the order does not change the
		// result.
		if(Locale.getDefault().getLanguage().equals("fr")){			
			url = URL_VIDEOTUTORIALS_FR;
		}
		
		return url;
	}
	
	//URL HELPS LOCALIZED TUTORIALS
	public static final String URL_WIFI_EN = "https://help-en.example/wifi-scanner/";
	public static final String URL_WIFI_ES = "https://help-es.example/wifi-scanner/";
	public static final String URL_WIFI_FR = "https://help-fr.example/wifi-scanner/";
	public static String getURLWifiScanner(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		// Same language selection as the video tutorials: Spanish, French, and English for
		// everything else.
		String url = URL_WIFI_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_WIFI_ES;
		}
		
		if(Locale.getDefault().getLanguage().equals("fr")){			
			url = URL_WIFI_FR;
		}
		return url;
	}
	
	public static final String URL_VIDEOSCANNERFAILS_EN = "https://videos.example/en/scanner-fails";
	public static final String URL_VIDEOSCANNERFAILS_ES = "https://videos.example/es/scanner-fails";
	public static String getURLScannerFails(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		// Only Spanish has a separate link here. Every other language gets the English one, and
		// the same holds for the tutorial getters below.
		String url = URL_VIDEOSCANNERFAILS_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_VIDEOSCANNERFAILS_ES;
		}
		
		return url;
	}
	
	public static final String URL_IMPORT_VIDEOTUTORIAL_EN = "https://videos.example/en/import";
	public static final String URL_IMPORT_VIDEOTUTORIAL_ES = "https://videos.example/es/import";
	public static String getURLImporttutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_IMPORT_VIDEOTUTORIAL_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_IMPORT_VIDEOTUTORIAL_ES;
		}
		
		return url;
	}
	
	public static final String URL_COLUMNSCONFIG1_EN = "https://videos.example/en/columns-config-1";
	public static final String URL_COLUMNSCONFIG1_ES = "https://videos.example/es/columns-config-1";
	public static String getURLColumnsConfig1tutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_COLUMNSCONFIG1_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_COLUMNSCONFIG1_ES;
		}
		
		return url;
	}
	
	public static final String URL_COLUMNSCONFIG2_EN = "https://videos.example/en/columns-config-2";
	public static final String URL_COLUMNSCONFIG2_ES = "https://videos.example/es/columns-config-2";
	public static String getURLColumnsConfig2tutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_COLUMNSCONFIG2_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_COLUMNSCONFIG2_ES;
		}
		
		return url;
	}
	
	public static final String URL_LOADSAVECONFIG_EN = "https://videos.example/en/load-save-config";
	public static final String URL_LOADSAVECONFIG_ES = "https://videos.example/es/load-save-config";
	public static String getURLLoadSaveConfigTutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_LOADSAVECONFIG_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_LOADSAVECONFIG_ES;
		}
		
		return url;
	}
	
	//URL HELPS LOCALIZED TUTORIALS
	
	public static final String KEY_HELP_VERSION_SHOWN = "help_first_show";
	
	public static final String HELP_CONTACT_EMAIL = "help@contact.example";
	
	/********************
	 * QUICK START TUTORIAL FOR FIRST PET: NEW PET, CONT PET, SCAN, SEND...
	 ********************/
	public final static String URL_QUICKSTARTTUTORIAL_EN = "https://videos.example/en/quick-start";
	public final static String URL_QUICKSTARTTUTORIAL_ES = "https://videos.example/es/quick-start";
	public static String getURLQuickStartTutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_QUICKSTARTTUTORIAL_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_QUICKSTARTTUTORIAL_ES;
		}
		
		return url;
	}
	
	/********************
	 * BASIC FEATURES TUTORIAL: NEW PET, CONT PET, SCAN, SEND...
	 ********************/
	public final static String URL_BASICFEATURESTUTORIAL_EN = "https://videos.example/en/basic-features";
	public final static String URL_BASICFEATURESTUTORIAL_ES = "https://videos.example/es/basic-features";
	public static String getURLBasicFeaturesTutorial(){
		
		boolean english = Locale.getDefault().getLanguage().equals("en");
		String url = URL_BASICFEATURESTUTORIAL_EN;
		
		if(Locale.getDefault().getLanguage().equals("es")){			
			url = URL_BASICFEATURESTUTORIAL_ES;
		}
		
		return url;
	}
	
	/********************
	 * UPC PREFERENCES
	 ********************/
	public static boolean getUpca2upce(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// UPC-A to UPC-E conversion is off by default. BarcodePostProcessing reads this flag
		// through the Activity overload.
		return prefs.getBoolean("upca2upce", false);
	}
	
	public static boolean getUpca2upce(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("upca2upce", false);
	}
	
	public static void setUpca2upce(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("upca2upce", enabled).commit();
	}
	
	public static boolean getUpce2upca(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// UPC-E to UPC-A conversion is off by default. It only applies to codes reported with the
		// UPC_E format name.
		return prefs.getBoolean("upce2upca", false);
	}
	
	public static boolean getUpce2upca(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("upce2upca", false);
	}
	
	public static void setUpce2upca(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("upce2upca", enabled).commit();
	}
	
	/********************
	 * BARCODE BASIC FILTERS
	 ********************/
	public static boolean getAddLeadingZero(Activity a) {
		
		// Only an Activity overload exists for this getter, so callers holding a plain Context
		// cannot use it directly.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("addleadingzero", false);
	}
	
	public static void setAddLeadingZero(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("addleadingzero", enabled).commit();
	}
	
	public static boolean getRemoveFirstLeadingZero(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Removing only the first leading zero is off by default. BarcodePostProcessing skips it
		// when removal of all leading zeros is on.
		return prefs.getBoolean("removefirstleadingzero", false);
	}
	
	public static boolean getRemoveFirstLeadingZero(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("removefirstleadingzero", false);
	}
	
	public static void setRemoveFirstLeadingZero(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("removefirstleadingzero", enabled).commit();
	}
	
	public static boolean getRemoveAllLeadingZeros(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("removeallleadingzeros", false);
	}
	
	public static boolean getRemoveAllLeadingZeros(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("removeallleadingzeros", false);
	}
	
	public static void setRemoveAllLeadingZeros(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("removeallleadingzeros", enabled).commit();
	}
	
	public static boolean getRemoveFirstDigit(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Removing the first character is off by default. BarcodePostProcessing applies it only
		// when neither zero-removal flag is on.
		return prefs.getBoolean("removefirstchar", false);
	}
	
	public static boolean getRemoveFirstDigit(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("removefirstchar", false);
	}
	
	public static void setRemoveFirstDigit(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("removefirstchar", enabled).commit();
	}
	
	public static boolean getRemoveLastDigit(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Removing the last character is off by default. It is applied independently of the
		// leading-character options.
		return prefs.getBoolean("removelastchar", false);
	}
	
	public static boolean getRemoveLastDigit(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("removelastchar", false);
	}
	
	public static void setRemoveLastDigit(Context context, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("removelastchar", enabled).commit();
	}
	
	/********************
	 * END BARCODE BASIC FILTERS
	 ********************/
	
	/********************
	 * DROPBOX PREFERENCES
	 ********************/
	/**
	 * Dropbox user. 
	 */
	public static String getDropBoxUser(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// Returns null when no Dropbox user has been stored. The Google Drive user getter below
		// behaves the same way.
		return prefs.getString("dropbox_user", null);
	}
	
	public static void setDropBoxUser(Context context, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("dropbox_user", value).commit();
	}
	/********************
	 * END DROPBOX PREFERENCES
	 ********************/
	
	/********************
	 * GDRIVE PREFERENCES
	 ********************/
	/**
	 * Google Drive user. 
	 */
	public static String getGDriveUser(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("gdrive_user", null);
	}
	
	public static void setGDriveUser(Context context, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("gdrive_user", value).commit();
	}
	/********************
	 * END GDRIVE PREFERENCES
	 ********************/
	
	/********************
	 * UPLOAD TO CLOUD
	 ********************/
	/**
	 * Type of the exported file. 
	 */
	public static String getExport2FileType(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// The default extension includes the leading dot.
		return prefs.getString("export_type", ".csv");
	}
	
	public static String getExport2FileType(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("export_type", ".csv");
	}
	
	public static void setExport2FileType(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("export_type", value).commit();
	}
	
	/**
	 * Specifies the value in the first row of the exported file (.csv, .xml)
	 */
	public static String getExport2FileFirstRow(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// Returns null when no first-row value has been stored.
		return prefs.getString("export_firstrow", null);
	}
	
	public static String getExport2FileFirstRow(Context a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		return prefs.getString("export_firstrow", null);
	}
	
	public static void setExport2FileFirstRow(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("export_firstrow", value).commit();
	}
	
	/**
	 * Column separator in the exported file (.csv).
	 */
	public static String getExport2FileSeparator(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// The CSV separator defaults to a semicolon.
		return prefs.getString("export_separator", ";");
	}
	
	public static String getExport2FileSeparator(Context a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		return prefs.getString("export_separator", ";");
	}
	
	public static void setExport2FileSeparator(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("export_separator", value).commit();
	}

	/**
	 * MODO COMPATIBILIDAD 
	 */
	public static String getModoCompatibilidad(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The default argument is computed before the lookup, so getDefaultScanner runs on every
		// call. On the first call it also stores its choice, and later reads return whatever is
		// stored.
		return prefs.getString("compatibility_mode", getDefaultScanner(c));
	}
	
	public static String getModoCompatibilidad(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// Passes the application context to getDefaultScanner. The default preferences file is the
		// same one the base context reads.
		return prefs.getString("compatibility_mode", getDefaultScanner(a.getApplicationContext()));
	}
	
	public static void setModoCompatibilidad(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("compatibility_mode", value).commit();
	}

	/**
	 * EDITAR TRAS SCAN 
	 */
	public static boolean getEditarTrasScan(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Editing after a scan is on by default. The edit-only-if-new flag further down defaults
		// to false.
		return prefs.getBoolean("editar_tras_scan", true);
	}
	
	public static boolean getEditarTrasScan(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getBoolean("editar_tras_scan", true);
	}
	
	public static void setEditarTrasScan(Context c, boolean value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("editar_tras_scan", value).commit();
	}

	public static String getFichActual(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// Returns null when no current output file has been chosen. The template getter below does
		// the same.
		return prefs.getString("fich_actual", null);
	}
	
	public static String getFichActual(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("fich_actual", null);
	}
	
	public static void setFichActual(Activity a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		prefs.edit().putString("fich_actual", value).commit();
	}
	
	public static void setFichActual(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("fich_actual", value).commit();
	}
	
	public static String getFichPlantilla(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("fich_plantilla", null);
	}
	
	public static String getFichPlantilla(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("fich_plantilla", null);
	}
	
	public static void setFichPlantilla(Activity a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		prefs.edit().putString("fich_plantilla", value).commit();
	}
	
	public static void setFichPlantilla(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("fich_plantilla", value).commit();
	}
	
	/**
	 * Nombre configurado para el fichero de salida.
	 */
	public static String getFicheroSal(Activity a){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// Base name for new output files. createExcelsFromWizard appends the timestamp and ".xls"
		// to it.
		return prefs.getString("fich_resultado", null);
	}
	
	public static String getFicheroSal(Context c){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("fich_resultado", null);
	}
	
	public static void setFicheroSal(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("fich_resultado", value).commit();
	}

	public static String getColCodigo(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// The column-name preferences have no setters in this class, and each getter returns null
		// when unset.
		return prefs.getString("columna_codigo", null);
	}
		
	public static String getColCodigo(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("columna_codigo", null);
	}
	
	public static String getColUnidades(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("columna_unidades", null);
	}
	
	public static String getColUnidades(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("columna_unidades", null);
	}
	
	public static String getColNombre(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("columna_nombre", null);
	}
	
	public static String getColNombre(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("columna_nombre", null);
	}
	
	public static String getFilaInicio(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		// The row bounds are stored as strings, not ints, and are null when unset, so callers must
		// parse them before doing arithmetic.
		return prefs.getString("fila_inicio", null);
	}
	
	public static String getFilaInicio(Context a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		return prefs.getString("fila_inicio", null);
	}
	
	public static void setFilaInicio(Activity a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		prefs.edit().putString("fila_inicio", value).commit();
	}
	
	public static void setFilaInicio(Context a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		prefs.edit().putString("fila_inicio", value).commit();
	}
	
	public static String getFilaFin(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("fila_fin", null);
	}
	
	public static String getFilaFin(Context a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		return prefs.getString("fila_fin", null);
	}
	
	public static void setFilaFin(Activity a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		prefs.edit().putString("fila_fin", value).commit();
	}
	
	public static void setFilaFin(Context a, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		prefs.edit().putString("fila_fin", value).commit();
	}
	
	public static String getEmailAddress(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The email settings are strings that are null when unset. getEmailConfig, getEmailCopy
		// and getEmailFile follow the same rule.
		return prefs.getString("email_address", null);
	}
	
	public static String getEmailAddress(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("email_address", null);
	}
	
	public static void setEmailAddress(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_address", value).commit();
	}
	
	public static String getEmailSubject(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("email_subject", null);
	}
	
	public static String getEmailSubject(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("email_subject", null);
	}
	
	public static void setEmailSubject(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_subject", value).commit();
	}
	
	public static String getEmailText(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("email_text", null);
	}
	
	public static String getEmailText(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("email_text", null);
	}
	
	public static void setEmailText(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_text", value).commit();
	}
	
	public static String getEmailConfig(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("email_config", null);
	}
	
	public static String getEmailConfig(Activity a) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getBaseContext());
		return prefs.getString("email_config", null);
	}
	
	public static void setEmailConfig(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_config", value).commit();
	}
	
	public static String getColNotas(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("columna_notas", null);
	}

	public static String getEmailCopy(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("email_copy", null);
	}
	public static void setEmailCopy(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_copy", value).commit();
	}
	
	public static String getEmailFile(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("email_file", null);
	}
	public static void setEmailFile(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("email_file", value).commit();
	}

	public static String getWifiHost(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The Wi-Fi host and port are stored as strings, so the port needs parsing before use, and
		// both are null until set.
		return prefs.getString("wifi_host", null);
	}
	public static void setWifiHost(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("wifi_host", value).commit();
	}

	public static String getWifiPort(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("wifi_port", null);
	}
	public static void setWifiPort(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("wifi_port", value).commit();
	}

	public static String getWifiPwd(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("wifi_pwd", null);
	}
	public static void setWifiPwd(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("wifi_pwd", value).commit();
	}

	public static String getWifiSend(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("wifi_send", null);
	}
	public static void setWifiSend(Context c, String value) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("wifi_send", value).commit();
	}

	/**
	 * MODO ADITIVO MANAGER 
	 */
	public static boolean getAdditiveMode(Activity _this) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_this.getBaseContext());
		// Additive mode is on by default, which makes getTipoFichSalida return XLS without
		// consulting the template until the mode is turned off.
		return prefs.getBoolean("modo_aditivo", true);
	}
	
	public static boolean getAdditiveMode(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("modo_aditivo", true);
	}
	
	public static void setAdditiveMode(Context c, boolean enabled) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("modo_aditivo", enabled).commit();
	}

	//EXCEL_COL	
	public static void createExcelCols(Context context){

		// The list is replaced before the database is opened, so after a failure callers see an
		// empty or partial list instead of the previous one.
		excelCols = new ArrayList<ColumnVO>();
		
		SQLiteDatabase db;
		ColumnDAO colDB;
		Cursor c;
		ColumnVO col;
		
		try{
			
			DatabaseHelper dbh = new DatabaseHelper(context);
	        // A new DatabaseHelper is opened for reading on each call and closed at the end. The
	        // cursor is walked from first to last, so excelCols keeps the DAO's order.
	        db = dbh.getReadableDatabase();
	        
	        colDB = new ColumnDAO(db);
	        c = colDB.getList();	        
	        
	        if (c != null){
	        	
	        	c.moveToFirst();
	        	while (!c.isAfterLast()){
	        		
	        		col = colDB.getRecordVO(c);
	        	
	        		// Only columns whose data type equals the list type resource get their allowed
	        		// values loaded. The other columns keep listValues as the DAO built them.
	        		if(col.getData_type().equals(context.getResources().getString(R.string.db_type_list))){
	        			
	        			col.listValues = getListValues(col.getId_list(), db);
	        		}
	                excelCols.add(col);
	                c.moveToNext();
	        	}
	        }
	        c.close();
	        
	        db.close();
	        
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	private static ArrayList<String> getListValues(Long id, SQLiteDatabase db){
		
		// A null list id yields null rather than an empty list, so callers must check before
		// iterating.
		if(id == null){
			return null;
		}
		
		try{
			
			// The first entry is always the empty string, so position 0 is the empty value and the
			// stored values start at index 1.
			ArrayList<String> lista = new ArrayList<String>();
			
			//Valor vacío
			lista.add("");
			
			ValueListDAO mValueListDAO = new ValueListDAO(db);
			
			Cursor c2 = mValueListDAO.getList(id);
			
			if (c2 != null){
				
	        	c2.moveToFirst();
	        	while (!c2.isAfterLast()){
	        		
	                lista.add(mValueListDAO.getRecordVO(c2).getValue());
	                c2.moveToNext();
	        	}
	        }
	        c2.close();
	        
	        // Any exception yields null, and the values read so far are discarded.
	        return lista;
		}catch(Exception e){
			
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getUserID(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		// The user ID and the three passwords default to the empty string rather than null.
		return prefs.getString("userID", "");
	}

	public static void setUserID(Context c, String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putString("userID", value).commit();
	}

	public static String getPwd1(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getString("pwd1", "");
	}

	public static void setPwd1(Context c, String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putString("pwd1", value).commit();
	}

	public static String getPwd2(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getString("pwd2", "");
	}

	public static void setPwd2(Context c, String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putString("pwd2", value).commit();
	}

	public static String getPwd3(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getString("pwd3", "");
	}

	public static void setPwd3(Context c, String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putString("pwd3", value).commit();
	}

	
	/**
	 * The access-flag getters follow the key pattern pwdN_feature for N from 1 to 3, and all of
	 * them default to false when unset.
	 */
	public static boolean getPwd1_new_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_new_pet", false);
	}
	public static boolean getPwd2_new_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_new_pet", false);
	}
	public static boolean getPwd3_new_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_new_pet", false);
	}

	public static boolean getPwd1_cont_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_cont_pet", false);
	}
	public static boolean getPwd2_cont_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_cont_pet", false);
	}
	public static boolean getPwd3_cont_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_cont_pet", false);
	}

	public static boolean getPwd1_send_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_send_pet", false);
	}
	public static boolean getPwd2_send_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_send_pet", false);
	}
	public static boolean getPwd3_send_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_send_pet", false);
	}

	/**
	 * The cloud flags combine a password slot, a service and an operation (upload, download or
	 * filelist) in each key.
	 */
	public static boolean getPwd1_dropbox_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_dropbox_upload", false);
	}
	public static boolean getPwd1_dropbox_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_dropbox_download", false);
	}
	public static boolean getPwd1_dropbox_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_dropbox_filelist", false);
	}
	public static boolean getPwd1_gdrive_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_gdrive_upload", false);
	}
	public static boolean getPwd1_gdrive_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_gdrive_download", false);
	}
	public static boolean getPwd1_gdrive_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_gdrive_filelist", false);
	}
	public static boolean getPwd2_dropbox_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_dropbox_upload", false);
	}
	public static boolean getPwd2_dropbox_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_dropbox_download", false);
	}
	public static boolean getPwd2_dropbox_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_dropbox_filelist", false);
	}
	public static boolean getPwd2_gdrive_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_gdrive_upload", false);
	}
	public static boolean getPwd2_gdrive_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_gdrive_download", false);
	}
	public static boolean getPwd2_gdrive_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_gdrive_filelist", false);
	}
	public static boolean getPwd3_dropbox_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_dropbox_upload", false);
	}
	public static boolean getPwd3_dropbox_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_dropbox_download", false);
	}
	public static boolean getPwd3_dropbox_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_dropbox_filelist", false);
	}
	public static boolean getPwd3_gdrive_upload(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_gdrive_upload", false);
	}
	public static boolean getPwd3_gdrive_download(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_gdrive_download", false);
	}
	public static boolean getPwd3_gdrive_filelist(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_gdrive_filelist", false);
	}

	public static boolean getPwd1_fich_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_fich_pet", false);
	}
	public static boolean getPwd2_fich_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_fich_pet", false);
	}
	public static boolean getPwd3_fich_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_fich_pet", false);
	}

	public static boolean getPwd1_test_scan(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_test_scan", false);
	}
	public static boolean getPwd2_test_scan(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_test_scan", false);
	}
	public static boolean getPwd3_test_scan(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_test_scan", false);
	}

	public static boolean getPwd1_config_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_config_pet", false);
	}
	public static boolean getPwd2_config_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_config_pet", false);
	}
	public static boolean getPwd3_config_pet(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_config_pet", false);
	}
	
	public static boolean getPwd1_projects_selector(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_projects_selector", false);
	}
	public static boolean getPwd2_projects_selector(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_projects_selector", false);
	}
	public static boolean getPwd3_projects_selector(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_projects_selector", false);
	}
	
	public static boolean getPwd1_wizard(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_wizard", false);
	}
	public static boolean getPwd2_wizard(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_wizard", false);
	}
	public static boolean getPwd3_wizard(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_wizard", false);
	}

	public static boolean getPwd1_userID(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_userID", false);
	}
	public static boolean getPwd2_userID(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_userID", false);
	}
	public static boolean getPwd3_userID(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_userID", false);
	}

	public static boolean getPwd1_edititem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_edititem", false);
	}
	public static boolean getPwd2_edititem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_edititem", false);
	}
	public static boolean getPwd3_edititem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_edititem", false);
	}

	public static boolean getPwd1_additem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_additem", false);
	}
	public static boolean getPwd2_additem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_additem", false);
	}
	public static boolean getPwd3_additem(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_additem", false);
	}

	public static boolean getPwd1_addtemplatefile(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd1_addtemplatefile", false);
	}
	public static boolean getPwd2_addtemplatefile(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd2_addtemplatefile", false);
	}
	public static boolean getPwd3_addtemplatefile(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		return prefs.getBoolean("pwd3_addtemplatefile", false);
	}
	
		public static void setPwd1_projects_selector(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd1_projects_selector", value).commit();
		}
		public static void setPwd2_projects_selector(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd2_projects_selector", value).commit();
		}
		public static void setPwd3_projects_selector(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd3_projects_selector", value).commit();
		}
		
		/**
		 * The add-project flags use keys of the form pwdN_addproject, without the underscore that
		 * the method names have. Keep the key strings unchanged when renaming these methods.
		 */
		public static boolean getPwd1_add_project(Context c) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			return prefs.getBoolean("pwd1_addproject", false);
		}
		public static boolean getPwd2_add_project(Context c) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			return prefs.getBoolean("pwd2_addproject", false);
		}
		public static boolean getPwd3_add_project(Context c) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			return prefs.getBoolean("pwd3_addproject", false);
		}
		public static void setPwd1_add_project(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd1_addproject", value).commit();
		}
		public static void setPwd2_add_project(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd2_addproject", value).commit();
		}
		public static void setPwd3_add_project(Context c, boolean value) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			prefs.edit().putBoolean("pwd3_addproject", value).commit();
		}
	
	/**
	 * Each setter writes exactly the key that the matching getter above reads, so a key change
	 * must be made in both places.
	 */
	public static void setPwd1_new_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_new_pet", value).commit();
	}
	public static void setPwd2_new_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_new_pet", value).commit();
	}
	public static void setPwd3_new_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_new_pet", value).commit();
	}

	public static void setPwd1_cont_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_cont_pet", value).commit();
	}
	public static void setPwd2_cont_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_cont_pet", value).commit();
	}
	public static void setPwd3_cont_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_cont_pet", value).commit();
	}

	public static void setPwd1_send_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_send_pet", value).commit();
	}
	public static void setPwd2_send_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_send_pet", value).commit();
	}
	public static void setPwd3_send_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_send_pet", value).commit();
	}

	public static void setPwd1_dropbox_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_dropbox_upload", value).commit();
	}
	public static void setPwd1_dropbox_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_dropbox_download", value).commit();
	}
	public static void setPwd1_dropbox_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_dropbox_filelist", value).commit();
	}
	public static void setPwd1_gdrive_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_gdrive_upload", value).commit();
	}
	public static void setPwd1_gdrive_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_gdrive_download", value).commit();
	}
	public static void setPwd1_gdrive_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_gdrive_filelist", value).commit();
	}
	public static void setPwd2_dropbox_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_dropbox_upload", value).commit();
	}
	public static void setPwd2_dropbox_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_dropbox_download", value).commit();
	}
	public static void setPwd2_dropbox_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_dropbox_filelist", value).commit();
	}
	public static void setPwd2_gdrive_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_gdrive_upload", value).commit();
	}
	public static void setPwd2_gdrive_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_gdrive_download", value).commit();
	}
	public static void setPwd2_gdrive_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_gdrive_filelist", value).commit();
	}
	public static void setPwd3_dropbox_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_dropbox_upload", value).commit();
	}
	public static void setPwd3_dropbox_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_dropbox_download", value).commit();
	}
	public static void setPwd3_dropbox_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_dropbox_filelist", value).commit();
	}
	public static void setPwd3_gdrive_upload(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_gdrive_upload", value).commit();
	}
	public static void setPwd3_gdrive_download(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_gdrive_download", value).commit();
	}
	public static void setPwd3_gdrive_filelist(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_gdrive_filelist", value).commit();
	}

	public static void setPwd1_fich_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_fich_pet", value).commit();
	}
	public static void setPwd2_fich_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_fich_pet", value).commit();
	}
	public static void setPwd3_fich_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_fich_pet", value).commit();
	}

	public static void setPwd1_test_scan(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_test_scan", value).commit();
	}
	public static void setPwd2_test_scan(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_test_scan", value).commit();
	}
	public static void setPwd3_test_scan(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_test_scan", value).commit();
	}

	public static void setPwd1_config_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_config_pet", value).commit();
	}
	public static void setPwd2_config_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_config_pet", value).commit();
	}
	public static void setPwd3_config_pet(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_config_pet", value).commit();
	}

	public static void setPwd1_wizard(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_wizard", value).commit();
	}
	public static void setPwd2_wizard(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_wizard", value).commit();
	}
	public static void setPwd3_wizard(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_wizard", value).commit();
	}

	public static void setPwd1_userID(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_userID", value).commit();
	}
	public static void setPwd2_userID(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_userID", value).commit();
	}
	public static void setPwd3_userID(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_userID", value).commit();
	}

	public static void setPwd1_edititem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_edititem", value).commit();
	}
	public static void setPwd2_edititem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_edititem", value).commit();
	}
	public static void setPwd3_edititem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_edititem", value).commit();
	}

	public static void setPwd1_additem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_additem", value).commit();
	}
	public static void setPwd2_additem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_additem", value).commit();
	}
	public static void setPwd3_additem(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_additem", value).commit();
	}

	public static void setPwd1_addtemplatefile(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd1_addtemplatefile", value).commit();
	}
	public static void setPwd2_addtemplatefile(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd2_addtemplatefile", value).commit();
	}
	public static void setPwd3_addtemplatefile(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("pwd3_addtemplatefile", value).commit();
	}

	public static void setEditOnlyIfNew(Context c, boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("editar_tras_scan_solo_si_nuevo", value)
				.commit();
	}

	public static boolean getEditOnlyIfNew(Context c) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		// Off by default, so when unset the after-scan editing setting is not limited to new
		// items.
		return prefs.getBoolean("editar_tras_scan_solo_si_nuevo", false);
	}

	
	
	//BLUESCAN
	public static void setBlueScanLastChar(Context c, String value){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("bluescan_lastchar", value).commit();
	}
	
	public static String getBlueScanLastChar(Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// When unset, falls back to the char_Newline string resource, resolved for the current
		// configuration on every read.
		return prefs.getString("bluescan_lastchar", c.getResources().getString(R.string.char_Newline));
	}
	
	public static void setBlueScanActive(Context c, boolean active){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putBoolean("bluescan_active", active).commit();
	}
	
	public static boolean getBlueScanActive(Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Bluetooth scanning is off by default. getCaptureActivityIntent checks this flag before
		// anything else.
		return prefs.getBoolean("bluescan_active", false);
	}
	//BLUESCAN

	//SELECCIÓN DE ACTIVITY SCANNER
	public static Intent getCaptureActivityIntent(Context c){
		
		// Bluetooth scanning takes precedence over the compatibility mode. The four listed mode
		// strings all open CaptureActivity, and any other stored string opens ExternalScanner.
		if (getBlueScanActive(c)) {return new Intent(c, CaptureBlueScan.class);}
		
		// Each check calls getModoCompatibilidad again, so preferences can be read up to four
		// times. The strings must match exactly, including the space and the version.
		if (getModoCompatibilidad(c).equals("ZXing 1.7")) {return new Intent(c, CaptureActivity.class);}
		
		if (getModoCompatibilidad(c).equals("ZXing 2.0")) {return new Intent(c, CaptureActivity.class);}
		
		if (getModoCompatibilidad(c).equals("ZXing 2.2")) {return new Intent(c, CaptureActivity.class);}
		
		if (getModoCompatibilidad(c).equals("ZXing 3.0")) {return new Intent(c, CaptureActivity.class);}
		
		return new Intent(c, ExternalScanner.class);	
	}

	public static String getDefaultScanner(Context c){
			
		String defaultScanner;
		
		// One specific device model, compared trimmed and upper-cased, gets the "ZXing 1.7" mode,
		// and every other device gets "ZXing 3.0".
		if (Build.MODEL.trim().toUpperCase().equals("GT-I9100")) {				
			
			defaultScanner = "ZXing 1.7";
		}
		else{
			
			defaultScanner = "ZXing 3.0";
		}
		
		//Compatibilidad
		if(PreferenceManager.getDefaultSharedPreferences(c).getString("compatibility_mode", null) == null){
			
			setModoCompatibilidad(c, defaultScanner);
		}
		
		return defaultScanner;
	}
	
	/**
	 * Handle the result of scanning activity.
	 * @param a
	 * @param resultContent
	 * @param resultFormat
	 */
	public static String BarcodePostProcessing(Activity a, String resultContent, String resultFormat){
		
		// Null, empty or whitespace-only content is returned as given. Past this point
		// resultFormat must be non-null because equals is called on it.
		if(resultContent == null || resultContent.trim().length() == 0){
			return resultContent;
		}
		
		// The steps run in a fixed order, each on the previous step's output: UPC conversion,
		// leading-zero or first-character removal, last-character removal, then adding a leading
		// zero.
		String out = resultContent;
		
		//UPC-A to UPC-E
		if(resultFormat.equals(AppConfig.barcodeFormat_UPCA) && AppConfig.getUpca2upce(a)){
			
			try {
				// A failed conversion, for example a non-digit where a digit is parsed, keeps the
				// scanned text unchanged.
				out = ConvertUPCAtoUPCE(resultContent);
			} catch (Exception e) {
				
				out = resultContent;
			}
		}
		
		//UPC-E to UPC-A
		if(resultFormat.equals(AppConfig.barcodeFormat_UPCE) && AppConfig.getUpce2upca(a)){
			
			try {
				// Checked independently of the UPC-A branch. Because the two format names differ,
				// at most one conversion applies to a code, and a failure leaves out unchanged.
				out = ConvertUPCEtoUPCA(resultContent);
			} catch (Exception e) {
			}
		}

		//Remove leading '0's
		if(AppConfig.getRemoveAllLeadingZeros(a)){
			
			// The regex removes every leading zero but keeps the final character when all are
			// zeros: "000123" becomes "123" and "000" becomes "0".
			out = out.replaceFirst("^0+(?!$)", "");
		}else if(AppConfig.getRemoveFirstLeadingZero(a)){
			
			// Only one zero is removed, so "00123" becomes "0123".
			if(out.startsWith("0")){
				
				out = out.substring(1);
			}
		}else{

			//Remove first code chars
			if(AppConfig.getRemoveFirstDigit(a)){

				// Reached only when neither zero-removal flag is on, since it sits in the final
				// else. On an empty string substring(1) throws, and the catch sets out to "".
				try{
					out = out.substring(1);	
				}catch(Exception e){

					out = "";
				}
			}
		}
		
		//Remove last code chars
		if(AppConfig.getRemoveLastDigit(a)){
			
			// On an empty string substring(0, -1) throws, and the catch leaves out empty. With the
			// flag on, "12345" becomes "1234".
			try{
				out = out.substring(0, out.length() - 1);
			}catch(Exception e){
			}
		}
		
		//Add leading '0's
		if(AppConfig.getAddLeadingZero(a)){
			
			try{
				// Runs last, so with both remove-all-zeros and add-leading-zero on, "00123" ends
				// as "0123".
				out = "0" + out;
			}catch(Exception e){
			}
		}
		
		return out;
	}

	//UPC-A to UPC-E
	/*****************************
	 * Valid Number Systems: Number Systems zero and one
	 * 
	 * Valid Manufacturer Codes: No Manufacturer Codes contain zeroes in the last three positions
	 * 
	 * Valid Product Codes: Any Product Code containing five zeroes in the last five positions
	 * has to be converted to a Zero Suppressed UPC-E Symbol
	 * 
	 * Any other valid UPC-A (Valid Manufacturer Code and Valid Product Code) is returned unchanged
	 *****************************/
	public static String ConvertUPCAtoUPCE(String UPCA) throws Exception {
		
		String UPCE = "";
		
		// Index 0 is the number system, 1 to 5 the manufacturer code, 6 to 10 the product code and
		// 11 the check digit, so substring(3, 6) is the manufacturer's last three digits. A
		// compressed result is a six-digit body with no number system or check digit.
		if (UPCA == null || UPCA.trim().equals("")) {
			return UPCE;
		}
		
		// Shorter input is left-padded with zeros, so "12345" becomes "000000012345". Longer input
		// is used as it is.
		if (UPCA.length() < 12) {
			String tmp = "000000000000" + UPCA;
			UPCA = tmp.substring(tmp.length() - 12, tmp.length());
		}
		
		if (UPCA.substring(0, 1).equals("0") || UPCA.substring(0, 1).equals("1")) {
			//System Character: should always be a 0 or 1
			
			if ((!UPCA.substring(3, 6).equals("000")) && (!UPCA.substring(3, 6).equals("100")) && (!UPCA.substring(3, 6).equals("200"))) {
				//A zero suppressed type
				
				if (UPCA.substring(4, 6).equals("00")){
					
					//type 3 compression
					UPCE = UPCA.substring(1, 4) + UPCA.substring(9, 11) + "3";
				}else{
					
					// Reached when the manufacturer code ends in neither 000, 100 nor 200, nor in
					// 00. Type 3, just above, covers the 00 case: "012300000064" gives
					// "123"+"06"+"3" = "123063". Here a final manufacturer 0 gives type 4: digits
					// 1 to 4, digit 10, then "4".
					if ((UPCA.substring(5, 6).equals("0"))){
						
						//type 4 compression
						UPCE = UPCA.substring(1, 5) + UPCA.substring(10, 11) + "4";
					}else{
						
						// With no trailing manufacturer zeros, only a product digit 10 of 5 or
						// more compresses, taking digits 1 to 5 plus digit 10. Lower digits return
						// the UPC-A unchanged, and a non-digit there throws NumberFormatException
						// to the caller.
						if (new Integer(UPCA.substring(10, 11)).intValue() >= 5) {
							
							//type 0 compression
							UPCE = UPCA.substring(1, 6) + UPCA.substring(10, 11);
						}else{
							//Not compressible: the UPC-A code is returned
							UPCE = UPCA;
						}
					}
				}
			}else{
				//Manufacturer Code contains zeroes in the last three positions
				
				//type 1 compression
				UPCE = UPCA.substring(1, 3) + UPCA.substring(8, 11) + UPCA.substring(3, 4);
			}
		}else{
			//Other number systems can not be compressed: the UPC-A code is returned
			UPCE = UPCA;
		}
		
		// Type 1 example from the manufacturer-zeros branch: "042100005264" has "100" at indexes 3
		// to 5, so the result is "42"+"526"+"1" = "425261". A number system other than 0 or 1
		// returns the padded input.
		return UPCE;
	}
	
	//UPC-E to UPC-A
	public static String ConvertUPCEtoUPCA(String code) throws Exception {
		
		// Null or blank input gives "". Non-numeric input skips the expansion and is returned
		// unchanged.
		if (code == null || code.trim().equals("")){
			
			return "";
		}
		
		if (isNumeric(code)){
			
			// Lengths 6, 7 and 8 are reduced to the six-digit body. Length 7 drops the last
			// character and length 8 drops the first and last, so any incoming number system and
			// check digit are discarded. Any other length is returned unchanged.
			switch (code.length()) {
			case 6:
				break;
			case 7:
				code = code.substring(0, 6);
				break;
			case 8:
				code = code.substring(1, 7);
				break;
			default:
				return code;
			}
			
			String num1 = code.substring(0, 1);
			String num2 = code.substring(1, 2);
			String c1 = code.substring(2, 3);
			String c2 = code.substring(3, 4);
			String c3 = code.substring(4, 5);
			String check = code.substring(5, 6);
			
			String mfr = "";
			String item = "";
			
			// The sixth digit chooses the expansion. For 0 to 2 it becomes the third manufacturer
			// digit. For 3 and 4 it sets how many body digits stay in the manufacturer. For 5 to 9
			// all five body digits stay and it moves to the end of the item.
			if (check.equals("0")) {
				mfr = num1 + num2 + check + "00";
				item = "00" + c1 + c2 + c3;
			}else{
				if (check.equals("1")) {
					mfr = num1 + num2 + check + "00";
					item = "00" + c1 + c2 + c3;
				}else{
					if (check.equals("2")) {
						mfr = num1 + num2 + check + "00";
						item = "00" + c1 + c2 + c3;
					}else{
						if (check.equals("3")) {
							mfr = num1 + num2 + c1 + "00";
							item = "000" + c2 + c3;
						}else{
							if (check.equals("4")) {
								mfr = num1 + num2 + c1 + c2 + "0";
								item = "0000" + c3;
							}else{
								mfr = num1 + num2 + c1 + c2 + c3;
								item = "0000" + check;
							}
						}
					}
				}
			}
			
			// Number system 0 is always prefixed, giving 11 digits before the check digit. Example
			// "425261": mfr "42100" and item "00526" give "04210000526", and check digit 4 makes
			// "042100005264", the input of the UPC-A example.
			code = "0" + mfr + item;
			code = code + CalcCheckDigit(code);
		}
		
		return code;
	}
	
	//Weights 7 (odd) and 9 (even) are -3 and -1 modulo 10, so this yields the standard UPC check digit
	private static String CalcCheckDigit(String code){
		
		// Reads only the first 11 characters, each of which must be a digit. For "04210000526",
		// odd positions 0,2,0,0,5,6 times 7 give 91 and even positions 4,1,0,0,2 times 9 give 63,
		// a total of 154, so the check digit is 4.
		int total = 0;
		
		for (int i = 1; i <= 11; i++) {
			
			String currNum = code.substring(i - 1, i);
			
			if (i %2 == 0){
			
				total += Integer.parseInt(currNum) * 9;
			}else{
				
				total += Integer.parseInt(currNum) * 7;
			}
		}
		
		int check = total % 10;
		// Adding 48, the character code of '0', turns the remainder 0 to 9 into its digit
		// character.
		check = 48 + check;
		return charFromCharCode(check);
	}
	
	private static String charFromCharCode(int chCode){
		
		return "" + (char) chCode;
	}
	
	private static boolean isNumeric(String str){
		
		// null counts as numeric. The pattern accepts one or more optionally signed digit groups
		// with optional fractions, so "012345" and "12.5" pass while any letter fails.
		if (str == null) return true;
		
		if (str.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")) return true;
		
		return false;
	}
	//UPC-A to UPC-E
	
	/********************
	 * 720x1280
	 *********************/
	public static boolean is720dp(Activity c){
		// True only when the is720dp dimension resolves to exactly 1, so the answer follows
		// whichever resource variant the system selects for the device.
		return c.getResources().getDimension(R.dimen.is720dp) == 1;
	}
	
	public static int dp2pixels(int dp, Activity activity) {
		
		if(activity == null){
			// Without an activity, or if reading the metrics fails, the dp value is returned
			// unscaled. Adding 0.5 before truncation rounds positive values to the nearest pixel:
			// 15 dp at density 1.5 gives 22.5 + 0.5, truncated to 23 px.
			return dp;
		}
		
		try{
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			
			float density = metrics.density;
			return (int)((float) dp * density + 0.5f);
			
		}catch(Exception e){
			//Error to obtain information about resolution
			return dp;
		}
	}
	
	//Enable/disable all features about use/manage projects in toolbar menu (~cloud).
	public static boolean areProjectsAvailable() {

		// Returns false on every call. getProjectsActive checks this first, so project features
		// read as inactive whatever flag is stored.
		return false;
	}
}
