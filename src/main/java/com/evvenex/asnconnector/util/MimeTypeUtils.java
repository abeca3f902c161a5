/*
 * Maps between file names, MIME types and extensions, using Java's name-based guess one way and
 * Android's MimeTypeMap the other.
 */
package com.evvenex.asnconnector.util;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MimeTypeUtils
{
	private MimeTypeUtils()
	{
	}

	@Nonnull
	public static String getMimeTypeForFileName(@Nullable String fileName)
	{
		String mimeType = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
		// A null name or an unknown extension yields "application/octet-stream", never null.
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	/** The extension with its dot, e.g. ".pdf", or "" when the type is unknown. */
	@Nonnull
	public static String getFileExtensionForMimeType(@Nullable String mimeType)
	{
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		return extension != null ? "." + extension : "";
	}
}
