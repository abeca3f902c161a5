/*
 * A generic list screen for a contact, where subclasses supply the options, each option's title,
 * whether it is ticked and what a tap does. onCreateView reads the "contact" argument into the
 * shared field first, so every hook can use it. GroupFragment and PermissionFragment each start a
 * server request from choose and pass its outcome to changed. changed then shows the error or
 * closes the activity.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Options for the contact in the argument "contact", the chosen ones ticked; a tap acts on one and
 * the screen closes once the server has taken the change.
 */
public abstract class ContactOptionsFragment<T> extends AbstractFragment
{
	/**
	 * Set at the start of onCreateView. isChosen and choose read it, so they rely on the view
	 * having been created first.
	 */
	protected ContactWrapper contact;

	/**
	 * Called once per onCreateView, so the list of options stays fixed for the view's life. Only
	 * the ticks are recomputed, through isChosen, each time a row is bound.
	 */
	@Nonnull
	protected abstract List<T> getOptions();

	@Nonnull
	protected abstract String getTitle(@Nonnull T option);

	protected abstract boolean isChosen(@Nonnull T option);

	protected abstract void choose(@Nonnull T option);

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// requireArguments throws when the fragment has no arguments at all. A bundle without
		// "contact" gives null here, and the next line then fails.
		contact = (ContactWrapper) requireArguments().getSerializable("contact");
		setTitle(contact.getDisplayName());
		// This layout supplies the row resource and the header and image ids that both adapter
		// methods below look up.
		UIHelperMaterialDesign layout = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.PERMISSION_LIST_ITEM);
		ListItemAdapter<T> adapter = new ListItemAdapter<T>(getOptions())
		{
			@Override
			public View getView(ViewGroup parent, int viewType)
			{
				return inflater.inflate(layout.getLayoutResourceId(), parent, false);
			}

			@Override
			public void setDataObject(View view, T option, T previousOption)
			{
				// Rows are recycled, so the image is set in both cases. Resource 0 leaves an
				// unticked row without a checkmark that an earlier option may have left.
				TextView header = view.findViewById(layout.getHeaderResourceId());
				header.setText(getTitle(option));
				layout.showThisViewForMaterialDesign(header);
				((ImageView) view.findViewById(layout.getImageResourceId())).setImageResource(isChosen(option) ? R.drawable.checkmark : 0);
			}
		};
		RecyclerViewComponent list = UIHelper.createReusableItemList(adapter, inflater.getContext());
		list.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListenerAdapter()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(View view, Object option)
			{
				// The adapter's items all come from getOptions, which returns a List<T>, so this
				// unchecked cast holds.
				choose((T) option);
			}
		});
		return list;
	}

	/** The result of a change: an error is shown, else the screen closes. */
	protected void changed(@Nullable AsnRequestError asnError, @Nullable Exception exception)
	{
		// The UI work is routed through UIThread.run, so this method can be called straight from a
		// request listener.
		UIThread.run(() -> {
			// Only when error reports nothing does the screen close; a failed change keeps it open
			// for another tap.
			if (!error(asnError, exception))
			{
				finishActivity();
			}
		});
	}
}
