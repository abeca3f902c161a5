/*
 * The settings tab: a sectioned list whose rows are Row values, each drawn by RowAdapter and acted
 * on by open(). A subscription to the own contact keeps ownContact current and refreshes the list
 * on the UI thread, and rows read ownContact when they are bound. Presence and note screens are
 * started for a result. onActivityResult may apply a custom presence profile and always refreshes
 * the list. onDestroyView drops the subscription and the list reference.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.NamedTabFragment;
import com.evvenex.apps.android.procallmobileng.component.OnRefreshListener;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.component.settings.note.NoteActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.presence.PresenceChangeActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.activities.InformationAndFeedbackSubpageActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.activities.SettingsSubpageActivity;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings tab: the own presence and note ("IDS_MYSELF"), the settings and the info and feedback
 * subpages, and logout ("IDS_LOGOUT").
 */
public class SettingsListFragment extends NamedTabFragment implements OnRefreshListener
{
	/**
	 * Request codes that tell the presence and note screens' results apart in onActivityResult.
	 */
	private static final int PRESENCE_REQUEST_CODE = 1;
	private static final int NOTE_REQUEST_CODE = 2;

	/**
	 * The rows; RowAdapter binds each and open() acts on each by switching on the value.
	 */
	private enum Row
	{
		PRESENCE, NOTE, SETTINGS, INFO_AND_FEEDBACK, LOGOUT
	}

	@Nullable
	private RecyclerViewComponent listComponent;
	@Nullable
	private UUID subscriptionId;
	/**
	 * Latest own contact from the subscription, or null before the first event or after removal;
	 * RowAdapter then falls back to the unknown name and the offline state.
	 */
	@Nullable
	private ContactWrapper ownContact;

	public SettingsListFragment()
	{
		super(R.string.tab_me);
	}

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final SectionedListAdapter adapter = new SectionedListAdapter();
		adapter.addSection("IDS_MYSELF", false, new RowAdapter(Row.PRESENCE, Row.NOTE));
		adapter.addSection("IDS_EINSTELLUNGEN", false, new RowAdapter(Row.SETTINGS, Row.INFO_AND_FEEDBACK));
		adapter.addSection("IDS_LOGOUT", false, new RowAdapter(Row.LOGOUT));
		listComponent = UIHelper.createReusableItemList(adapter, inflater.getContext());
		subscriptionId = ProcallApp.getInstance().getContactManager().addOwnContactSubscriber(new EventListener<ContactWrapper>(ContactWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<ContactWrapper> objects)
			{
				// A REMOVED action, a null list or an empty list clears ownContact; otherwise only
				// the first contact is used.
				ownContact = action == Action.REMOVED || objects == null || objects.isEmpty() ? null : objects.get(0);
				// The field is set on the event's thread, while the list is refreshed on the UI
				// thread.
				UIThread.run(SettingsListFragment.this::onRefresh);
			}
		});
		return listComponent;
	}

	@Override
	public void onDestroyView()
	{
		// Clearing listComponent makes any later refresh a no-op, because onRefresh checks it for
		// null.
		ProcallApp.getInstance().getContactManager().removeSubscriber(subscriptionId);
		subscriptionId = null;
		listComponent = null;
		super.onDestroyView();
	}

	@Override
	public void onRefresh()
	{
		// Null before onCreateView and after onDestroyView; the refresh is skipped then.
		if (listComponent != null)
		{
			listComponent.notifyDataSetChanged(true);
		}
	}

	/** A custom presence profile chosen on the presence screen ("flagsId" -2) is applied here. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the presence screen whose data carries flagsId -2 applies the
		// profile; a missing extra reads as 0 and is ignored.
		if (requestCode == PRESENCE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("flagsId", 0) == -2)
		{
			// The profile comes from the persistence manager, not from the intent; any error is
			// reported on the UI thread.
			ProcallApp.getInstance().getContactManager().setNoteAndAbsenceForThisCustomPresenceProfile(
					ProcallApp.getInstance().getPersistenceManager().getPresenceProfileWrapper(),
					(operation, exception) -> UIThread.run(() -> error(operation != null ? operation.getAsnError() : null, exception)));
		}
		// Runs for every result, including the note screen's, so the list shows the new note on
		// return.
		onRefresh();
	}

	private class RowAdapter extends ListItemAdapter<Row>
	{
		/**
		 * One layout description per adapter, used both to inflate rows and to find their header
		 * and subtext views.
		 */
		private final UIHelperMaterialDesign design = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.DEFAULT_LIST_ITEM);

		RowAdapter(Row... rows)
		{
			super(Arrays.asList(rows));
		}

		@Override
		public View getView(ViewGroup parent, int viewType)
		{
			return LayoutInflater.from(parent.getContext()).inflate(design.getLayoutResourceId(), parent, false);
		}

		@Override
		public void setDataObject(View view, Row row, Row previousRow)
		{
			final TextView header = view.findViewById(design.getHeaderResourceId());
			final TextView subtext = view.findViewById(design.getSubtextResourceId());
			final ImageView image = view.findViewById(R.id.selectedImage);
			design.showThisViewForMaterialDesign(header);
			// text stays null and icon stays 0 unless the row sets them, which hides the subtext
			// and clears the image.
			String text = null;
			int icon = 0;
			switch (row)
			{
				case PRESENCE:
					header.setText(ownContact != null ? ownContact.getDisplayName() : Localization.localize(R.string.IDS_UNKNOWN));
					// Without a contact the state is OFFLINE, which presenceIcon maps to
					// presence_unknown.
					icon = presenceIcon(ownContact != null ? ownContact.getPresenceState() : ContactWrapper.PresenceState.OFFLINE);
					break;
				case NOTE:
					header.setText(R.string.settings_note);
					text = ownContact != null ? ownContact.getNote() : null;
					break;
				case SETTINGS:
					header.setText(Localization.localize("IDS_EINSTELLUNGEN"));
					icon = R.drawable.phone_settings;
					break;
				case INFO_AND_FEEDBACK:
					header.setText(R.string.settings_info_and_feedback);
					icon = R.drawable.information;
					break;
				case LOGOUT:
					header.setText(Localization.localize("IDS_LOGOUT"));
					break;
			}
			subtext.setText(text);
			// The subtext is hidden when text is null or empty; only the NOTE row sets text.
			subtext.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
			// The inflated layout may not contain selectedImage, so image is null-checked.
			if (image != null)
			{
				image.setImageResource(icon);
			}
			// Set on every bind, so the view opens the row it is showing now.
			view.setOnClickListener(clicked -> open(row));
		}
	}

	private void open(@Nonnull Row row)
	{
		switch (row)
		{
			case PRESENCE:
				startActivityForResult(new Intent(getContext(), PresenceChangeActivity.class), PRESENCE_REQUEST_CODE);
				break;
			case NOTE:
				startActivityForResult(new Intent(getContext(), NoteActivity.class), NOTE_REQUEST_CODE);
				break;
			case SETTINGS:
				startActivity(new Intent(getContext(), SettingsSubpageActivity.class));
				break;
			case INFO_AND_FEEDBACK:
				startActivity(new Intent(getContext(), InformationAndFeedbackSubpageActivity.class));
				break;
			case LOGOUT:
				// Logs out straight from the row, with no confirmation step here.
				ProcallApp.getInstance().logout(true);
				break;
		}
	}

	/**
	 * Maps a presence state to its icon; OFFLINE and any state not listed get presence_unknown.
	 */
	private static int presenceIcon(@Nonnull ContactWrapper.PresenceState state)
	{
		switch (state)
		{
			case AVAILABLE: return R.drawable.presence_available;
			case BUSY: return R.drawable.presence_busy;
			case ABSENT: return R.drawable.presence_absent;
			case DND: return R.drawable.presence_donotdisturb;
			default: return R.drawable.presence_unknown;
		}
	}
}
