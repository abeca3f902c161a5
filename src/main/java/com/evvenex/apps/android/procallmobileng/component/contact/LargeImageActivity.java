/*
 * Does its work in onCreate instead of a fragment: createFragment returns null, and an ImageView
 * goes straight into content_frame. It first shows the large image the passed contact already has,
 * then requests the picture from the server. When the answer comes it redraws from the manager's
 * copy of the contact.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import javax.annotation.Nullable;

/** The large picture of the contact in "contact"; it is fetched from the server and shown when it arrives. */
public class LargeImageActivity extends AbstractActivity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ContactWrapper contact = (ContactWrapper) getIntent().getSerializableExtra("contact");
		// Without the extra the screen stays empty and no request is sent.
		if (contact == null)
		{
			return;
		}
		setTitle(contact.getDisplayName());
		ImageView image = new ImageView(this);
		((ViewGroup) findViewById(R.id.content_frame)).addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ContactViewItemAdapter.setLargeImage(image, contact, true, false);
		// Operation and exception are not checked, so the image is redrawn whatever the outcome.
		ProcallApp.getInstance().getContactManager().requestLargeImage(contact, null, (operation, exception) -> UIThread.run(() -> {
			// Looked up by contact ID in the manager, with the passed copy used when the manager
			// does not know the contact.
			ContactWrapper known = ProcallApp.getInstance().getContactManager().getContactByContactId(contact.getContactId());
			ContactViewItemAdapter.setLargeImage(image, known != null ? known : contact, true, true);
		}));
	}

	@Override
	protected Fragment createFragment()
	{
		return null;
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
