package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.chat.MediaPreviewActivity;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUtils {

	@Nonnull private static final Logger LOG = LoggerFactory.getLogger(DocumentUtils.class);

	public static String [] MimeTypesForImages = {"image/*"};
	public static String [] MimeTypesForVideos = {"video/*"};
	public static String [] MimeTypesForDocuments = {"application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.presentationml.presentation","application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","text/plain","application/pdf","application/zip"};

	private static final String EXTERNAL_STORAGE_DOCUMENT_AUTHORITY = "com.android.externalstorage.documents";
	private static final String DOWNLOADS_DOCUMENT_AUTHORITY = "com.android.providers.downloads.documents";
	private static final String MEDIA_DOCUMENT_AUTHORITY = "com.android.providers.media.documents";
	private static final String GOOGLE_PHOTOS_CONTENT_AUTHORITY = "com.google.android.apps.photos.content";
	private static final String[] POSSIBLE_DOWNLOADS_DOCUMENT_URI_PREFIX_LIST = new String[]{
			"content://downloads/public_downloads",
			"content://downloads/my_downloads",
			"content://downloads/all_downloads"
	};

	private static final String DATA_COLUMN_NAME = "_data";
	private static final String ID_COLUMN = "_id";
	private static final String PRIMARY = "primary";
	private static final String HOME = "home";
	private static final String FILE = "file";
	private static final String CONTENT = "content";
	private static final String IMAGE = "image";
	private static final String VIDEO = "video";
	private static final String AUDIO = "audio";
	private static final String DOCUMENTS = "documents";
	private static final String FILEPROVIDER = "fileprovider";
	private static final String ALL_MIME_TYPES = "*/*";

	public static Uri getDocumentUriWithFileProvider(@Nonnull String file) {
		File document = new File(file);

		return getDocumentUriWithFileProvider(document);
	}

	public static Uri getDocumentUriWithFileProvider(@Nonnull File file) {
		// Precondition: the file must already exist. FileProvider also rejects files outside its
		// configured roots by throwing. The authority string here must match the one checked in
		// isLocalStorageDocument.
		UniversalAssert.check(file.exists());
		Uri documentUri = FileProvider.getUriForFile(ProcallApp.getInstance(), ProcallApp.getInstance().getPackageName() + ".fileprovider", file);

		return documentUri;
	}

	public static void openDocumentSelector(Fragment fragment, int request) {
		String selectDocumentString = Localization.localize(R.string.IDS_FILE_TRANSFER_SELECT_DOCUMENT);

		Intent fileSelect = new Intent(Intent.ACTION_GET_CONTENT);
		fileSelect.setType("*/*");
		fileSelect.addCategory(Intent.CATEGORY_OPENABLE);
		fileSelect.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		//Check if Samsung File Manager is available
		Intent samsungFileSelect = new Intent("com.sec.android.app.myfiles.PICK_DATA");
		samsungFileSelect.putExtra("CONTENT_TYPE", "*/*");
		samsungFileSelect.addCategory(Intent.CATEGORY_DEFAULT);
		samsungFileSelect.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		Intent fileSelectIntent;
		// The vendor picker action is used only if some activity resolves it. The generic
		// GET_CONTENT intent is then offered as an additional choice.
		if (ProcallApp.getInstance().getPackageManager().resolveActivity(samsungFileSelect, 0) != null) {
			// Take Samsung File Manager
			fileSelectIntent = Intent.createChooser(samsungFileSelect, selectDocumentString);
			fileSelectIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{fileSelect});
		}
		else {
			// Take standard filemanager
			fileSelectIntent = Intent.createChooser(fileSelect, selectDocumentString);
		}

		// Set on the chooser itself as well as on the wrapped intents.
		fileSelectIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		try {
			fragment.startActivityForResult(fileSelectIntent, request);
		}
		catch (ActivityNotFoundException e) {
			// Only logged when no picker is available, so the fragment receives no result.
			LOG.error("No suitable File Manager was found.");
		}
	}

	public static void openViewerForFileTransferWrapper(@Nonnull FileTransferWrapper fileWrapperToOpen, boolean shouldPreview) {
		AbstractActivity abstractActivity = ProcallApp.getInstance().getCurrentActivity();
		if (abstractActivity != null) {
			// Only images and videos go to the in-app preview, and only when shouldPreview is
			// true. Everything else opens an external viewer. Nothing happens when there is no
			// current activity.
			if (shouldPreview && (fileWrapperToOpen.getDocumentType() == FileTransferWrapper.DocumentType.IMAGE || fileWrapperToOpen.getDocumentType() == FileTransferWrapper.DocumentType.VIDEO)) {
				MediaPreviewActivity.Companion.previewMedia(abstractActivity, fileWrapperToOpen.getLocalUri());
			}
			else {
				openViewerForFile(abstractActivity, fileWrapperToOpen.getLocalUri(), fileWrapperToOpen.getMimeType());
			}
		}
	}

	public static void openViewerForFile(@Nonnull Activity activity, @Nonnull String filePath, @Nonnull String mimeType) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// Grants the receiving app read access to the FileProvider URI, which it could not open
		// otherwise.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(DocumentUtils.getDocumentUriWithFileProvider(filePath), mimeType);

		try {
			activity.startActivity(intent);
		}
		catch (Exception e) {
			LOG.error("openViewerForFileTransferWrapper mime:" + mimeType + " error:" + e.getMessage(), e);

			// If the direct launch fails, it is retried once through a chooser. A second failure
			// is only logged.
			Intent alternativeIntent = Intent.createChooser(intent, Localization.localize(R.string.IDS_OPEN));
			alternativeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				activity.startActivity(alternativeIntent);
			}
			catch (Exception e1) {
				LOG.error("openViewerForFileTransferWrapper mime:" + mimeType + " error:" + e1.getMessage(), e1);
			}
		}
	}

	/**
	 * Gets a list of the selected document's URIs.
	 *
	 * @return A list of selected documents represented as {@link Uri}'s
	 * if a lists of files was selected.
	 * Zero items otherwise.
	 * Never null.
	 */
	@Nonnull
	public static Collection<Uri> getDocumentUriList (@Nonnull Intent data) {
		Collection<Uri> files = new LinkedHashSet<>();

		// A single selection arrives in getData and multiple selections in ClipData. Both are
		// collected, and a URI present in both is kept once.
		if (data.getData() != null) {
			files.add(data.getData());
		}

		ClipData cd = data.getClipData();
		if (cd != null) {
			for (int i = 0; i < cd.getItemCount(); i++) {
				files.add(cd.getItemAt(i).getUri());
			}
		}

		return files;
	}

	/**
	 * Create an intent for the storage access framework to pick a file
	 *
	 * @param title The title of the picker window
	 * @return An intent for the storage access framework to pick a file
	 */
	public static Intent createPickerIntent(@Nonnull String title) {
		return createPickerIntent(title, new String[] {ALL_MIME_TYPES});
	}

	/**
	 * Create an intent for the storage access framework to pick a file
	 *
	 * @param title The title of the picker window
	 * @param mimeType File type
	 * @return An intent for the storage access framework to pick a file
	 */
	public static Intent createPickerIntent(@Nonnull String title, @Nonnull String[] mimeType) {
		// The storage access framework intent
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.setType(mimeType.length == 1 ? mimeType[0] : ALL_MIME_TYPES);

			if (mimeType.length > 0) {
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
			}
		}
		else {
			String extraValue = "";
			for (String value : mimeType) {
				extraValue += value + "|";
			}
			intent.setType(extraValue.substring(0, extraValue.length() - 1));
		}

		// Also add a pick intent
		Intent camIntent = new Intent(Intent.ACTION_PICK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			camIntent.setType(mimeType.length == 1 ? mimeType[0] : ALL_MIME_TYPES);

			if (mimeType.length > 0) {
				camIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
			}
		}
		else {
			String extraValue = "";
			for (String value : mimeType) {
				extraValue += value + "|";
			}
			camIntent.setType(extraValue.substring(0, extraValue.length() - 1));
		}

		// The chooser that combines the two intents
		Intent pickTitle = Intent.createChooser(intent, title);
		// The PICK intent appears as an extra entry next to the GET_CONTENT targets.
		pickTitle.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camIntent});
		return pickTitle;
	}

	public static String getFilePath(@Nonnull Uri uri) {
		LOG.debug("Trying to resolve a file path for uri: " + uri);

		String filePath = "";
		// Document URIs are dispatched by authority. An authority that matches none of the checks
		// leaves the path empty, which leads to the copy fallback.
		if (DocumentsContract.isDocumentUri(ProcallApp.getInstance().getApplicationContext(), uri)) {
			if (isLocalStorageDocument(uri)) {
				// The path is the id
				filePath = DocumentsContract.getDocumentId(uri);
			}
			else if (isExternalStorageDocument(uri)) {
				filePath = getExternalStorageFilePath(uri);
			}
			else if (isDownloadsDocument(uri)) {
				filePath = getDownloadsDocumentFilePath(uri);
			}
			else if (isMediaDocument(uri)) {
				filePath = getMediaDocumentFilePath(uri);
			}
		}
		else if (isContentUri(uri)) {
			if (isGooglePhotosUri(uri)) {
				// For this authority the last path segment is taken as the path. It is still kept
				// only if a file with that path exists.
				filePath = uri.getLastPathSegment();
			}
			else {
				filePath = getDataColumn(ProcallApp.getInstance().getApplicationContext(), uri, null, null);
			}
		}
		else if (isFiletUri(uri)) {
			filePath = uri.getPath();
		}
		else {
			filePath = uri.getPath();
		}

		// A resolved path is returned only if the file exists. An empty or inaccessible path falls
		// through to the copy below.
		if (!StringUtils.isNullOrEmpty(filePath)) {
			File file = new File(filePath);
			boolean fileExist = file.exists();

			if (fileExist) {
				LOG.debug("Resolved file path(" + filePath + ") for Uri: " + uri);
				return filePath;
			}

			LOG.error("cannot access file path(" + filePath + ") for Uri: " + uri);
		}
		else {
			LOG.error("cannot resolve any file path for Uri: " + uri);
		}

		// If no existing path was found, the content is copied into the app storage directory and
		// the copy's path is returned. The result is null if the copy file could not be created or filled.
		return saveUriInStoragePath(uri);
	}

	private static boolean isContentUri(@Nonnull Uri uri) {
		return CONTENT.equalsIgnoreCase(uri.getScheme());
	}

	private static boolean isFiletUri(@Nonnull Uri uri) {
		return FILE.equalsIgnoreCase(uri.getScheme());
	}

	private static String saveUriInStoragePath(@Nonnull Uri uri) {
		// generateFileName creates an empty file with a unique name, which saveFileFromUri then
		// fills.
		File file = generateFileName(getFileName(ProcallApp.getInstance().getApplicationContext(), uri), getSaveDirectory());

		if (file != null) {
			String filePath = file.getAbsolutePath();
			saveFileFromUri(ProcallApp.getInstance().getApplicationContext(), uri, filePath);
			return file.exists() ? filePath : null;
		}

		return null;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 *
	 * @param context The context.
	 * @param uri The Uri to query.
	 * @param selection (Optional) Filter used in the query.
	 * @param selectionArgs (Optional) Selection arguments used in the query.
	 * @return The value of the _data column, which is typically a file path.
	 */
	private static String getDataColumn(@Nonnull Context context, @Nonnull Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String column = DATA_COLUMN_NAME;
		String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Only the first row is read. A null cursor, an empty result or any exception yields
			// an empty string rather than null.
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		}
		catch (Exception e) {
			// Falls back to an empty path
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return "";
	}

	@Nonnull
	private static String getExternalStorageFilePath(Uri uri) {
		final String docId = DocumentsContract.getDocumentId(uri);
		// Document ids have the form type:relative path. For example, "primary:Download/a.pdf"
		// gives type "primary" and a path of "Download/a.pdf" under the external storage root.
		// Types other than primary and home return an empty path.
		final String[] split = docId.split(":");
		final String type = split[0];

		String filePath = "";
		if (PRIMARY.equalsIgnoreCase(type)) {
			filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
		}
		else if (HOME.equalsIgnoreCase(type)) {
			// A home id resolves under the documents folder, so "home:x.txt" becomes <external
			// storage>/documents/x.txt.
			filePath = Environment.getExternalStorageDirectory() + "/" + DOCUMENTS + "/" + split[1];
		}

		return filePath;
	}

	@Nonnull
	private static String getDownloadsDocumentFilePath(Uri uri) {
		final String id = DocumentsContract.getDocumentId(uri);
		long documentIdLong = getDocumentIdLong(id);

		String filePath = "";
		// Each downloads prefix is tried in order with the numeric id appended. The first
		// non-empty _data value wins.
		for (String uriPrefix : POSSIBLE_DOWNLOADS_DOCUMENT_URI_PREFIX_LIST) {
			Uri contentUri = ContentUris.withAppendedId(Uri.parse(uriPrefix), documentIdLong);

			filePath = getDataColumn(ProcallApp.getInstance().getApplicationContext(), contentUri, null, null);
			if (!StringUtils.isNullOrEmpty(filePath)) {
				break;
			}
		}

		// From Q on, if no prefix gave a path, the MediaStore downloads tables are queried,
		// internal first and then external.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			filePath = StringUtils.isNullOrEmpty(filePath) ? getDataColumn(ProcallApp.getInstance().getApplicationContext(), MediaStore.Downloads.INTERNAL_CONTENT_URI, ID_COLUMN + "=?", new String[]{String.valueOf(documentIdLong)}) : filePath;
			filePath = StringUtils.isNullOrEmpty(filePath) ? getDataColumn(ProcallApp.getInstance().getApplicationContext(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, ID_COLUMN + "=?", new String[]{String.valueOf(documentIdLong)}) : filePath;
		}

		return filePath;
	}

	@Nonnull
	private static String getMediaDocumentFilePath(Uri uri) {
		final String docId = DocumentsContract.getDocumentId(uri);
		final String[] split = docId.split(":");
		final String type = split[0];

		// Only the image, video and audio types are looked up. Any other type leaves the path
		// empty.
		Uri contentUri = null;
		if (IMAGE.equals(type)) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if (VIDEO.equals(type)) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		else if (AUDIO.equals(type)) {
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		final String selection = "_id=?";
		// The part after the colon is the row id, so "image:1234" selects _id 1234.
		final String[] selectionArgs = new String[]{split[1]};

		String filePath = "";
		if (contentUri != null) {
			filePath = getDataColumn(ProcallApp.getInstance().getApplicationContext(), contentUri, selection, selectionArgs);
		}
		return filePath;
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is LocalStorage.
	 */
	private static boolean isLocalStorageDocument(@Nonnull Uri uri) {
		return (ProcallApp.getInstance().getPackageName() + ".fileprovider").equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	private static boolean isExternalStorageDocument(@Nonnull Uri uri) {
		return EXTERNAL_STORAGE_DOCUMENT_AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	private static boolean isDownloadsDocument(@Nonnull Uri uri) {
		return DOWNLOADS_DOCUMENT_AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	private static boolean isMediaDocument(@Nonnull Uri uri) {
		return MEDIA_DOCUMENT_AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is Google Photos.
	 */
	private static boolean isGooglePhotosUri(@Nonnull Uri uri) {
		return GOOGLE_PHOTOS_CONTENT_AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * Broadcast the file change to the entire system.
	 *
	 * @param path The file path.
	 */
	public static void broadcastFileChange(@Nonnull String path) {
		// The path is turned into an encoded file URI.
		Uri uri = Uri.fromFile(new File(path));

		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(uri);
		ProcallApp.getInstance().sendBroadcast(scanIntent);
	}

	/**
	 * Uses the text after the first colon, so "abc:42" gives 42. A non-numeric id gives 0.
	 */
	private static long getDocumentIdLong(@Nonnull String id) {
		if (id.contains(":")) {
			id = id.substring(id.indexOf(":") + 1);
		}

		try {
			return Long.valueOf(id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	private static String getFileName(@Nonnull Context context, @Nonnull Uri uri) {
		// Starts empty, so a failed query returns an empty name instead of null. Null comes back
		// only when the provider reports a null display name.
		String result = "";
		Cursor cursor = null;

		try {
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					cursor.moveToFirst();

					result = cursor.getString(nameIndex);
					if (result != null) {
						// Keeps only the last path element of the display name, so "a/b.pdf"
						// becomes "b.pdf".
						result = new File(result).getName();
					}
				}
			}
			catch (Exception e) {
				LOG.error("Error while trying document name uri:" + uri.getPath());
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	private static File getSaveDirectory() {
		File mediaStorageDir = new File(ProcallApp.getStoragePath());

		if (!mediaStorageDir.exists()) {
			// Creates the storage directory and any missing parents on first use.
			mediaStorageDir.mkdirs();
		}

		return mediaStorageDir;
	}

	/**
	 * Saves file in specified directory.
	 * If file with same name already exists, it generates new name and saves file there.
	 *
	 * @param pathName name of file
	 * @param direcotry path to direcotry to save file in
	 *
	 * @return new name of file or null if creation of file was not successful
	 */
	@Nullable
	public static File generateFileName(@Nullable String pathName, File direcotry) {
		if (pathName == null) {
			return null;
		}

		File generatedFile = new File(direcotry, pathName);
		if (generatedFile.exists()) {
			// A taken name gets a counter before the extension: "a.pdf" becomes "a(1).pdf", then
			// "a(2).pdf". A name whose only dot is at index 0, such as ".cfg", counts as having no
			// extension and becomes ".cfg(1)".
			int index = pathName.lastIndexOf('.');
			String name = pathName;
			String extension = "";
			if (index > 0) {
				name = pathName.substring(0, index);
				extension = pathName.substring(index);
			}

			int i = 0;
			while (generatedFile.exists()) {
				i++;
				generatedFile = new File(direcotry, name + "(" + i + ")" + extension);
			}
		}
		boolean fileCreated = false;

		try {
			// createNewFile returns false if the file already exists by now. That case returns
			// null, just like an IOException.
			fileCreated = generatedFile.createNewFile();
		}
		catch (IOException e) {
			LOG.error("Exception occured during generating file", e);
			return null;
		}

		if (fileCreated) {
			return generatedFile;
		}

		return null;
	}

	private static void saveFileFromUri(@Nonnull Context context, @Nonnull Uri mImageUri, @Nonnull String mImageFile) {
		InputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		try {
			inputStream = context.getContentResolver().openInputStream(mImageUri);

			if (inputStream != null) {
				// Opened without append, so the empty file created by generateFileName is
				// overwritten from the start.
				outputStream = new BufferedOutputStream(new FileOutputStream(mImageFile, false));
				// Copies in 1024-byte chunks. A failing read or write is printed, and the
				// incomplete file is deleted.
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			new File(mImageFile).delete();
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
