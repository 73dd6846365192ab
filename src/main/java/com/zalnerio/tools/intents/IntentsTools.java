package com.zalnerio.tools.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Intents comunes: enviar correos (ACTION_SEND con selector) y abrir ficheros con otra app.
 */
public class IntentsTools {

	/**
	 * Abre el selector de apps de correo. attachment es la ruta de un fichero a adjuntar, o null.
	 */
	public static void sendEmail(Context context, String[] to, String subject, String body,
			String attachment, String chooserTitle, String mimeType) {
		Intent i = emailIntent(to, subject, body, mimeType);
		if (attachment != null) {
			// The authority must match the FileProvider declared for this package. getUriForFile
			// rejects files outside the provider's configured paths.
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
					context.getPackageName() + ".fileProviders.GenericFileProvider", new File(attachment)));
			// Lets the chosen mail app read the content URI.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startChooser(context, i, chooserTitle);
	}

	/**
	 * Igual que sendEmail, desde una tarea en segundo plano (contexto de aplicación).
	 */
	public static void sendEmailFromAsync(Context context, String[] to, String subject, String body,
			String attachment, String chooserTitle, String mimeType) {
		// Works with an application context because startChooser adds FLAG_ACTIVITY_NEW_TASK for
		// non-Activity contexts.
		sendEmail(context, to, subject, body, attachment, chooserTitle, mimeType);
	}

	/**
	 * Con varios adjuntos (el fichero y sus fotos).
	 */
	public static void sendEmailFromAsync(Context context, String[] to, String subject, String body,
			ArrayList<Uri> attachments, String chooserTitle, String mimeType) {
		Intent i = emailIntent(to, subject, body, mimeType);
		i.setAction(Intent.ACTION_SEND_MULTIPLE);
		// The URIs must already be content URIs; the read grant below covers them.
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startChooser(context, i, chooserTitle);
	}

	/**
	 * Abre el fichero (ruta completa) con la app que elija el usuario.
	 */
	public static void editFile(Activity activity, String path) {
		File file = new File(path);
		Uri uri = FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".fileProviders.GenericFileProvider", file);

		String type;
		String name = file.getName().toLowerCase();
		if (name.endsWith(".xlsx"))
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		else if (name.endsWith(".xls"))
			type = "application/vnd.ms-excel";
		else
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		if (type == null)
			type = "*/*";

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, type);
		// The write grant lets the chosen editor save changes back to the file.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(i, file.getName()));
	}

	private static Intent emailIntent(String[] to, String subject, String body, String mimeType) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(mimeType);
		i.putExtra(Intent.EXTRA_EMAIL, to);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		return i;
	}

	private static void startChooser(Context context, Intent i, String chooserTitle) {
		Intent chooser = Intent.createChooser(i, chooserTitle);
		// Desde un contexto que no es una Activity hace falta una tarea nueva
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
