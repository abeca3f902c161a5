// Stand-in for the image picker's screen (com.esafirm.imagepicker): a grid of the pictures (and videos, if asked for)
// of the device's media store, newest first; a tap chooses or drops one, up to the limit; done hands the choice,
// in the order chosen, to the host.
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one flat grid with no folder view and no camera capture, whereas the library's picker can
 * group pictures by folder and take a photo.
 */
public class ImagePickerFragment extends Fragment
{
	private ImagePickerInteractionListener listener;
	private ImagePickerConfig config;
	private final List<Image> images = new ArrayList<>();
	private final ArrayList<Image> selected = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			ImageView view = new ImageView(parent.getContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 3));
			return new RecyclerView.ViewHolder(view)
			{
			};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
		{
			Image image = images.get(position);
			Glide.with(ImagePickerFragment.this).load(new File(image.getPath())).into((ImageView) holder.itemView);
			holder.itemView.setForeground(indexOf(image) >= 0 ? new ColorDrawable(0x801565C0) : null);
			holder.itemView.setOnClickListener(view -> toggle(image));
		}

		@Override
		public int getItemCount()
		{
			return images.size();
		}
	};

	public void setInteractionListener(ImagePickerInteractionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		config = getArguments() != null ? getArguments().getParcelable(ImagePickerConfig.class.getSimpleName()) : null;
		if (config == null)
		{
			config = new ImagePickerConfig();
		}
		selected.addAll(config.selectedImages);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RecyclerView grid = new RecyclerView(inflater.getContext());
		grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
		grid.setAdapter(adapter);
		loadImages();
		return grid;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		ActionBar bar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
		Drawable arrow = AppCompatResources.getDrawable(view.getContext(), androidx.appcompat.R.drawable.abc_ic_ab_back_material);
		if (bar != null && arrow != null)
		{
			arrow.mutate().setTint(config.arrowColor);
			bar.setHomeAsUpIndicator(arrow);
			bar.setDisplayHomeAsUpEnabled(true);
		}
		updateTitle();
	}

	private void loadImages()
	{
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + (config.includeVideo ? " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
				+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" : "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA}, selection, null,
				MediaStore.Files.FileColumns.DATE_ADDED + " DESC"))
		{
			while (cursor != null && cursor.moveToNext())
			{
				if (new File(cursor.getString(1)).exists())
				{
					images.add(new Image(cursor.getLong(0), cursor.getString(1)));
				}
			}
		}
		if (config.logEnabled)
		{
			Log.d("ImagePicker", images.size() + " images found");
		}
		adapter.notifyDataSetChanged();
	}

	private int indexOf(Image image)
	{
		for (int i = 0; i < selected.size(); i++)
		{
			if (selected.get(i).getId() == image.getId())
			{
				return i;
			}
		}
		return -1;
	}

	private void toggle(Image image)
	{
		int index = indexOf(image);
		if (index >= 0)
		{
			selected.remove(index);
		}
		else if (!config.multi)
		{
			selected.clear();
			selected.add(image);
			onDone();
			return;
		}
		else if (selected.size() < config.limit)
		{
			selected.add(image);
		}
		adapter.notifyDataSetChanged();
		updateTitle();
		if (listener != null)
		{
			listener.selectionChanged(selected);
		}
	}

	private void updateTitle()
	{
		if (listener != null)
		{
			listener.setTitle(selected.isEmpty() ? config.imageTitle : selected.size() + " / " + config.limit);
		}
	}

	public boolean isShowDoneButton()
	{
		return !selected.isEmpty();
	}

	public void onDone()
	{
		if (listener != null)
		{
			listener.finishPickImages(new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, selected));
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && listener != null)
		{
			listener.cancel();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
