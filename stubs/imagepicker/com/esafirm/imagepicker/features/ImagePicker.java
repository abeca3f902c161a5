// Stand-in for the image picker's builder (com.esafirm.imagepicker): collects the settings of the picker screen and
// reads the chosen pictures from its result.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker
{
	static final String EXTRA_SELECTED_IMAGES = "selectedImages";

	private final ImagePickerConfig config = new ImagePickerConfig();

	private ImagePicker()
	{
	}

	public static ImagePicker create(Activity activity)
	{
		return new ImagePicker();
	}

	public ImagePicker toolbarImageTitle(String title)
	{
		config.imageTitle = title;
		return this;
	}

	public ImagePicker toolbarArrowColor(int color)
	{
		config.arrowColor = color;
		return this;
	}

	public ImagePicker includeVideo(boolean includeVideo)
	{
		config.includeVideo = includeVideo;
		return this;
	}

	public ImagePicker multi()
	{
		config.multi = true;
		return this;
	}

	public ImagePicker limit(int limit)
	{
		config.limit = limit;
		return this;
	}

	/** This picker offers no camera tile; the setting is kept but has no effect. */
	public ImagePicker showCamera(boolean showCamera)
	{
		config.showCamera = showCamera;
		return this;
	}

	public ImagePicker enableLog(boolean enableLog)
	{
		config.logEnabled = enableLog;
		return this;
	}

	public ImagePicker origin(ArrayList<Image> images)
	{
		config.selectedImages = new ArrayList<>(images);
		return this;
	}

	public ImagePickerConfig getConfig()
	{
		return config;
	}

	@Nullable
	public static List<Image> getImages(@Nullable Intent result)
	{
		return result == null ? null : result.getParcelableArrayListExtra(EXTRA_SELECTED_IMAGES);
	}
}
