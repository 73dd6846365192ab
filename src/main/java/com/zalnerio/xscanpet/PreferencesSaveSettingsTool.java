package com.zalnerio.xscanpet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;
import android.widget.Toast;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.ListDAO;
import com.zalnerio.xscanpet.database.ListVO;
import com.zalnerio.xscanpet.database.ValueListDAO;
import com.zalnerio.xscanpet.database.ValueListVO;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static, so the class is used without instances. The PAR_NAME_ constants are the
 * setting keys written into <name> elements, and the TAG_ constants are the element names. The
 * writer and both readers share these constants, so their texts define the file format.
 */
public class PreferencesSaveSettingsTool {
	
	/**
	 * Base shift key handed to encrypt and decrypt. Each method multiplies it by 7, so with 10
	 * every character in the 31..122 range moves 70 positions. Changing it makes passwords in
	 * files already written decode to different text.
	 */
	private static int cript_key = 10;

	/**
	 * Setting keys. The string value, not the Java name, is what appears in each <name> element
	 * and what setParameter compares with equals, case-sensitively. Changing a value makes that
	 * setting unreadable from files exported earlier, because unknown names are skipped without
	 * error.
	 */
	static final String PAR_NAME_FicheroSal = "FicheroSal";
	static final String PAR_NAME_FichPlantilla = "FichPlantilla";
	static final String PAR_NAME_FichActual = "FichActual";
	static final String PAR_NAME_FilaInicio = "FilaInicio";
	static final String PAR_NAME_FilaFin = "FilaFin";
	static final String PAR_NAME_EmailAddress = "EmailAddress";
	static final String PAR_NAME_EmailSubject = "EmailSubject";
	static final String PAR_NAME_EmailText = "EmailText";
	static final String PAR_NAME_EmailCopy = "EmailCopy";
	static final String PAR_NAME_EmailConfig = "EmailConfig";
	static final String PAR_NAME_EmailFile = "EmailFile";
	static final String PAR_NAME_ModoCompatibilidad = "ModoCompatibilidad";
	
	static final String PAR_NAME_WifiHost = "WifiHost";
	static final String PAR_NAME_WifiPort = "WifiPort";
	static final String PAR_NAME_WifiPwd = "WifiPwd";
	static final String PAR_NAME_WifiSend = "WifiSend";
	
	static final String PAR_NAME_FileFirstRow = "FileFirstRow";
	static final String PAR_NAME_FileSeparator = "FileSeparator";
	static final String PAR_NAME_FileType = "FileType";
	
	static final String PAR_NAME_AdditiveMode = "AdditiveMode";
	static final String PAR_NAME_EditarTrasScan = "EditarTrasScan";
	static final String PAR_NAME_BlueScanActive = "BlueScanActive";
	static final String PAR_NAME_BlueScanLastChar = "BlueScanLastChar";
	static final String PAR_NAME_EditIfNew = "EditIfNew";
	static final String PAR_NAME_upce2upca = "upce2upca";
	static final String PAR_NAME_upca2upce = "upca2upce";
	static final String PAR_NAME_RemoveFirstLeadingZero = "RemoveFirstLeadingZero";
	static final String PAR_NAME_RemoveAllLeadingZeros = "RemoveAllLeadingZeros";
	static final String PAR_NAME_RemoveFirstDigit = "RemoveFirstDigit";
	static final String PAR_NAME_RemoveLastDigit = "RemoveLastDigit";
	/**
	 * From here on several keys have a value that repeats the constant's own name, including the
	 * PAR_NAME_ prefix, unlike the shorter keys above. Only the string text matters in the file.
	 */
	static final String PAR_NAME_year4digits = "PAR_NAME_year4digits";
	static final String PAR_NAME_manage_header = "PAR_NAME_manage_header";
	static final String PAR_NAME_SavePhotoQuality = "PAR_NAME_SavePhotoQuality";
	static final String PAR_NAME_SavePhotoAsLink = "PAR_NAME_SavePhotoAsLink";
	static final String PAR_NAME_SearchPhotoInTemplate = "PAR_NAME_SearchPhotoInTemplate";
	static final String PAR_NAME_CopyPhotosFromTemplate = "PAR_NAME_CopyPhotosFromTemplate";
	
	static final String PAR_NAME_AlwaysSendPhotosByEmail = "PAR_NAME_AlwaysSendPhotosByEmail";
	
	static final String PAR_NAME_projects_preferences_devicerole = "PAR_NAME_projects_preferences_devicerole";
	static final String PAR_NAME_projects_preferences_masterpassword = "PAR_NAME_projects_preferences_masterpassword";
	static final String PAR_NAME_projects_preferences_clientpassword = "PAR_NAME_projects_preferences_clientpassword";
	static final String PAR_NAME_projects_preferences_imgpref_images_quality = "PAR_NAME_projects_preferences_imgpref_images_quality";
	static final String PAR_NAME_projects_preferences_conflict_master_template = "PAR_NAME_projects_preferences_conflict_master_template";
	static final String PAR_NAME_projects_preferences_conflict_master_output = "PAR_NAME_projects_preferences_conflict_master_output";
	static final String PAR_NAME_projects_preferences_conflict_client_template = "PAR_NAME_projects_preferences_conflict_client_template";
	static final String PAR_NAME_projects_preferences_conflict_client_output = "PAR_NAME_projects_preferences_conflict_client_output";
	static final String PAR_NAME_projects_config_active_project_name = "PAR_NAME_projects_config_active_project_name";
	static final String PAR_NAME_projects_config_active_project_cloudtype = "PAR_NAME_projects_config_active_project_cloudtype";
	static final String PAR_NAME_projects_config_active_project_workflowtype = "PAR_NAME_projects_config_active_project_workflowtype";
	static final String PAR_NAME_gsheets_files_tab = "PAR_NAME_gsheets_files_tab";
	static final String PAR_NAME_projects_config_active_project_creator_deviceid = "PAR_NAME_projects_config_active_project_creator_deviceid";
	
	static final String PAR_NAME_projects_preferences_activate = "PAR_NAME_projects_preferences_activate";
	static final String PAR_NAME_projects_preferences_transform_to_googlesheet = "PAR_NAME_projects_preferences_transform_to_googlesheet";
	
	static final String PAR_NAME_projects_preferences_clientferatures_locked_force_sync = "PAR_NAME_projects_preferences_clientferatures_locked_force_sync";
	
	static final String PAR_NAME_projects_preferences_clientferatures_locked_new_pet = "PAR_NAME_projects_preferences_clientferatures_locked_new_pet";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_cont_pet = "PAR_NAME_projects_preferences_clientferatures_locked_cont_pet";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_fich_pet = "PAR_NAME_projects_preferences_clientferatures_locked_fich_pet";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_test_scan = "PAR_NAME_projects_preferences_clientferatures_locked_test_scan";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_config_pet = "PAR_NAME_projects_preferences_clientferatures_locked_config_pet";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_project = "PAR_NAME_projects_preferences_clientferatures_locked_project";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_wizard = "PAR_NAME_projects_preferences_clientferatures_locked_wizard";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_userID = "PAR_NAME_projects_preferences_clientferatures_locked_userID";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_edititem = "PAR_NAME_projects_preferences_clientferatures_locked_edititem";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_additem = "PAR_NAME_projects_preferences_clientferatures_locked_additem";
	static final String PAR_NAME_projects_preferences_clientferatures_locked_addtemplatefile = "PAR_NAME_projects_preferences_clientferatures_locked_addtemplatefile";
	
	static final String PAR_NAME_projects_preferences_imgpref_background = "PAR_NAME_projects_preferences_imgpref_background";
	
	/**
	 * UserId is written as read. pwd1, pwd2 and pwd3 hold password values that are stored through
	 * encrypt and restored through decrypt.
	 */
	static final String PAR_NAME_UserId = "UserId";
	static final String PAR_NAME_pwd1 = "pwd1";
	static final String PAR_NAME_pwd2 = "pwd2";
	static final String PAR_NAME_pwd3 = "pwd3";
	
	/**
	 * The pwd1_, pwd2_ and pwd3_ flag keys below each carry a boolean written as PAR_TRUE or
	 * PAR_FALSE. Each is restored by the AppConfig setter of the matching name; none of them goes
	 * through encrypt.
	 */
	static final String PAR_NAME_pwd1_projects_selector = "pwd1_projects_selector";
	static final String PAR_NAME_pwd2_projects_selector = "pwd2_projects_selector";
	static final String PAR_NAME_pwd3_projects_selector = "pwd3_projects_selector";
	
	static final String PAR_NAME_pwd1_add_project = "pwd1_add_project";
	static final String PAR_NAME_pwd2_add_project = "pwd2_add_project";
	static final String PAR_NAME_pwd3_add_project = "pwd3_add_project";
	
	static final String PAR_NAME_pwd1_new_pet = "pwd1_new_pet";
	static final String PAR_NAME_pwd1_cont_pet = "pwd1_cont_pet";
	static final String PAR_NAME_pwd1_send_pet = "pwd1_send_pet";
	static final String PAR_NAME_pwd1_dropbox_upload = "pwd1_dropbox_upload";
	static final String PAR_NAME_pwd1_dropbox_download = "pwd1_dropbox_download";
	static final String PAR_NAME_pwd1_dropbox_filelist = "pwd1_dropbox_filelist";
	static final String PAR_NAME_pwd1_gdrive_upload = "pwd1_gdrive_upload";
	static final String PAR_NAME_pwd1_gdrive_download = "pwd1_gdrive_download";
	static final String PAR_NAME_pwd1_gdrive_filelist = "pwd1_gdrive_filelist";
	static final String PAR_NAME_pwd1_fich_pet = "pwd1_fich_pet";
	static final String PAR_NAME_pwd1_test_scan = "pwd1_test_scan";
	static final String PAR_NAME_pwd1_config_pet = "pwd1_config_pet";
	static final String PAR_NAME_pwd1_wizard = "pwd1_wizard";
	static final String PAR_NAME_pwd1_userID = "pwd1_userID";
	static final String PAR_NAME_pwd1_edititem = "pwd1_edititem";
	static final String PAR_NAME_pwd1_additem = "pwd1_additem";
	static final String PAR_NAME_pwd1_addtemplatefile = "pwd1_addtemplatefile";
	
	static final String PAR_NAME_pwd2_new_pet = "pwd2_new_pet";
	static final String PAR_NAME_pwd2_cont_pet = "pwd2_cont_pet";
	static final String PAR_NAME_pwd2_send_pet = "pwd2_send_pet";
	static final String PAR_NAME_pwd2_fich_pet = "pwd2_fich_pet";
	static final String PAR_NAME_pwd2_dropbox_upload = "pwd2_dropbox_upload";
	static final String PAR_NAME_pwd2_dropbox_download = "pwd2_dropbox_download";
	static final String PAR_NAME_pwd2_dropbox_filelist = "pwd2_dropbox_filelist";
	static final String PAR_NAME_pwd2_gdrive_upload = "pwd2_gdrive_upload";
	static final String PAR_NAME_pwd2_gdrive_download = "pwd2_gdrive_download";
	static final String PAR_NAME_pwd2_gdrive_filelist = "pwd2_gdrive_filelist";
	static final String PAR_NAME_pwd2_test_scan = "pwd2_test_scan";
	static final String PAR_NAME_pwd2_config_pet = "pwd2_config_pet";
	static final String PAR_NAME_pwd2_wizard = "pwd2_wizard";
	static final String PAR_NAME_pwd2_userID = "pwd2_userID";
	static final String PAR_NAME_pwd2_edititem = "pwd2_edititem";
	static final String PAR_NAME_pwd2_additem = "pwd2_additem";
	static final String PAR_NAME_pwd2_addtemplatefile = "pwd2_addtemplatefile";
	
	static final String PAR_NAME_pwd3_new_pet = "pwd3_new_pet";
	static final String PAR_NAME_pwd3_cont_pet = "pwd3_cont_pet";
	static final String PAR_NAME_pwd3_send_pet = "pwd3_send_pet";
	static final String PAR_NAME_pwd3_fich_pet = "pwd3_fich_pet";
	static final String PAR_NAME_pwd3_dropbox_upload = "pwd3_dropbox_upload";
	static final String PAR_NAME_pwd3_dropbox_download = "pwd3_dropbox_download";
	static final String PAR_NAME_pwd3_dropbox_filelist = "pwd3_dropbox_filelist";
	static final String PAR_NAME_pwd3_gdrive_upload = "pwd3_gdrive_upload";
	static final String PAR_NAME_pwd3_gdrive_download = "pwd3_gdrive_download";
	static final String PAR_NAME_pwd3_gdrive_filelist = "pwd3_gdrive_filelist";
	static final String PAR_NAME_pwd3_test_scan = "pwd3_test_scan";
	static final String PAR_NAME_pwd3_config_pet = "pwd3_config_pet";
	static final String PAR_NAME_pwd3_wizard = "pwd3_wizard";
	static final String PAR_NAME_pwd3_userID = "pwd3_userID";
	static final String PAR_NAME_pwd3_edititem = "pwd3_edititem";	
	static final String PAR_NAME_pwd3_additem = "pwd3_additem";
	static final String PAR_NAME_pwd3_addtemplatefile = "pwd3_addtemplatefile";
	
	/**
	 * Exact texts for boolean values. Readers compare with trim().equals(PAR_TRUE), so only
	 * lowercase "true" with optional surrounding whitespace counts as true. "TRUE", "1" or an
	 * empty value all read as false.
	 */
	static final String PAR_TRUE = "true";
	static final String PAR_FALSE = "false";
	/**
	 * Element names of the document. TAG_SCANPET is written as the root, but the readers never
	 * check the root's name.
	 */
	static final String TAG_SCANPET = "scanpet";
	static final String TAG_PARAMETER = "parameter";
	static final String TAG_PAR_NAME = "name";
	static final String TAG_PAR_VALUE = "value";
	static final String TAG_COLUMN = "column";
	static final String TAG_COL_Data_type = "Data_type";
	static final String TAG_COL_Default_value = "Default_value";
	static final String TAG_COL_Id_column = "Id_column";
	static final String TAG_COL_Id_list = "Id_list";
	static final String TAG_COL_Name_column = "Name_column";
	static final String TAG_COL_Order_column = "Order_column";
	static final String TAG_COL_Excel_col = "Excel_col";
	static final String TAG_COL_Editable = "Editable";
	static final String TAG_COL_Needed = "Needed";
	static final String TAG_COL_Visible = "Visible";
	/**
	 * getElementsByTagName matches case-sensitively, so "List" does not pick up "listvalue"
	 * elements. The child loops in the readers, by contrast, compare child names with
	 * equalsIgnoreCase.
	 */
	static final String TAG_LIST = "List";
	/**
	 * Id_list is the same text in <column>, <List> and <listvalue>. The readers tell these apart
	 * only by which parent element they are walking.
	 */
	static final String TAG_LIST_Id_list = "Id_list";
	static final String TAG_LIST_Name_list = "Name_list";
	static final String TAG_LISTVALUE = "listvalue";
	static final String TAG_LISTVALUE_Id_list = "Id_list";
	static final String TAG_LISTVALUE_Value = "Value";
	static final String TAG_LISTVALUE_Id_value = "Id_value";
	static final String TAG_LISTVALUE_Order_value = "Order_value";
	
	
	
	/**
	 * Builds the whole export as XML text in memory. Parameters come first in a fixed order, then
	 * every row of the column table, then the list table, then the list-value table; each table is
	 * read from its own freshly opened database. Any exception from a getter, the serializer or a
	 * database block propagates. Callers therefore get either a complete document or an exception,
	 * never a partial buffer.
	 */
	public static StringBuffer generatePreferencesXML(Context context) throws Exception {
		
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		// The serializer writes into the StringWriter, whose buffer is what the method returns; no
		// file is touched here.
		xmlSerializer.setOutput(writer);
		// Start Document
		xmlSerializer.startDocument("UTF-8", true);
		// Open Tag <scanpet>
		xmlSerializer.startTag("", TAG_SCANPET);
			
			// <parameter> name=EmailAddress, value=xxx
			setXMLparameter(xmlSerializer, PAR_NAME_EmailAddress, AppConfig.getEmailAddress(context));
			// Plain string settings are written exactly as the getters return them. A null becomes
			// an empty <value> through validXMLString, and the reader restores that as an empty
			// string, not null.
			setXMLparameter(xmlSerializer, PAR_NAME_EmailConfig, AppConfig.getEmailConfig(context));
			setXMLparameter(xmlSerializer, PAR_NAME_EmailCopy, AppConfig.getEmailCopy(context));
			setXMLparameter(xmlSerializer, PAR_NAME_EmailFile, AppConfig.getEmailFile(context));
			setXMLparameter(xmlSerializer, PAR_NAME_EmailSubject, AppConfig.getEmailSubject(context));
			setXMLparameter(xmlSerializer, PAR_NAME_EmailText, AppConfig.getEmailText(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FichActual, AppConfig.getFichActual(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FicheroSal, AppConfig.getFicheroSal(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FichPlantilla, AppConfig.getFichPlantilla(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FilaFin, AppConfig.getFilaFin(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FilaInicio, AppConfig.getFilaInicio(context));
			setXMLparameter(xmlSerializer, PAR_NAME_ModoCompatibilidad, AppConfig.getModoCompatibilidad(context));
			setXMLparameter(xmlSerializer, PAR_NAME_WifiHost, AppConfig.getWifiHost(context));
			setXMLparameter(xmlSerializer, PAR_NAME_WifiPort, AppConfig.getWifiPort(context));
			setXMLparameter(xmlSerializer, PAR_NAME_WifiPwd, AppConfig.getWifiPwd(context));
			setXMLparameter(xmlSerializer, PAR_NAME_WifiSend, AppConfig.getWifiSend(context));
			
			// The three Export2File settings are stored under the shorter FileFirstRow,
			// FileSeparator and FileType keys. setParameter maps those keys back to the
			// Export2File setters.
			setXMLparameter(xmlSerializer, PAR_NAME_FileFirstRow, AppConfig.getExport2FileFirstRow(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FileSeparator, AppConfig.getExport2FileSeparator(context));
			setXMLparameter(xmlSerializer, PAR_NAME_FileType, AppConfig.getExport2FileType(context));
			
			setXMLparameter(xmlSerializer, PAR_NAME_BlueScanLastChar, AppConfig.getBlueScanLastChar(context));
			
			setXMLparameter(xmlSerializer, PAR_NAME_SavePhotoQuality, AppConfig.getSavePhotoQuality(context));
			
			// Project settings are string values and are written as read, except the two passwords
			// on the next lines.
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_devicerole, AppConfig.getProjectDeviceRole(context));
			// Master and client passwords go through encrypt with cript_key. The shifted text can
			// contain '<', '>' or '&', which XmlSerializer.text escapes. setParameter and the
			// getPwd...FromConfigFile helpers reverse the shift with decrypt.
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_masterpassword, encrypt(AppConfig.getProjectMasterPassword(context),cript_key));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientpassword, encrypt(AppConfig.getProjectClientPassword(context),cript_key));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_imgpref_images_quality, AppConfig.getProjectsSavePhotoQuality(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_conflict_master_template, AppConfig.getProjectsConflictMasterTemplate(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_conflict_master_output, AppConfig.getProjectsConflictMasterOutput(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_conflict_client_template, AppConfig.getProjectsConflictClientTemplate(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_conflict_client_output, AppConfig.getProjectsConflictClientOutput(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_config_active_project_name, AppConfig.getProjectsActiveProjectName(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_config_active_project_cloudtype, AppConfig.getProjectsActiveProjectCloudType(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_config_active_project_workflowtype, AppConfig.getProjectsActiveProjectWorkflowType(context));
			setXMLparameter(xmlSerializer, PAR_NAME_projects_config_active_project_creator_deviceid, AppConfig.getProjectsActiveProjectCreatorDeviceId(context));
			
			// The number is turned into text with +"". On import, setParameter parses it with
			// Integer.parseInt and stores 0 when the text is not a valid int.
			setXMLparameter(xmlSerializer, PAR_NAME_gsheets_files_tab, AppConfig.getGoogleSheetFilesLastTab(context)+"");
			
			// Each boolean setting is written as the PAR_TRUE or PAR_FALSE text, which is exactly
			// what setParameter's trim().equals(PAR_TRUE) test looks for. The same two-branch
			// pattern repeats for every flag below.
			if(AppConfig.getProjectsActive(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_activate, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_activate, PAR_FALSE);
			if(AppConfig.getProjectTransformToGSheet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_transform_to_googlesheet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_transform_to_googlesheet, PAR_FALSE);
			
			if(AppConfig.getClientFeatureLockedNewFile(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_new_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_new_pet, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedContinueFile(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_cont_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_cont_pet, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedFiles(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_fich_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_fich_pet, PAR_FALSE);
			
			// This key carries the clientferatures_locked_ prefix, while its accessor is
			// getClientFeatureForceSync. setParameter pairs the same key with
			// setClientFeatureForceSync, so key text and method name must be matched through this
			// code, not by name.
			if(AppConfig.getClientFeatureForceSync(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_force_sync, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_force_sync, PAR_FALSE);
			
			// The test_scan key pairs with the WifiScan getter here and the WifiScan setter on
			// import.
			if(AppConfig.getClientFeatureLockedWifiScan(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_test_scan, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_test_scan, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedConfiguration(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_config_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_config_pet, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedProjects(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_project, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_project, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedWizard(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_wizard, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_wizard, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedUserID(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_userID, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_userID, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedSaveEditItem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_edititem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_edititem, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedAddNewItem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_additem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_additem, PAR_FALSE);
			if(AppConfig.getClientFeatureLockedAddNewItemTemplate(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_addtemplatefile, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_clientferatures_locked_addtemplatefile, PAR_FALSE);
			
			if(AppConfig.getProjectsPhotosInBackground(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_imgpref_background, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_projects_preferences_imgpref_background, PAR_FALSE);
			
			// EditIfNew pairs with the EditOnlyIfNew accessors, manage_header with the
			// GestionarFilaTitulosColumnas accessors, and year4digits with the 4DigitsForYear
			// accessors.
			if(AppConfig.getAdditiveMode(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_AdditiveMode, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_AdditiveMode, PAR_FALSE);
			if(AppConfig.getEditarTrasScan(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_EditarTrasScan, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_EditarTrasScan, PAR_FALSE);
			if(AppConfig.getBlueScanActive(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_BlueScanActive, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_BlueScanActive, PAR_FALSE);
			if(AppConfig.getEditOnlyIfNew(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_EditIfNew, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_EditIfNew, PAR_FALSE);
			
			if(AppConfig.getUpce2upca(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_upce2upca, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_upce2upca, PAR_FALSE);
			if(AppConfig.getUpca2upce(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_upca2upce, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_upca2upce, PAR_FALSE);
			if(AppConfig.getRemoveFirstLeadingZero(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveFirstLeadingZero, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveFirstLeadingZero, PAR_FALSE);
			if(AppConfig.getRemoveAllLeadingZeros(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveAllLeadingZeros, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveAllLeadingZeros, PAR_FALSE);
			if(AppConfig.getRemoveFirstDigit(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveFirstDigit, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveFirstDigit, PAR_FALSE);
			if(AppConfig.getRemoveLastDigit(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveLastDigit, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_RemoveLastDigit, PAR_FALSE);
			if(AppConfig.getGestionarFilaTitulosColumnas(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_manage_header, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_manage_header, PAR_FALSE);
			if(AppConfig.get4DigitsForYear(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_year4digits, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_year4digits, PAR_FALSE);
			if(AppConfig.getAlwaysSendPhotosByEmail(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_AlwaysSendPhotosByEmail, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_AlwaysSendPhotosByEmail, PAR_FALSE);
			
			if(AppConfig.getSavePhotoAsLink(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_SavePhotoAsLink, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_SavePhotoAsLink, PAR_FALSE);
			if(AppConfig.getSearchPhotoInTemplate(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_SearchPhotoInTemplate, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_SearchPhotoInTemplate, PAR_FALSE);
			if(AppConfig.getCopyPhotosFromTemplate(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_CopyPhotosFromTemplate, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_CopyPhotosFromTemplate, PAR_FALSE);
			
			// The three passwords are each encrypted with cript_key before writing. An empty or
			// blank password becomes "". A null one stays null, which validXMLString then writes
			// as an empty <value>.
			setXMLparameter(xmlSerializer, PAR_NAME_UserId, AppConfig.getUserID(context));
			String encrypt1 = encrypt(AppConfig.getPwd1(context),cript_key);
			setXMLparameter(xmlSerializer, PAR_NAME_pwd1, encrypt1);
			String encrypt2 = encrypt(AppConfig.getPwd2(context),cript_key);
			setXMLparameter(xmlSerializer, PAR_NAME_pwd2, encrypt2);
			String encrypt3 = encrypt(AppConfig.getPwd3(context),cript_key);
			setXMLparameter(xmlSerializer, PAR_NAME_pwd3, encrypt3);
			
			// Per-password flags: first three projects_selector and three add_project flags, then
			// one run of 17 flags each for pwd1, pwd2 and pwd3. Each run writes the same feature
			// suffixes. pwd2 writes fich_pet before its dropbox flags, while pwd1 and pwd3 write
			// it after gdrive_filelist. The reader matches by name, so this order does not matter
			// to it.
			if(AppConfig.getPwd1_projects_selector(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_projects_selector, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_projects_selector, PAR_FALSE);
			if(AppConfig.getPwd2_projects_selector(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_projects_selector, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_projects_selector, PAR_FALSE);
			if(AppConfig.getPwd3_projects_selector(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_projects_selector, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_projects_selector, PAR_FALSE);
			
			if(AppConfig.getPwd1_add_project(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_add_project, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_add_project, PAR_FALSE);
			if(AppConfig.getPwd2_add_project(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_add_project, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_add_project, PAR_FALSE);
			if(AppConfig.getPwd3_add_project(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_add_project, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_add_project, PAR_FALSE);
			
			if(AppConfig.getPwd1_new_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_new_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_new_pet, PAR_FALSE);
			if(AppConfig.getPwd1_cont_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_cont_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_cont_pet, PAR_FALSE);
			if(AppConfig.getPwd1_send_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_send_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_send_pet, PAR_FALSE);
			if(AppConfig.getPwd1_dropbox_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_upload, PAR_FALSE);
			if(AppConfig.getPwd1_dropbox_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_download, PAR_FALSE);
			if(AppConfig.getPwd1_dropbox_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_dropbox_filelist, PAR_FALSE);
			if(AppConfig.getPwd1_gdrive_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_upload, PAR_FALSE);
			if(AppConfig.getPwd1_gdrive_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_download, PAR_FALSE);
			if(AppConfig.getPwd1_gdrive_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_gdrive_filelist, PAR_FALSE);
			if(AppConfig.getPwd1_fich_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_fich_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_fich_pet, PAR_FALSE);
			if(AppConfig.getPwd1_test_scan(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_test_scan, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_test_scan, PAR_FALSE);
			if(AppConfig.getPwd1_config_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_config_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_config_pet, PAR_FALSE);
			if(AppConfig.getPwd1_wizard(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_wizard, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_wizard, PAR_FALSE);
			if(AppConfig.getPwd1_userID(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_userID, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_userID, PAR_FALSE);
			
			if(AppConfig.getPwd1_edititem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_edititem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_edititem, PAR_FALSE);
			if(AppConfig.getPwd1_additem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_additem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_additem, PAR_FALSE);
			if(AppConfig.getPwd1_addtemplatefile(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_addtemplatefile, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd1_addtemplatefile, PAR_FALSE);
			
			
			
			// pwd2 run: the same suffixes as pwd1, in a slightly different order.
			if(AppConfig.getPwd2_new_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_new_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_new_pet, PAR_FALSE);
			if(AppConfig.getPwd2_cont_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_cont_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_cont_pet, PAR_FALSE);
			if(AppConfig.getPwd2_send_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_send_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_send_pet, PAR_FALSE);
			if(AppConfig.getPwd2_fich_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_fich_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_fich_pet, PAR_FALSE);
			if(AppConfig.getPwd2_dropbox_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_upload, PAR_FALSE);
			if(AppConfig.getPwd2_dropbox_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_download, PAR_FALSE);
			if(AppConfig.getPwd2_dropbox_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_dropbox_filelist, PAR_FALSE);
			if(AppConfig.getPwd2_gdrive_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_upload, PAR_FALSE);
			if(AppConfig.getPwd2_gdrive_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_download, PAR_FALSE);
			if(AppConfig.getPwd2_gdrive_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_gdrive_filelist, PAR_FALSE);
			if(AppConfig.getPwd2_test_scan(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_test_scan, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_test_scan, PAR_FALSE);
			if(AppConfig.getPwd2_config_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_config_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_config_pet, PAR_FALSE);
			if(AppConfig.getPwd2_wizard(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_wizard, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_wizard, PAR_FALSE);
			if(AppConfig.getPwd2_userID(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_userID, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_userID, PAR_FALSE);
			
			if(AppConfig.getPwd2_edititem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_edititem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_edititem, PAR_FALSE);
			if(AppConfig.getPwd2_additem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_additem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_additem, PAR_FALSE);
			if(AppConfig.getPwd2_addtemplatefile(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_addtemplatefile, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd2_addtemplatefile, PAR_FALSE);
			
			// pwd3 run: the same suffixes again, in the pwd1 order.
			if(AppConfig.getPwd3_new_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_new_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_new_pet, PAR_FALSE);
			if(AppConfig.getPwd3_cont_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_cont_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_cont_pet, PAR_FALSE);
			if(AppConfig.getPwd3_send_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_send_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_send_pet, PAR_FALSE);
			if(AppConfig.getPwd3_dropbox_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_upload, PAR_FALSE);
			if(AppConfig.getPwd3_dropbox_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_download, PAR_FALSE);
			if(AppConfig.getPwd3_dropbox_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_dropbox_filelist, PAR_FALSE);
			if(AppConfig.getPwd3_gdrive_upload(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_upload, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_upload, PAR_FALSE);
			if(AppConfig.getPwd3_gdrive_download(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_download, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_download, PAR_FALSE);
			if(AppConfig.getPwd3_gdrive_filelist(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_filelist, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_gdrive_filelist, PAR_FALSE);
			if(AppConfig.getPwd3_fich_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_fich_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_fich_pet, PAR_FALSE);
			if(AppConfig.getPwd3_test_scan(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_test_scan, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_test_scan, PAR_FALSE);
			if(AppConfig.getPwd3_config_pet(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_config_pet, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_config_pet, PAR_FALSE);
			if(AppConfig.getPwd3_wizard(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_wizard, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_wizard, PAR_FALSE);
			if(AppConfig.getPwd3_userID(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_userID, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_userID, PAR_FALSE);
			
			if(AppConfig.getPwd3_edititem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_edititem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_edititem, PAR_FALSE);
			if(AppConfig.getPwd3_additem(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_additem, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_additem, PAR_FALSE);
			// This is the last parameter written. The three table dumps below go inside the same
			// <scanpet> element, after all parameters.
			if(AppConfig.getPwd3_addtemplatefile(context)==true)
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_addtemplatefile, PAR_TRUE);
			else
				setXMLparameter(xmlSerializer, PAR_NAME_pwd3_addtemplatefile, PAR_FALSE);
						
			// db and cursor are shared by the three table blocks below and reassigned in each.
			// Every block opens its own DatabaseHelper connection and closes it before the next
			// block starts.
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try{
				DatabaseHelper database = new DatabaseHelper(context);
				db = database.getReadableDatabase();
				
				ColumnDAO mColumnDAO = new ColumnDAO(db);
				
				// The cursor is walked from its first row until isAfterLast. For an empty table,
				// moveToFirst fails and isAfterLast is already true, so no <column> is written and
				// the loop body never runs.
				cursor = mColumnDAO.getListByIDAsc();
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						//write record as <column>
						setXMLcolumn(xmlSerializer, mColumnDAO.getRecordVO(cursor));
						// Each row is turned into a ColumnVO by the DAO and written out before
						// advancing. moveToNext past the last row makes isAfterLast true and ends
						// the loop.
						cursor.moveToNext();
					}
				}
				// Both are closed here on the success path; the catch below repeats the closes for
				// the failure path.
				cursor.close();
				db.close();
			} catch (Exception e) {
				
				// Each close sits in its own try. A failure closing the cursor, or a cursor or db
				// still null because opening failed, then neither skips closing the database nor
				// replaces the original exception.
				try {
					cursor.close();
				} catch (Exception e1) {
				}
				try {
					db.close();
				} catch (Exception e1) {
				}
				
				
				// The original exception is printed and rethrown, so generatePreferencesXML stops
				// and the partly written XML is never returned.
				e.printStackTrace();
				throw e;
			}
			
			// The second block dumps the list table as <List> elements, using the same open, walk
			// and close pattern.
			try{
				DatabaseHelper database = new DatabaseHelper(context);
				db = database.getReadableDatabase();
				
				ListDAO mListDAO = new ListDAO(db);
				
				cursor = mListDAO.getListByIDAsc();
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						//write record as <List>
						setXMLlist(xmlSerializer, mListDAO.getRecordVO(cursor));
						cursor.moveToNext();
					}
				}
				cursor.close();
				db.close();
			} catch (Exception e) {
				
				try {
					cursor.close();
				} catch (Exception e1) {
				}
				try {
					db.close();
				} catch (Exception e1) {
				}
				
				
				e.printStackTrace();
				throw e;
			}
			
			// The third block dumps the list-value table as <listvalue> elements. With the two
			// blocks above, this gives the reader all three record sets it rebuilds tables from.
			try{
				DatabaseHelper database = new DatabaseHelper(context);
				db = database.getReadableDatabase();
				
				ValueListDAO mValueListDAO = new ValueListDAO(db);
				
				cursor = mValueListDAO.getListByIDAsc();
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						//write record as <listvalue>
						setXMLlistvalues(xmlSerializer, mValueListDAO.getRecordVO(cursor));
						cursor.moveToNext();
					}
				}
				cursor.close();
				db.close();
			} catch (Exception e) {
				
				try {
					cursor.close();
				} catch (Exception e1) {
				}
				try {
					db.close();
				} catch (Exception e1) {
				}
				
				
				e.printStackTrace();
				throw e;
			}
			
			
		// End Tag </scanpet>
		xmlSerializer.endTag("", TAG_SCANPET);

		// End Document
		xmlSerializer.endDocument();

		// endDocument has closed the root and flushed the serializer, so the buffer now holds the
		// full document. getBuffer hands back the StringWriter's own buffer, not a copy.
		return writer.getBuffer();

	}

	private static void setXMLparameter(XmlSerializer xmlSerializer, String name, String value) throws Exception {
		xmlSerializer.startTag("", TAG_PARAMETER);

		// <name>
		xmlSerializer.startTag("", TAG_PAR_NAME);
		xmlSerializer.text(validXMLString(name));
		xmlSerializer.endTag("", TAG_PAR_NAME);

		// <value>
		xmlSerializer.startTag("", TAG_PAR_VALUE);
		xmlSerializer.text(validXMLString(value));
		xmlSerializer.endTag("", TAG_PAR_VALUE);

		xmlSerializer.endTag("", TAG_PARAMETER);
	}

	/**
	 * Text for String fields: null becomes "", and any other value is passed through unchanged.
	 */
	private static String validXMLString(String value) {
		if (value == null) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Integer fields: null is written as "0", so the reader's new Integer(...) always finds digits
	 * in files produced here.
	 */
	private static String validXMLString(Integer value) {
		if (value == null) {
			return "0";
		} else {
			return value + "";
		}
	}

	/**
	 * Long fields follow the same rule. For example, a null id is exported as 0 and read back as
	 * 0L, not as null.
	 */
	private static String validXMLString(Long value) {
		if (value == null) {
			return "0";
		} else {
			return value + "";
		}
	}

	/**
	 * Boolean fields: null and false both give PAR_FALSE, and true gives PAR_TRUE. On import a
	 * null flag therefore comes back as false.
	 */
	private static String validXMLString(Boolean value) {
		if (value == null) {
			return PAR_FALSE;
		} else {
			if (value == true) {
				return PAR_TRUE;
			} else {
				return PAR_FALSE;
			}
		}
	}
	
	/**
	 * Writes one <column> element with ten child elements taken from a ColumnVO. The
	 * validXMLString overload used for each child is chosen by the static type of its getter.
	 * loadXMLFile matches children by name, so their order here can change freely.
	 */
	private static void setXMLcolumn(XmlSerializer xmlSerializer, ColumnVO cVO) throws Exception {
		xmlSerializer.startTag("", TAG_COLUMN);
				
		xmlSerializer.startTag("", TAG_COL_Data_type);
		xmlSerializer.text(validXMLString(cVO.getData_type()));
		xmlSerializer.endTag("", TAG_COL_Data_type);
		
		xmlSerializer.startTag("", TAG_COL_Default_value);
		xmlSerializer.text(validXMLString(cVO.getDefault_value()));
		xmlSerializer.endTag("", TAG_COL_Default_value);
		
		xmlSerializer.startTag("", TAG_COL_Editable);
		xmlSerializer.text(validXMLString(cVO.getEditable()));
		xmlSerializer.endTag("", TAG_COL_Editable);
		
		xmlSerializer.startTag("", TAG_COL_Excel_col);
		xmlSerializer.text(validXMLString(cVO.getExcel_col()));
		xmlSerializer.endTag("", TAG_COL_Excel_col);
		
		xmlSerializer.startTag("", TAG_COL_Id_column);
		xmlSerializer.text(validXMLString(cVO.getId_column()));
		xmlSerializer.endTag("", TAG_COL_Id_column);
		
		xmlSerializer.startTag("", TAG_COL_Id_list);
		xmlSerializer.text(validXMLString(cVO.getId_list()));
		xmlSerializer.endTag("", TAG_COL_Id_list);
		
		xmlSerializer.startTag("", TAG_COL_Name_column);
		xmlSerializer.text(validXMLString(cVO.getName_column()));
		xmlSerializer.endTag("", TAG_COL_Name_column);
		
		xmlSerializer.startTag("", TAG_COL_Needed);
		xmlSerializer.text(validXMLString(cVO.getNeeded()));
		xmlSerializer.endTag("", TAG_COL_Needed);
		
		xmlSerializer.startTag("", TAG_COL_Order_column);
		xmlSerializer.text(validXMLString(cVO.getOrder_column()));
		xmlSerializer.endTag("", TAG_COL_Order_column);
		
		xmlSerializer.startTag("", TAG_COL_Visible);
		xmlSerializer.text(validXMLString(cVO.getVisible()));
		xmlSerializer.endTag("", TAG_COL_Visible);
		
		xmlSerializer.endTag("", TAG_COLUMN);
	}
	
	/**
	 * Writes one <List> element with its Id_list and Name_list children.
	 */
	private static void setXMLlist(XmlSerializer xmlSerializer, ListVO lVO) throws Exception {
		xmlSerializer.startTag("", TAG_LIST);
		
		xmlSerializer.startTag("", TAG_LIST_Id_list);
		xmlSerializer.text(validXMLString(lVO.getId_list()));
		xmlSerializer.endTag("", TAG_LIST_Id_list);
		
		xmlSerializer.startTag("", TAG_LIST_Name_list);
		xmlSerializer.text(validXMLString(lVO.getName_list()));
		xmlSerializer.endTag("", TAG_LIST_Name_list);
		xmlSerializer.endTag("", TAG_LIST);
		
	}
	
	/**
	 * Writes one <listvalue> element with Id_value, Id_list, Order_value and Value children, each
	 * passed through validXMLString.
	 */
	private static void setXMLlistvalues(XmlSerializer xmlSerializer, ValueListVO vlVO) throws Exception {
		xmlSerializer.startTag("", TAG_LISTVALUE);
		
		xmlSerializer.startTag("", TAG_LISTVALUE_Id_value);
		xmlSerializer.text(validXMLString(vlVO.getId_value()));
		xmlSerializer.endTag("", TAG_LISTVALUE_Id_value);
		
		xmlSerializer.startTag("", TAG_LISTVALUE_Id_list);
		xmlSerializer.text(validXMLString(vlVO.getId_list()));
		xmlSerializer.endTag("", TAG_LISTVALUE_Id_list);
		
		xmlSerializer.startTag("", TAG_LISTVALUE_Order_value);
		xmlSerializer.text(validXMLString(vlVO.getOrder_value()));
		xmlSerializer.endTag("", TAG_LISTVALUE_Order_value);
		
		xmlSerializer.startTag("", TAG_LISTVALUE_Value);
		xmlSerializer.text(validXMLString(vlVO.getValue()));
		xmlSerializer.endTag("", TAG_LISTVALUE_Value);
		xmlSerializer.endTag("", TAG_LISTVALUE);
		
	}
	
	
	
	/**
	 * Parses a settings file and applies it. filter 1 applies both parameters and tables, 2 only
	 * the column, list and list-value tables, and 3 only the parameters; any other value parses
	 * the file and changes nothing. Parameters are applied in document order, so if a name appears
	 * twice the later value wins. Errors while parsing or converting a record propagate. Errors
	 * while creating tables are reported with toasts and do not stop the method.
	 */
	public static void loadXMLFile(FileInputStream fileXMLstream, int filter, Context context) throws Exception {
		

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so external entities are never resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
		}
		// setFeature throws on a parser that does not know this feature. The empty catch lets
		// parsing continue in that case, with entity reference expansion still switched off.
		dbf.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		// The whole stream is parsed into a DOM before anything is applied, so a malformed file
		// throws here and leaves every setting and table untouched.
		Document doc = docBuilder.parse(fileXMLstream);

		// Only the root element is kept. Each lookup below searches all its descendants by tag
		// name, whatever the root is called.
		Element el = doc.getDocumentElement();
		
		// read <parameter> records
		if(filter==1 || filter==3){
			NodeList evenList = el.getElementsByTagName(TAG_PARAMETER);
			
			// Each item is cast to Element, which holds because getElementsByTagName returns only
			// elements.
			for (int z = 0; z < evenList.getLength(); z++) {
				Element elPar = (Element) evenList.item(z);
				NodeList evenChild = elPar.getChildNodes();
				String par_name = "";
				String par_value = "";
				
				// Children include the whitespace text nodes between tags. Their node name is
				// #text, which matches neither tag, so they are skipped.
				for (int x = 0; x < evenChild.getLength(); x++) {
					Node nodechild = evenChild.item(x);
					String nombre = nodechild.getNodeName();
					if (nombre.equalsIgnoreCase(TAG_PAR_NAME)) {
						// <name> is read from its first child only. An empty <name> element has no
						// child and getFirstChild returns null, so each name in the file must be
						// given as text.
						par_name = nodechild.getFirstChild().getNodeValue();
					} else if (nombre.equalsIgnoreCase(TAG_PAR_VALUE)) {
						// join all child node values of <value>
						StringBuilder nomefinal = new StringBuilder();

					    // The value is joined from all child nodes because the parser can split
					    // one text into several nodes, for example around CDATA sections. Reading
					    // only the first child would cut such a value short. An empty <value> has
					    // no children and yields "".
					    NodeList evenLista = nodechild.getChildNodes();
					    
					    for (int w = 0 ; w< evenLista.getLength(); w++) {
					        String nombreLista = evenLista.item(w).getNodeValue();
					        nomefinal.append(nombreLista);
					    }

					    par_value = nomefinal.toString();
					}
				}
		
				// Each parameter is applied as soon as it is read. If applying one throws, the
				// ones before it stay applied.
				setParameter(par_name,par_value,context);
			}
		}
		
		// read <column> and <list> and <listvalue> records
		if(filter==1 || filter==2){	
		
			//create ArrayList var of <column> records
			AppConfig.excelCols = new ArrayList<ColumnVO>();//ColumnVO
			
			// AppConfig.excelCols, just replaced by an empty list above, is filled in document
			// order with one ColumnVO per <column>. Other code reading that static field sees the
			// new list at once, even if a later record then fails to parse.
			NodeList evenList = el.getElementsByTagName(TAG_COLUMN);
			
			for (int z = 0; z < evenList.getLength(); z++) {
				Element elPar = (Element) evenList.item(z);
				NodeList evenChild = elPar.getChildNodes();
				// Fields whose child element is missing keep whatever the new ColumnVO starts
				// with.
				ColumnVO crVO = new ColumnVO();
				
				for (int x = 0; x < evenChild.getLength(); x++) {
					Node nodechild = evenChild.item(x);
					String nombre = nodechild.getNodeName();
					if (nombre.equalsIgnoreCase(TAG_COL_Data_type)) {
						// Data_type and Excel_col map an empty element to null and otherwise take
						// the first child's text.
						crVO.setData_type(nodechild.getFirstChild() == null ? null : nodechild.getFirstChild().getNodeValue());
					} else if (nombre.equalsIgnoreCase(TAG_COL_Excel_col)) {
						crVO.setExcel_col(nodechild.getFirstChild() == null ? null : nodechild.getFirstChild().getNodeValue());
					} else if (nombre.equalsIgnoreCase(TAG_COL_Default_value)) {
						// Default_value and Name_column join all child texts, as <value> does
						// above, so text split into several nodes stays whole. An empty element
						// gives "" rather than null, unlike Data_type.
						StringBuilder nomefinal = new StringBuilder();

					    NodeList evenLista = nodechild.getChildNodes();
					    
					    for (int w = 0 ; w< evenLista.getLength(); w++) {
					        String nombreLista = evenLista.item(w).getNodeValue();
					        nomefinal.append(nombreLista);
					    }

				    	crVO.setDefault_value(nomefinal.toString());
					} else if (nombre.equalsIgnoreCase(TAG_COL_Id_column)) {
						// Ids and order are parsed with new Long or new Integer from the first
						// child's text. Non-numeric text throws NumberFormatException, which ends
						// loadXMLFile before any table is created. Files written by
						// generatePreferencesXML always hold digits here, because null numbers are
						// exported as "0".
						crVO.setId_column(new Long(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_COL_Id_list)) {
						crVO.setId_list(new Long(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_COL_Order_column)) {
						crVO.setOrder_column(new Integer(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_COL_Name_column)) {
						StringBuilder nomefinal = new StringBuilder();

					    NodeList evenLista = nodechild.getChildNodes();
					    
					    for (int w = 0 ; w< evenLista.getLength(); w++) {
					        String nombreLista = evenLista.item(w).getNodeValue();
					        nomefinal.append(nombreLista);
					    }
						
					    crVO.setName_column(nomefinal.toString());
					} else if (nombre.equalsIgnoreCase(TAG_COL_Editable)) {
						// Flags compare trimmed text with PAR_TRUE exactly: " true " gives true
						// and "True" gives false. The element must contain text for getFirstChild
						// to return a node.
						if(nodechild.getFirstChild().getNodeValue().trim().equals(PAR_TRUE)){
							crVO.setEditable(new Boolean(true));
						}else{
							crVO.setEditable(new Boolean(false));
						}
					} else if (nombre.equalsIgnoreCase(TAG_COL_Needed)) {
						if(nodechild.getFirstChild().getNodeValue().trim().equals(PAR_TRUE)){
							crVO.setNeeded(new Boolean(true));
						}else{
							crVO.setNeeded(new Boolean(false));
						}
					} else if (nombre.equalsIgnoreCase(TAG_COL_Visible)) {
						if(nodechild.getFirstChild().getNodeValue().trim().equals(PAR_TRUE)){
							crVO.setVisible(new Boolean(true));
						}else{
							crVO.setVisible(new Boolean(false));
						}
					}
				}
				
				//add column to ArrayList
				AppConfig.excelCols.add(crVO);			
			}
			
			
			//create ArrayList of <list> records
			ArrayList<ListVO> listArrayList = new ArrayList<ListVO>();//ListVO
			
			// The same lookup runs for <List>; evenList is reused for each record type.
			evenList = el.getElementsByTagName(TAG_LIST);
			
			for (int z = 0; z < evenList.getLength(); z++) {
				Element elPar = (Element) evenList.item(z);
				NodeList evenChild = elPar.getChildNodes();
				// ListVOs are collected into a local list; only the column list is published
				// through AppConfig.
				ListVO liVO = new ListVO();
				
				for (int x = 0; x < evenChild.getLength(); x++) {
					Node nodechild = evenChild.item(x);
					String nombre = nodechild.getNodeName();
					if (nombre.equalsIgnoreCase(TAG_LIST_Id_list)) {
						// Id_list must be numeric text, as for columns.
						liVO.setId_list(new Long(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_LIST_Name_list)) {
						StringBuilder nomefinal = new StringBuilder();

					    NodeList evenLista = nodechild.getChildNodes();
					    
					    for (int w = 0 ; w< evenLista.getLength(); w++) {
					        String nombreLista = evenLista.item(w).getNodeValue();
					        nomefinal.append(nombreLista);
					    }
						
						liVO.setName_list(nomefinal.toString());
					}
				}
				
				//add list to ArrayList
				listArrayList.add(liVO);			
			}
	
			//create ArrayList of <listvalue> records
			ArrayList<ValueListVO> listValuesArrayList = new ArrayList<ValueListVO>();//ValueListVO
					
			evenList = el.getElementsByTagName(TAG_LISTVALUE);
		
			for (int z = 0; z < evenList.getLength(); z++) {
				Element elPar = (Element) evenList.item(z);
				NodeList evenChild = elPar.getChildNodes();
				// In each <listvalue>, Value joins all child texts, while Id_list, Id_value and
				// Order_value need numeric text, as for columns.
				ValueListVO vlVO = new ValueListVO();
		
				for (int x = 0; x < evenChild.getLength(); x++) {
					Node nodechild = evenChild.item(x);
					String nombre = nodechild.getNodeName();
					if (nombre.equalsIgnoreCase(TAG_LISTVALUE_Id_list)) {
						vlVO.setId_list(new Long(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_LISTVALUE_Value)) {
						StringBuilder nomefinal = new StringBuilder();
		
					    NodeList evenLista = nodechild.getChildNodes();
					    
					    for (int w = 0 ; w< evenLista.getLength(); w++) {
					        String nombreLista = evenLista.item(w).getNodeValue();
					        nomefinal.append(nombreLista);
					    }
		
						vlVO.setValue(nomefinal.toString());
					} else if (nombre.equalsIgnoreCase(TAG_LISTVALUE_Id_value)) {
						vlVO.setId_value(new Long(nodechild.getFirstChild().getNodeValue()));
					} else if (nombre.equalsIgnoreCase(TAG_LISTVALUE_Order_value)) {
						vlVO.setOrder_value(new Integer(nodechild.getFirstChild().getNodeValue()));
					}
				}
				
				//add list value to ArrayList
				listValuesArrayList.add(vlVO);			
			}
			
			//Create Database tables
			
			SQLiteDatabase db = null;
			
			// All three tables are created on one connection opened here and closed at the end of
			// this block. This point is reached only if every record above parsed.
			DatabaseHelper database = new DatabaseHelper(context);
			db = database.getReadableDatabase();
						
			//database tables settings
			ListDAO mDBListDAO = new ListDAO(db);
			try{
				// The list DAO receives the lists, the list values, the columns and the
				// R.string.db_type_list text together. Its outcome does not gate the two calls
				// after it, since each call has its own catch.
				mDBListDAO.CreateTableFromArray(listArrayList,listValuesArrayList,AppConfig.excelCols,context.getResources().getString(R.string.db_type_list));
			} catch (Exception e) {
				// Failures become two long toasts and are not rethrown, so loadXMLFile still
				// returns normally. Toast.makeText needs a thread with a Looper, so this method
				// must run on such a thread whenever a toast is reached.
				Toast.makeText(context, "ERROR Create ColumnDAO:"+e.getMessage(), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_creating_database), Toast.LENGTH_LONG).show();			}
			
			ValueListDAO mValueListDAO = new ValueListDAO(db);
			try{
				// The list-value table is built from listValuesArrayList alone.
				mValueListDAO.CreateTableFromArray(listValuesArrayList);
			} catch (Exception e) {
				Toast.makeText(context, "ERROR Create ColumnDAO:"+e.getMessage(), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_creating_database), Toast.LENGTH_LONG).show();			}
			
			ColumnDAO mColumnDAO = new ColumnDAO(db);
			try{
				// The column table is built from AppConfig.excelCols, the same list already
				// published above.
				mColumnDAO.CreateTableFromArray(AppConfig.excelCols);
			} catch (Exception e) {
				Toast.makeText(context, "ERROR Create ColumnDAO:"+e.getMessage(), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_creating_database), Toast.LENGTH_LONG).show();			}
			
			try{
				// Closing is wrapped too, so a close failure is reported by toast rather than
				// thrown.
				db.close();
			} catch (Exception e) {
				Toast.makeText(context, "ERROR close Database:"+e.getMessage(), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_creating_database), Toast.LENGTH_LONG).show();			}
		}
		
		// This runs after any table work. With filter 1 or 3 the checks therefore see the
		// FichPlantilla and FichActual values that setParameter has just imported.
		if(filter==1 || filter==3){
			//warn if the template or output file does not exist
			
			if(!ExternalStoragePublicData.fileExists("scanpet", AppConfig.getFichPlantilla(context))){
				// Shown when ExternalStoragePublicData.fileExists reports the FichPlantilla file
				// absent under "scanpet". The imported settings are kept either way.
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_template), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_template), Toast.LENGTH_LONG).show();
			} 
			if(!ExternalStoragePublicData.fileExists("scanpet", AppConfig.getFichActual(context))){
				// Same check for the FichActual file, showing the output warning instead.
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_output), Toast.LENGTH_LONG).show();
				Toast.makeText(context, context.getResources().getString(R.string.savesettings_err_output), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	
	/**
	 * Applies one imported setting by comparing name with each key in turn and calling the
	 * matching AppConfig setter; the first match returns. Names that match no key fall through to
	 * the end and are ignored. value must not be null for the boolean keys, because value.trim()
	 * is called on it; loadXMLFile always passes a non-null string.
	 */
	private static void setParameter(String name, String value, Context context) {
		
		// A null name returns before any comparison.
		if(name==null){
			return;
		}
		
		// String settings come first. They are stored exactly as read, including empty strings and
		// surrounding whitespace.
		if (name.equals(PAR_NAME_FileFirstRow)) {
			AppConfig.setExport2FileFirstRow(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FileSeparator)) {
			AppConfig.setExport2FileSeparator(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FileType)) {
			AppConfig.setExport2FileType(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailAddress)) {
			AppConfig.setEmailAddress(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailConfig)) {
			AppConfig.setEmailConfig(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailCopy)) {
			AppConfig.setEmailCopy(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailFile)) {
			AppConfig.setEmailFile(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailSubject)) {
			AppConfig.setEmailSubject(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_EmailText)) {
			AppConfig.setEmailText(context, value);
			return;
		}

		if (name.equals(PAR_NAME_FichActual)) {
			AppConfig.setFichActual(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FicheroSal)) {
			AppConfig.setFicheroSal(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FichPlantilla)) {
			AppConfig.setFichPlantilla(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FilaFin)) {
			AppConfig.setFilaFin(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_FilaInicio)) {
			AppConfig.setFilaInicio(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_ModoCompatibilidad)) {
			AppConfig.setModoCompatibilidad(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_WifiHost)) {
			AppConfig.setWifiHost(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_WifiPort)) {
			AppConfig.setWifiPort(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_WifiPwd)) {
			AppConfig.setWifiPwd(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_WifiSend)) {
			AppConfig.setWifiSend(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_BlueScanLastChar)) {
			AppConfig.setBlueScanLastChar(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_SavePhotoQuality)) {
			AppConfig.setSavePhotoQuality(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_devicerole)) {
			AppConfig.setProjectDeviceRole(context, value);
			return;
		}
		
		
		// Passwords are decrypted with cript_key before storing. An empty or blank value gives "",
		// so a password exported as null comes back as an empty string.
		if (name.equals(PAR_NAME_projects_preferences_masterpassword)) {
			AppConfig.setProjectMasterPassword(context, decrypt(value,cript_key));
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientpassword)) {
			AppConfig.setProjectClientPassword(context, decrypt(value,cript_key));
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_imgpref_images_quality)) {
			AppConfig.setProjectsSavePhotoQuality(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_conflict_master_template)) {
			AppConfig.setProjectsConflictMasterTemplate(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_conflict_master_output)) {
			AppConfig.setProjectsConflictMasterOutput(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_conflict_client_template)) {
			AppConfig.setProjectsConflictClientTemplate(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_conflict_client_output)) {
			AppConfig.setProjectsConflictClientOutput(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_config_active_project_name)) {
			AppConfig.setProjectsActiveProjectName(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_config_active_project_cloudtype)) {
			AppConfig.setProjectsActiveProjectCloudType(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_config_active_project_workflowtype)) {
			AppConfig.setProjectsActiveProjectWorkflowType(context, value);
			return;
		}
		
		if (name.equals(PAR_NAME_projects_config_active_project_creator_deviceid)) {
			AppConfig.setProjectsActiveProjectCreatorDeviceId(context, value);
			return;
		}
		
		// Parsed once for every name that reaches this point, though only the tab key uses it.
		// Text that is not an int leaves 0: "2" gives 2, while "" or "x" gives 0.
		int intvalue = 0;
		
		try{
			intvalue = Integer.parseInt(value);
		} catch (Exception e) {}
		
		// PAR_NAME_gsheets_files_tab is the only key that uses intvalue.
		if (name.equals(PAR_NAME_gsheets_files_tab)) {
			AppConfig.setGoogleSheetFilesLastTab(context, intvalue);
			return;
		}
		
		
		// Boolean keys from here on follow one rule: a trimmed value equal to PAR_TRUE stores
		// true, and anything else stores false. A missing or empty <value> therefore sets the flag
		// to false instead of leaving it unchanged.
		if (name.equals(PAR_NAME_projects_preferences_activate)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setProjectsActive(context, true);
			}else{
				AppConfig.setProjectsActive(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_transform_to_googlesheet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setProjectTransformToGSheet(context, true);
			}else{
				AppConfig.setProjectTransformToGSheet(context, false);
			}
			return;
		}
		
		
		// Client feature locks. The key texts carry the clientferatures spelling and must match
		// the writer's constants exactly.
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_new_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedNewFile(context, true);
			}else{
				AppConfig.setClientFeatureLockedNewFile(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_cont_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedContinueFile(context, true);
			}else{
				AppConfig.setClientFeatureLockedContinueFile(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_fich_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedFiles(context, true);
			}else{
				AppConfig.setClientFeatureLockedFiles(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_force_sync)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureForceSync(context, true);
			}else{
				AppConfig.setClientFeatureForceSync(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_test_scan)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedWifiScan(context, true);
			}else{
				AppConfig.setClientFeatureLockedWifiScan(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_config_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedConfiguration(context, true);
			}else{
				AppConfig.setClientFeatureLockedConfiguration(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_project)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedProjects(context, true);
			}else{
				AppConfig.setClientFeatureLockedProjects(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_wizard)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedWizard(context, true);
			}else{
				AppConfig.setClientFeatureLockedWizard(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_userID)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedUserID(context, true);
			}else{
				AppConfig.setClientFeatureLockedUserID(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_edititem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedSaveEditItem(context, true);
			}else{
				AppConfig.setClientFeatureLockedSaveEditItem(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_additem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedAddNewItem(context, true);
			}else{
				AppConfig.setClientFeatureLockedAddNewItem(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_clientferatures_locked_addtemplatefile)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setClientFeatureLockedAddNewItemTemplate(context, true);
			}else{
				AppConfig.setClientFeatureLockedAddNewItemTemplate(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_projects_preferences_imgpref_background)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setProjectsPhotosInBackground(context, true);
			}else{
				AppConfig.setProjectsPhotosInBackground(context, false);
			}
			return;
		}
		
		
		
		
		// Scanning and photo options, using the same true/false rule.
		if (name.equals(PAR_NAME_AdditiveMode)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setAdditiveMode(context, true);
			}else{
				AppConfig.setAdditiveMode(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_EditarTrasScan)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setEditarTrasScan(context, true);
			}else{
				AppConfig.setEditarTrasScan(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_BlueScanActive)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setBlueScanActive(context, true);
			}else{
				AppConfig.setBlueScanActive(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_EditIfNew)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setEditOnlyIfNew(context, true);
			}else{
				AppConfig.setEditOnlyIfNew(context, false);
			}
			return;
		}

		if (name.equals(PAR_NAME_upce2upca)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setUpce2upca(context, true);
			}else{
				AppConfig.setUpce2upca(context, false);
			}
			return;
		}

		if (name.equals(PAR_NAME_upca2upce)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setUpca2upce(context, true);
			}else{
				AppConfig.setUpca2upce(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_RemoveFirstLeadingZero)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setRemoveFirstLeadingZero(context, true);
			}else{
				AppConfig.setRemoveFirstLeadingZero(context, false);
			}
			return;
		}

		if (name.equals(PAR_NAME_RemoveAllLeadingZeros)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setRemoveAllLeadingZeros(context, true);
			}else{
				AppConfig.setRemoveAllLeadingZeros(context, false);
			}
			return;
		}
		
		
		if (name.equals(PAR_NAME_RemoveFirstDigit)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setRemoveFirstDigit(context, true);
			}else{
				AppConfig.setRemoveFirstDigit(context, false);
			}
			return;
		}

		if (name.equals(PAR_NAME_RemoveLastDigit)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setRemoveLastDigit(context, true);
			}else{
				AppConfig.setRemoveLastDigit(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_manage_header)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setGestionarFilaTitulosColumnas(context, true);
			}else{
				AppConfig.setGestionarFilaTitulosColumnas(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_year4digits)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.set4DigitsForYear(context, true);
			}else{
				AppConfig.set4DigitsForYear(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_AlwaysSendPhotosByEmail)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setAlwaysSendPhotosByEmail(context, true);
			}else{
				AppConfig.setAlwaysSendPhotosByEmail(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_SavePhotoAsLink)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setSavePhotoAsLink(context, true);
			}else{
				AppConfig.setSavePhotoAsLink(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_SearchPhotoInTemplate)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setSearchPhotoInTemplate(context, true);
			}else{
				AppConfig.setSearchPhotoInTemplate(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_CopyPhotosFromTemplate)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setCopyPhotosFromTemplate(context, true);
			}else{
				AppConfig.setCopyPhotosFromTemplate(context, false);
			}
			return;
		}
		
		
		
		// UserId is stored as read. pwd1 to pwd3 are decrypted first, reversing the encrypt step
		// in generatePreferencesXML.
		if (name.equals(PAR_NAME_UserId)) {
			AppConfig.setUserID(context, value);
			return;
		}
		
		// With cript_key 10, for example, a stored ',' (44) is moved back 70 positions in the
		// 32..122 cycle and becomes 'A' (65).
		if (name.equals(PAR_NAME_pwd1)) {
			AppConfig.setPwd1(context, decrypt(value,cript_key));
			return;
		}
		
		if (name.equals(PAR_NAME_pwd2)) {
			AppConfig.setPwd2(context, decrypt(value,cript_key));
			return;
		}
		
		if (name.equals(PAR_NAME_pwd3)) {
			AppConfig.setPwd3(context, decrypt(value,cript_key));
			return;
		}
		
		// Per-password flags use the same true/false rule, with one key per password number and
		// feature.
		if (name.equals(PAR_NAME_pwd1_projects_selector)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_projects_selector(context, true);
			}else{
				AppConfig.setPwd1_projects_selector(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_projects_selector)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_projects_selector(context, true);
			}else{
				AppConfig.setPwd2_projects_selector(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_projects_selector)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_projects_selector(context, true);
			}else{
				AppConfig.setPwd3_projects_selector(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_pwd1_add_project)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_add_project(context, true);
			}else{
				AppConfig.setPwd1_add_project(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_add_project)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_add_project(context, true);
			}else{
				AppConfig.setPwd2_add_project(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_add_project)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_add_project(context, true);
			}else{
				AppConfig.setPwd3_add_project(context, false);
			}
			return;
		}
		
		// pwd1 feature flags. The pwd1, pwd2 and pwd3 runs below each handle the same 17 suffixes.
		if (name.equals(PAR_NAME_pwd1_new_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_new_pet(context, true);
			}else{
				AppConfig.setPwd1_new_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_cont_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_cont_pet(context, true);
			}else{
				AppConfig.setPwd1_cont_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_send_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_send_pet(context, true);
			}else{
				AppConfig.setPwd1_send_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_dropbox_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_dropbox_upload(context, true);
			}else{
				AppConfig.setPwd1_dropbox_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_dropbox_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_dropbox_download(context, true);
			}else{
				AppConfig.setPwd1_dropbox_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_dropbox_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_dropbox_filelist(context, true);
			}else{
				AppConfig.setPwd1_dropbox_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_gdrive_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_gdrive_upload(context, true);
			}else{
				AppConfig.setPwd1_gdrive_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_gdrive_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_gdrive_download(context, true);
			}else{
				AppConfig.setPwd1_gdrive_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_gdrive_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_gdrive_filelist(context, true);
			}else{
				AppConfig.setPwd1_gdrive_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_fich_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_fich_pet(context, true);
			}else{
				AppConfig.setPwd1_fich_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_test_scan)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_test_scan(context, true);
			}else{
				AppConfig.setPwd1_test_scan(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_config_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_config_pet(context, true);
			}else{
				AppConfig.setPwd1_config_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_wizard)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_wizard(context, true);
			}else{
				AppConfig.setPwd1_wizard(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_userID)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_userID(context, true);
			}else{
				AppConfig.setPwd1_userID(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_pwd1_edititem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_edititem(context, true);
			}else{
				AppConfig.setPwd1_edititem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_additem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_additem(context, true);
			}else{
				AppConfig.setPwd1_additem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd1_addtemplatefile)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd1_addtemplatefile(context, true);
			}else{
				AppConfig.setPwd1_addtemplatefile(context, false);
			}
			return;
		}
		
		// pwd2 run. The key order here need not follow the writer's order, because each check
		// handles one name on its own.
		if (name.equals(PAR_NAME_pwd2_new_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_new_pet(context, true);
			}else{
				AppConfig.setPwd2_new_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_cont_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_cont_pet(context, true);
			}else{
				AppConfig.setPwd2_cont_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_send_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_send_pet(context, true);
			}else{
				AppConfig.setPwd2_send_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_dropbox_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_dropbox_upload(context, true);
			}else{
				AppConfig.setPwd2_dropbox_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_dropbox_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_dropbox_download(context, true);
			}else{
				AppConfig.setPwd2_dropbox_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_dropbox_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_dropbox_filelist(context, true);
			}else{
				AppConfig.setPwd2_dropbox_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_gdrive_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_gdrive_upload(context, true);
			}else{
				AppConfig.setPwd2_gdrive_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_gdrive_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_gdrive_download(context, true);
			}else{
				AppConfig.setPwd2_gdrive_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_gdrive_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_gdrive_filelist(context, true);
			}else{
				AppConfig.setPwd2_gdrive_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_fich_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_fich_pet(context, true);
			}else{
				AppConfig.setPwd2_fich_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_test_scan)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_test_scan(context, true);
			}else{
				AppConfig.setPwd2_test_scan(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_config_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_config_pet(context, true);
			}else{
				AppConfig.setPwd2_config_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_wizard)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_wizard(context, true);
			}else{
				AppConfig.setPwd2_wizard(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_userID)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_userID(context, true);
			}else{
				AppConfig.setPwd2_userID(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_pwd2_edititem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_edititem(context, true);
			}else{
				AppConfig.setPwd2_edititem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_additem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_additem(context, true);
			}else{
				AppConfig.setPwd2_additem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd2_addtemplatefile)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd2_addtemplatefile(context, true);
			}else{
				AppConfig.setPwd2_addtemplatefile(context, false);
			}
			return;
		}
		
		// pwd3 run. The last key checked is PAR_NAME_pwd3_addtemplatefile, after which an
		// unmatched name just ends the method.
		if (name.equals(PAR_NAME_pwd3_new_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_new_pet(context, true);
			}else{
				AppConfig.setPwd3_new_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_cont_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_cont_pet(context, true);
			}else{
				AppConfig.setPwd3_cont_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_send_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_send_pet(context, true);
			}else{
				AppConfig.setPwd3_send_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_dropbox_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_dropbox_upload(context, true);
			}else{
				AppConfig.setPwd3_dropbox_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_dropbox_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_dropbox_download(context, true);
			}else{
				AppConfig.setPwd3_dropbox_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_dropbox_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_dropbox_filelist(context, true);
			}else{
				AppConfig.setPwd3_dropbox_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_gdrive_upload)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_gdrive_upload(context, true);
			}else{
				AppConfig.setPwd3_gdrive_upload(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_gdrive_download)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_gdrive_download(context, true);
			}else{
				AppConfig.setPwd3_gdrive_download(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_gdrive_filelist)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_gdrive_filelist(context, true);
			}else{
				AppConfig.setPwd3_gdrive_filelist(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_fich_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_fich_pet(context, true);
			}else{
				AppConfig.setPwd3_fich_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_test_scan)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_test_scan(context, true);
			}else{
				AppConfig.setPwd3_test_scan(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_config_pet)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_config_pet(context, true);
			}else{
				AppConfig.setPwd3_config_pet(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_wizard)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_wizard(context, true);
			}else{
				AppConfig.setPwd3_wizard(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_userID)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_userID(context, true);
			}else{
				AppConfig.setPwd3_userID(context, false);
			}
			return;
		}
		
		if (name.equals(PAR_NAME_pwd3_edititem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_edititem(context, true);
			}else{
				AppConfig.setPwd3_edititem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_additem)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_additem(context, true);
			}else{
				AppConfig.setPwd3_additem(context, false);
			}
			return;
		}
		if (name.equals(PAR_NAME_pwd3_addtemplatefile)) {
			if(value.trim().equals(PAR_TRUE)){
				AppConfig.setPwd3_addtemplatefile(context, true);
			}else{
				AppConfig.setPwd3_addtemplatefile(context, false);
			}
			return;
		}
	}
	
	//cript functions--------------------------------------------------------
	
	public static String encrypt(String cadena, int desp) {
		
		// Shifts each character with code 31 to 122 forward desp*7 times inside the cycle 32..122,
		// wrapping from 122 to 32; other characters are copied unchanged. With cript_key 10 that
		// is 70 steps. For example 'A' (65) reaches 122 after 57 steps, wraps to 32 on the 58th
		// and ends at 44, which is ','.
		String newString = "";
		// null stays null. A string that is empty or only whitespace returns "", so "  " is not
		// preserved.
		if(cadena==null) return null;
		String cadvacia = cadena.trim();
		if(cadvacia.equals("")) return "";
		// desp is multiplied by 7 here, so callers pass the base key, not the step count.
		desp = desp * 7;
		char[] car = cadena.toCharArray(); 
		for (char i: car) {
			int ascii = (int)i;

			// Shifting one step at a time lets the range test and the wrap run on every step. A
			// character outside 31..122 never enters the range, while 31 moves to 32 on the first
			// step and then cycles with the rest.
			for (int k = 0; k < desp; k++) {
			    if (ascii < 123 && ascii >= 31) {
			        ascii++;
			        if (ascii == 123) {
			            ascii = 32;
			        }
			    }
			}
		    // One output character is appended per input character, so the result has the same
		    // length as the input.
		    newString = newString + (char)ascii;
		}
		
		return newString;
	}
	
	/**
	 * Reverses encrypt for characters 32..122 by moving each back desp*7 times, wrapping from 32
	 * past 31 to 122. With key 10, ',' (44) goes back 12 steps to 32, the 13th step wraps to 122,
	 * and the remaining 57 steps reach 65, which is 'A'.
	 */
	public static String decrypt(String cadena, int desp) {
		String newString = "";
		// Same null and blank rules as encrypt: null returns null, and a blank string returns "".
		if(cadena==null) return null;
		String cadvacia = cadena.trim();
		if(cadvacia.equals("")) return "";
		desp = desp * 7;
		char[] car = cadena.toCharArray(); 
		for (char i: car) {
			int ascii = (int)i;
	
			for (int k = 0; k < desp; k++) {
			    if (ascii < 123 && ascii >= 31) {
			        ascii--;
			        // The decrement lands on 31 only when stepping down from 32, and is turned
			        // into 122, so every later step stays inside 32..122.
			        if (ascii == 31) {
			            ascii = 122;
			        }
			    }
			}
		    newString = newString + (char)ascii;
		}
		return newString;
	}
	
	public static String getParameterFromConfigFile(FileInputStream fileXMLstream, String parameterToFind) throws Exception {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so external entities are never resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(fileXMLstream);

		Element el = doc.getDocumentElement();
		
		// read <parameter> records
		NodeList evenList = el.getElementsByTagName(TAG_PARAMETER);

		for (int z = 0; z < evenList.getLength(); z++) {
			Element elPar = (Element) evenList.item(z);
			NodeList evenChild = elPar.getChildNodes();
			String par_name = "";
			String par_value = "";

			for (int x = 0; x < evenChild.getLength(); x++) {
				Node nodechild = evenChild.item(x);
				String nombre = nodechild.getNodeName();
				if (nombre.equalsIgnoreCase(TAG_PAR_NAME)) {
					// As in loadXMLFile, <name> must contain text, since only its first child is
					// read.
					par_name = nodechild.getFirstChild().getNodeValue();
				} else if (nombre.equalsIgnoreCase(TAG_PAR_VALUE)) {
					
					StringBuilder nomefinal = new StringBuilder();

				    NodeList evenLista = nodechild.getChildNodes();
				    
				    for (int w = 0 ; w< evenLista.getLength(); w++) {
				        String nombreLista = evenLista.item(w).getNodeValue();
				        nomefinal.append(nombreLista);
				    }

				    par_value = nomefinal.toString();
				}
			}
			// Returns at the first match, unlike loadXMLFile, where a later duplicate overwrites
			// an earlier one. For a file with two entries of the same name, the two methods can
			// give different values.
			if(par_name.equals(parameterToFind)){
				return par_value;
			}
			
		}
		// null here means the name was not found; an empty <value> returns "" instead.
		return null;
		
	}
	
	/**
	 * Reads the master password from a file and decrypts it with cript_key. When the parameter is
	 * missing, decrypt receives null and the method returns null.
	 */
	public static String getPwdMasterFromFromConfigFile(FileInputStream fileXMLstream) throws Exception {
		return decrypt(getParameterFromConfigFile(fileXMLstream,PAR_NAME_projects_preferences_masterpassword),cript_key);
		
	}
	
	/**
	 * Same as the master-password helper, but for the client password key; a missing entry also
	 * yields null.
	 */
	public static String getPwdClientFromFromConfigFile(FileInputStream fileXMLstream) throws Exception {
		return decrypt(getParameterFromConfigFile(fileXMLstream,PAR_NAME_projects_preferences_clientpassword),cript_key);
		
	}
	
	
}
