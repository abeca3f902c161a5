// Stand-in for the image picker's model (com.esafirm.imagepicker): a picture or video of the device's media store.
package com.esafirm.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only id and path; the library's Image also has a name.
 */
public class Image implements Parcelable
{
	private final long id;
	private final String path;

	public Image(long id, String path)
	{
		this.id = id;
		this.path = path;
	}

	public long getId()
	{
		return id;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(id);
		out.writeString(path);
	}

	public static final Creator<Image> CREATOR = new Creator<Image>()
	{
		@Override
		public Image createFromParcel(Parcel in)
		{
			return new Image(in.readLong(), in.readString());
		}

		@Override
		public Image[] newArray(int size)
		{
			return new Image[size];
		}
	};
}
