// Stand-in for the image picker's settings (com.esafirm.imagepicker): title, back arrow colour, whether videos are
// offered, single or multiple choice with its limit, the camera tile, logging, and the pictures chosen before.
package com.esafirm.imagepicker.features;

import android.os.Parcel;
import android.os.Parcelable;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;

/**
 * Holds only the settings ImagePicker can set; the library's config carries more, such as folder
 * mode and return mode.
 */
public class ImagePickerConfig implements Parcelable
{
	String imageTitle = "";
	int arrowColor = -1;
	boolean includeVideo;
	boolean multi;
	int limit = Integer.MAX_VALUE;
	boolean showCamera;
	boolean logEnabled;
	ArrayList<Image> selectedImages = new ArrayList<>();

	ImagePickerConfig()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(imageTitle);
		out.writeInt(arrowColor);
		out.writeBooleanArray(new boolean[] {includeVideo, multi, showCamera, logEnabled});
		out.writeInt(limit);
		out.writeTypedList(selectedImages);
	}

	public static final Creator<ImagePickerConfig> CREATOR = new Creator<ImagePickerConfig>()
	{
		@Override
		public ImagePickerConfig createFromParcel(Parcel in)
		{
			ImagePickerConfig config = new ImagePickerConfig();
			config.imageTitle = in.readString();
			config.arrowColor = in.readInt();
			boolean[] flags = new boolean[4];
			in.readBooleanArray(flags);
			config.includeVideo = flags[0];
			config.multi = flags[1];
			config.showCamera = flags[2];
			config.logEnabled = flags[3];
			config.limit = in.readInt();
			in.readTypedList(config.selectedImages, Image.CREATOR);
			return config;
		}

		@Override
		public ImagePickerConfig[] newArray(int size)
		{
			return new ImagePickerConfig[size];
		}
	};
}
