// Stand-in for ChatKit's image loader interface (com.stfalcon.chatkit): loads a picture into a view.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

public interface ImageLoader
{
	void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
