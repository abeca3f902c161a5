// Stand-in for the image picker's callbacks to its host (com.esafirm.imagepicker).
package com.esafirm.imagepicker.features;

import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.List;

public interface ImagePickerInteractionListener
{
	void setTitle(String title);

	void cancel();

	void selectionChanged(List<Image> images);

	/** result: what ImagePicker.getImages reads. */
	void finishPickImages(Intent result);
}
