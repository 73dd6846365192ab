/*
 * Reads, writes, lists, renames, copies and deletes files under one external storage root,
 * addressed as a relative folder path plus a file name. Every location is built as BASIC_PATH +
 * path + "/" + name, with BASIC_PATH fixed once when the class loads. Most operations first check
 * Environment's storage state: writers throw StorageNotWritableException, and listing or copying
 * methods return empty or do nothing, while createDirectory, copyFile and
 * copyFileinExternalStorage skip the check. Tree deletion and folder copies are built from
 * getFilesInPath and the single-file calls.
 */
package com.zalnerio.tools.storage;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Stack;

public class ExternalStoragePublicData   {

	/**
	 * Computed once at class load; later changes to the storage location are not picked up.
	 */
	private static String BASIC_PATH = checkBasicPath() + "/";

	/**
	 * Falls back from the system external storage directory to "/mnt/sdcard" and then to
	 * "/sdcard/"; each result ends with "/", and the last one is returned without checking that it
	 * exists.
	 */
	public static String checkBasicPath() {
		String base_root = ""+Environment.getExternalStorageDirectory();

		try {
			File f = new File(base_root);
			if (f.isDirectory())
			{
				return base_root + "/";
			}
		} catch (Exception e) {}

		try {
			File f = new File("/mnt/sdcard");
			if (f.isDirectory())
			{
				return "/mnt/sdcard" + "/";
			}
		} catch (Exception e) {}
		
		return "/sdcard/";		
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageAvailable() {
		checkBasicPath();
		// Only MEDIA_MOUNTED counts as available, so a read-only mount makes this false as well.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
}

	/* Checks if external storage is mounted read-only */
	public static boolean isExternalStorageReadOnly() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	public static void writeFile(String path, String fileName, byte[] data) throws Exception {
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
			throw new StorageNotWritableException("External Storage not available or read only");
		}
		
		File file = new File(BASIC_PATH + path + "/", fileName);
		// Missing parent folders are created first; an existing file is overwritten, not appended
		// to.
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file); 
        fos.write(data); 
        fos.close(); 
	}
	
	public static void renameFile(String path, String fileName, String newfileName) throws Exception {
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
			throw new StorageNotWritableException("External Storage not available or read only");
		}
		
		File file = new File(BASIC_PATH + path + "/", fileName);
		File newfile = new File(BASIC_PATH + path + "/", newfileName);
		// A missing source makes renameTo return false without an exception, so
		// backupFileIfAlreadyExists can rename a PHOTOS_ entry that may not exist.
		file.renameTo(newfile);
	}	
	
	public static File getFile(String path, String fileName) {
			return new File(BASIC_PATH + path + "/", fileName);
	}		
	
	public static String getFileName(String path, String fileName) {
			return BASIC_PATH + path + "/" + fileName;
	}	
	
	/**
	 * Returns bare names, not paths; with files_only, folders are left out, and an empty list also
	 * comes back when storage is not mounted or is read-only.
	 */
	public static ArrayList<String> getFilesInPath(String path, boolean files_only) {
		ArrayList<String> listaficheros = new ArrayList<String>();		
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			return listaficheros;
		
		File dir = new File(BASIC_PATH + path);		
		// listFiles returns null when the folder is missing or unreadable; an empty list is
		// returned then.
		File[] archivos = dir.listFiles();
		if (archivos == null)
			return listaficheros;
		for (File file : archivos) {
			if (files_only)
			{
				if (!file.isDirectory())
					listaficheros.add(file.getName());
			}
			else
				listaficheros.add(file.getName());
		}
		return listaficheros;
	}	
	
	/**
	 * Same rules as getFilesInPath, but keeps only directories.
	 */
	public static ArrayList<String> getFoldersInPath(String path) {			
		ArrayList<String> listadirectorios = new ArrayList<String>();		
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			return listadirectorios;
		
		File dir = new File(BASIC_PATH + path);		
		File[] archivos = dir.listFiles();
		if (archivos == null)
			return listadirectorios;
		for (File file : archivos) {			
			if (file.isDirectory())			
				listadirectorios.add(file.getName());
		}
		return listadirectorios;
	}	

	public static boolean fileExists(String path, String fileName) {
			if (!isExternalStorageAvailable())
				return false;			
			try {				
				File file = new File(BASIC_PATH + path + "/", fileName);
				// Existence is tested by opening the file, so a folder or an unreadable file also
				// reports false.
				FileInputStream fis = new FileInputStream(file);
				fis.close();
			} catch (Exception e) {
				return false;
			}
			return true;
	}	
	
	public static boolean folderExists(String path, String folderName) {
		boolean fExists = false;
		if (!isExternalStorageAvailable())
			return false;
		
		try {
			fExists = new File(BASIC_PATH + path + "/", folderName).isDirectory();
		} catch (Exception e) {
			return false;
		}	
		return fExists;
}	
	
	public static void createDirectory(String path) throws Exception {
		// Nested folders such as "a/b/c" are created in one call, relative to BASIC_PATH and
		// without a storage-state check.
		File folder = new File(BASIC_PATH, path);
		if (!folder.exists())
			folder.mkdirs();
	}
	
	public static byte[] readFile(String path, String fileName) throws Exception { 
		byte fileData[] = null;
		
        byte[] buffer = new byte[1024];       
        
        if (!isExternalStorageAvailable()) {
			throw new StorageNotReadableException("External Storage not available or read only");
		}

        File file = new File(BASIC_PATH + path + "/", fileName);
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	        
        // Copies the file in 1024-byte chunks until read returns -1, holding the whole content in
        // memory; a missing file throws FileNotFoundException from the stream constructor.
        int readedBytes = fis.read(buffer, 0, 1024); 
        while (readedBytes != -1) { 
            bos.write(buffer, 0, readedBytes); 
            readedBytes = fis.read(buffer, 0, 1024); 
        } 
        fileData = bos.toByteArray(); 
        fis.close(); 
        return fileData;
    } 

	public static void deleteDir(String path, String folder) throws Exception {
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			throw new StorageNotWritableException("External Storage not available or read only");

		// Only the folder's direct entries are deleted; a subfolder that still holds files stays,
		// and the final delete of the folder then fails without an exception, while
		// deleteDirAndSubDirs removes whole trees.
		ArrayList<String> listaficheros = getFilesInPath(path + "/" + folder, false);			
		for (int i=0; i<listaficheros.size(); i++) {
			try {
				File file = new File(BASIC_PATH + path + "/" + folder, listaficheros.get(i));
				file.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		File file = new File(BASIC_PATH + path + "/", folder);
		file.delete();
		
	} 

	public static void deleteDirAndSubDirs(String path, String folder) throws Exception {
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			throw new StorageNotWritableException("External Storage not available or read only");

	      File dir = new File(BASIC_PATH + path + "/", folder);
	      Stack<File> directorioStack = new Stack<File>();
	      // Example: for A holding file f and folder B with file g, with f listed before B, A
	      // pushes f and B, B pushes g, g is deleted, B is now empty and deleted, then f, and
	      // finally A, found empty on its second visit.
	      directorioStack.push(dir);
	      HashSet<File> visitados = new HashSet<File>();

	      // Depth-first: a directory is only deleted once it has become empty
	      while (!directorioStack.isEmpty()) 
	      {
	         if (directorioStack.lastElement().isDirectory()) 
	         {
	            File[] listaArchivos = directorioStack.lastElement().listFiles();         

	            // Children are pushed only the first time a directory is seen; if one could not be
	            // deleted, the directory is just popped on its second visit.
	            if (listaArchivos.length > 0 && visitados.add(directorioStack.lastElement())) 
	               for (File f : listaArchivos) 
	                  directorioStack.push(f);

	            else
	               directorioStack.pop().delete();
	         } 
	         else
	            directorioStack.pop().delete();
	      }
	} 

	public static void deleteFile(String path, String fileName) throws Exception {
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			throw new StorageNotWritableException("External Storage not available or read only");

		File file = new File(BASIC_PATH + path + "/", fileName);
		file.delete();
		
	} 

	public static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try {
	      // Copies the whole source in one transferTo call; the destination is created or
	      // truncated when its stream opens, and both channels are closed even if the transfer
	      // throws.
	      inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	      if (inChannel != null)
	        inChannel.close();
	      if (outChannel != null)
	        outChannel.close();
	    }
	}

	public static void copyFileinExternalStorage(String path1, String fileName1, String path2, String fileName2) throws Exception {
		// Both ends are resolved under BASIC_PATH, with no storage-state check.
		File src = new File(BASIC_PATH + path1 + "/", fileName1);
		File dest = new File(BASIC_PATH + path2 + "/", fileName2);
		copyFile(src, dest);
	}
	
	public static void copyFolder(String path, String folderName1, String folderName2) throws Exception {
		// Returns without error when storage is not writable or the source folder does not exist.
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly())
			return;
		
		if (!folderExists(path, folderName1))
			return;

		// Any error creating the target is ignored; if the folder is still absent, the first file
		// copy throws instead.
		try { createDirectory(path+"/"+folderName2); } catch (Exception e) {}
		
		 // Only plain files are copied, keeping their names; subfolders of the source are not
		 // copied.
		 ListIterator<String> it = getFilesInPath(path + "/" + folderName1, true).listIterator();
		 while(it.hasNext())
		 	{
			 	String fileName = it.next();
			 	copyFileinExternalStorage(path+"/"+folderName1, fileName, path+"/"+folderName2, fileName);
		 	}
	}	
	

}
