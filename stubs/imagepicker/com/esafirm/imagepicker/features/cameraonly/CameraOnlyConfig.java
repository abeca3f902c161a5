// Stand-in for the image picker's camera-only settings (com.esafirm.imagepicker): this picker has no camera mode, so
// the settings hold nothing; the screen passes them on when given.
package com.esafirm.imagepicker.features.cameraonly;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraOnlyConfig implements Parcelable
{
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
	}

	public static final Creator<CameraOnlyConfig> CREATOR = new Creator<CameraOnlyConfig>()
	{
		@Override
		public CameraOnlyConfig createFromParcel(Parcel in)
		{
			return new CameraOnlyConfig();
		}

		@Override
		public CameraOnlyConfig[] newArray(int size)
		{
			return new CameraOnlyConfig[size];
		}
	};
}
