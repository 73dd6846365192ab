/*
 * Static helpers for file names on external storage: they check names against reserved characters,
 * split off spreadsheet extensions, pick MIME types, and move an existing file aside before it is
 * replaced. Extension matching ignores case by testing an upper-cased copy while cutting the
 * original string. The backup helpers query and rename through ExternalStoragePublicData, so they
 * use its storage root and availability checks.
 */
package com.zalnerio.tools.storage;

import android.webkit.MimeTypeMap;

public class BasicStorage {
	
	/**
	 * Any of these characters anywhere in a name or path makes it invalid; "/" is not listed, so
	 * paths can contain folders.
	 */
	private static final String[] ReservedChars = {"|", "\\", "?", "*", "<", "\"", ":", ">", "+", "[", "]", "\'"};
	
	public static boolean isValidFileName(String fileName) {
		// Example: "in/data.xls" passes isValidPath but fails here, because a plain file name may
		// not contain a folder separator.
		if (fileName.indexOf("/") >= 0) return false;
		
		return isValidPath(fileName);
	}
	
	public static boolean isValidPath(String path) {
		for (String reservedChar : ReservedChars) {
			if (path.indexOf(reservedChar) >= 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Only ".xls" and ".xlsx" are stripped; "Pets.XLSX" gives "Pets", while "notes.txt" comes back
	 * unchanged.
	 */
	public static String FileNameWithoutExtension(String fileName) {
		
		if (fileName == null) return null;
		
		String fn = fileName.toUpperCase();
		try {
			if (fn.endsWith(".XLS"))
				return fileName.substring(0, fn.lastIndexOf(".XLS"));
			if (fn.endsWith(".XLSX"))
				return fileName.substring(0, fn.lastIndexOf(".XLSX"));
		}
		catch (Exception e) {}
		return fileName;
	}	

	public static String[] getFileNameSplitted(String fileName)
	{
		if (fileName == null) return null;
		
		// Index 0 holds the base name and index 1 the lower-cased extension, or "" when the name
		// is not a spreadsheet; e.g. "Report.XLS" gives {"Report", "xls"}.
		String[] res = new String[2];
		res[0] = fileName;
		res[1] = "";
		
		String fn = fileName.toUpperCase();
		try {
			if (fn.endsWith(".XLS"))
			{
				res[0] = fileName.substring(0, fn.lastIndexOf(".XLS"));
				res[1] = "xls";
			}
			if (fn.endsWith(".XLSX")) {
				res[0] = fileName.substring(0, fn.lastIndexOf(".XLSX")); 			
				res[1] = "xlsx";
			}
		}
		catch (Exception e) {}
		return res;
	}
	
	
	/**
	 * Nothing happens when the file is absent; otherwise it is renamed to the first free backup
	 * name, and rename failures are only printed.
	 */
	public static void backupFileIfAlreadyExists(String path, String fileName) 
	{
		boolean fileExists = ExternalStoragePublicData.fileExists(path, fileName); 
		if (!fileExists) return;
		try {
			String newFileName = getBackupFileName(path, fileName);
			ExternalStoragePublicData.renameFile(path, fileName, newFileName);
			// The associated photos entry is renamed along with the file
			ExternalStoragePublicData.renameFile(path, "PHOTOS_" + fileName, "PHOTOS_" + newFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static String getBackupFileName(String path, String fileName) 
	{
		if (fileName == null) return null;

		// Tries n = 0, 1, 2, ... and returns the first name not found in path, e.g.
		// "data_BCK.xlsx", then "data_BCK(1).xlsx"; if all 10000 candidates exist, the n = 0 name
		// is returned even though it is taken.
		for (int n = 0; n < 10000; n++)
		{
			String newFileName = getBackupFileName(fileName, n);
			boolean fileExists = ExternalStoragePublicData.fileExists(path, newFileName); 
			if (!fileExists) return newFileName;
		}

		return getBackupFileName(fileName, 0);		
	}
	
	/**
	 * The suffix goes before a known extension, which is rewritten in lower case: "Log.TXT" with n
	 * = 3 gives "Log_BCK(3).txt", while "a.json" gives "a.json_BCK".
	 */
	public static String getBackupFileName(String fileName, int n) 
	{
		if (fileName == null) return null;
		
		String BCK = "";
		if (n == 0)
			BCK = "_BCK";
		else
			BCK = "_BCK(" + n + ")";
		
		String fn = fileName.toUpperCase();
		try {
			if (fn.endsWith(".XLS"))
				return fileName.substring(0, fn.lastIndexOf(".XLS")) + BCK + ".xls";
			if (fn.endsWith(".XLSX"))
				return fileName.substring(0, fn.lastIndexOf(".XLSX")) + BCK + ".xlsx";
			if (fn.endsWith(".TXT"))
				return fileName.substring(0, fn.lastIndexOf(".TXT")) + BCK + ".txt";
			if (fn.endsWith(".CSV"))
				return fileName.substring(0, fn.lastIndexOf(".CSV")) + BCK + ".csv";
			if (fn.endsWith(".XML"))
				return fileName.substring(0, fn.lastIndexOf(".XML")) + BCK + ".xml";
			if (fn.endsWith(".CONF"))
				return fileName.substring(0, fn.lastIndexOf(".CONF")) + BCK + ".conf";
			if (fn.endsWith(".CFG"))
				return fileName.substring(0, fn.lastIndexOf(".CFG")) + BCK + ".cfg";
			else 
				return fileName + BCK;
		}
		catch (Exception e) {}
		
		return fileName + BCK;
	}	
	
	public static String getFileExtension(String fileName) {
		if (fileName == null) return null;
		
	    // With no dot, lastIndexOf gives -1, so the whole name is returned; "a.tar.gz" gives "gz".
	    return fileName.substring(fileName.lastIndexOf(".")+1);
	}
	
	public static String getMimeType(String fileName) {
		String type = "*/*";
			String extension = getFileExtension(fileName);
			if (extension.length() > 0) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String t = mime.getMimeTypeFromExtension(extension);
				if (t != null)
					type = t;
			}        
		return type;
	}  
	
}
