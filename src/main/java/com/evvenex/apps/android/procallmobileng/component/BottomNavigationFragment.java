package com.evvenex.apps.android.procallmobileng.component;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvenex.apps.android.procallmobileng.AppSubscription;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatListFragment;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactListViewFragment;
import com.evvenex.apps.android.procallmobileng.component.journal.JournalListFragment;
import com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign.JournalScreenFragment;
import com.evvenex.apps.android.procallmobileng.component.settings.SettingsListFragment;
import com.evvenex.apps.android.procallmobileng.component.userFeedback.PlayStoreFeedback;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnUserStaticRights;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.webrtc.ContextUtils;

/**
 * The container Fragment for the main tab fragments: {@link ContactListViewFragment}, {@link ChatListFragment}, the journal fragment and {@link SettingsListFragment}
 * <p>
 * The functions of the main fragments are also controlled by the {@link AsnUserStaticRights}.
 */
public class BottomNavigationFragment extends AbstractFragment implements OnRefreshListener {
	/* **************************************************************************** MEMBERS ********************************* */
	private static final String SELECTED_INDEX_STATE = "SELECTED_INDEX_STATE";
	private BottomNavigationView bottomNavigationView;
	/**
	 * Tab index 0..3. It indexes getChildFragmentManager().getFragments(), so it depends on the
	 * add order in onCreateView.
	 */
	private int selectedIndex 				= 0;
	private AppSubscription appSubscription 			= null;
	/* ****************************************************************************** END MEMBERS ********************************* */


	/* **************************************************************************** LIFE CYCLE ********************************* */
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(SELECTED_INDEX_STATE);
		}
	}

	@Override
	public void onSaveInstanceState(@Nonnull final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_INDEX_STATE, selectedIndex);
	}

	@Override
	public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Restore the selected tab index
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(SELECTED_INDEX_STATE);
		}
	}

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // For the first view we created a bunch of Fragments that will just sit in the "back stack"
		// until we need them.
		if (getChildFragmentManager().getFragments().size() == 0) {
			ContactListViewFragment contactFragment = new ContactListViewFragment();
			ChatListFragment chatFragment = new ChatListFragment();
			NamedTabFragment journalFragment;
			if (FeatureUtils.isNewJournalScreenEnabled())
				journalFragment = new JournalScreenFragment();
			else {
				journalFragment = new JournalListFragment();
			}
			SettingsListFragment settingsFragment = new SettingsListFragment();
			final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			// The add order defines the tab indices: 0 contacts, 1 chat, 2 journal, 3 settings.
			// Reordering these lines breaks every index-based lookup in this class.
			transaction.add(R.id.content_frame, contactFragment).show(contactFragment);
			transaction.add(R.id.content_frame, chatFragment).hide(chatFragment);
			transaction.add(R.id.content_frame, journalFragment).hide(journalFragment);
			transaction.add(R.id.content_frame, settingsFragment).hide(settingsFragment);
			// Commits synchronously so that getFragments() is already filled when
			// setSelectedFragment reads it below.
			transaction.commitNowAllowingStateLoss();
			// Only the contact fragment is visible after the adds above.
			selectedIndex = 0;
		} else if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(BottomNavigationFragment.SELECTED_INDEX_STATE);
		}
		 // On first creation, selectedIndex equals pIndex, so the same fragment is deselected,
		 // hidden, shown and selected again.
		 setSelectedFragment(selectedIndex);

        // The navigation view is found in the root view, not in the layout returned by this
        // method.
        bottomNavigationView = container.getRootView().findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
				// Reselecting the current tab scrolls its list to the top instead of switching.
				if (bottomNavigationView.getSelectedItemId() != menuItem.getItemId()) {
					setSelectedFragment(TabResourceToTabIndex(menuItem.getItemId()));
				} else {
					scrollToTop();
				}
                return true;
            }
        });

        // initially we do have the offline color for the presence indicator
        setPresenceColor(3, ContactWrapper.PresenceState.OFFLINE);

		// later various states will be set from outside
		appSubscription = new AppSubscription(ProcallApp.getInstance());
		appSubscription.subscribeForMainMenu(new Callback<ContactWrapper>() {
			@Override
			public void call(final ContactWrapper pParam) {
				UIThread.run(new Runnable() {
					@Override
					public void run() {
						setPresenceColor(3, pParam.getPresenceState());
					}
				});
			}
		}, new Callback<ChatManager.UnreadConversationCount>() {
			@Override
			public void call(final ChatManager.UnreadConversationCount pParam) {
				UIThread.run(new Runnable() {
					@Override
					public void run() {
						if (ProcallApp.getInstance().getContactManager().hasStaticRight(AsnUserStaticRights.EUSERRIGHTSSENDUSERUSER)) {
							// A count of 0 maps to null, which removes the bubble. Without the
							// static right, the chat bubble is left as it is.
							setTabBubble(1, pParam.getCount() == 0 ? null : String.valueOf(pParam.getCount()));
						}
					}
				});
			}
		}, new Callback<JournalManager.UnreadJournalCount>() {
			@Override
			public void call(final JournalManager.UnreadJournalCount pParam) {
				UIThread.run(new Runnable() {
					@Override
					public void run() {
						// The journal tab's bubble shows the unread journal count.
						setTabBubble(2, pParam.getCount() == 0 ? null : String.valueOf(pParam.getCount()));
					}
				});
			}
		}, new Callback<ContactManager.ChallengeCount>() {
			@Override
			public void call(final ContactManager.ChallengeCount pParam) {
				UIThread.run(new Runnable() {
					@Override
					public void run() {
						// The contacts tab's bubble shows the challenge count.
						setTabBubble(0, pParam.getCount() == 0 ? null : String.valueOf(pParam.getCount()));
					}
				});
			}
		});

        return inflater.inflate(R.layout.bottom_navigation, container, false);
    }

    @Override
	public void onResume() {
		super.onResume();

		// Re-syncs the shown fragment when the navigation view's selection differs from
		// selectedIndex.
		if (TabResourceToTabIndex(bottomNavigationView.getSelectedItemId()) != this.selectedIndex) {
			setSelectedFragment(this.selectedIndex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The tab view is now hidden on some screens and we want it back now
		bottomNavigationView.setVisibility(View.VISIBLE);
		PlayStoreFeedback.Companion.onSuccessfulLoginForToday(getAbstractActivity());
	}

    @Override
    public void onStop() {
        super.onStop();

        // Hide the tab view on all of the screens that pushed themselves onto the back stack
        bottomNavigationView.setVisibility(View.GONE);
    }

    @Override
	public void onDestroyView() {
		// Unsubscribes before super so that no callback reaches the views being destroyed. The
		// null assignment turns a second call into a no-op.
		if (appSubscription != null) {
			appSubscription.unsubscribeForMainMenu();
			appSubscription = null;
		}

		super.onDestroyView();
	}

    /* **************************************************************************** END LIFE CYCLE ********************************* */


    /* **************************************************************************** ETC ********************************* */
	@Override
	public void onRefresh() {
		// Forwards the refresh to all child fragments that support it.
		getChildFragmentManager();

		final Iterator<Fragment> position = getChildFragmentManager().getFragments().iterator();
		while (position.hasNext()) {
			final Fragment fragment = position.next();
			if (fragment instanceof OnRefreshListener) {
				((OnRefreshListener) fragment).onRefresh();
			}
		}
	}

	private void scrollToTop() {
		// Assumes the child fragment list order matches tab indices.
		final Fragment fragmentToScroll = getChildFragmentManager().getFragments().get(selectedIndex);
		if (fragmentToScroll.getView() != null && fragmentToScroll.getView() instanceof RecyclerViewComponent) {
			// If we're too far out, just jump back close to the top first then animate back to the top
			RecyclerViewComponent view = (RecyclerViewComponent)fragmentToScroll.getView();
			// Avoids a long smooth scroll. For example, from row 150 it jumps to row 20 and then
			// animates only 20 rows.
			if (view.findFirstVisibleItemPosition() > 20) {
				view.scrollToPosition(20);
			}

			view.smoothScrollToPosition(0);
		}
	}

	private void setSelectedFragment(final int pIndex) {
		// The old fragment must be read before selectedIndex is overwritten.
		final NamedTabFragment oldFragment = (NamedTabFragment) getChildFragmentManager().getFragments().get(selectedIndex);
		oldFragment.onDeSelect();

		this.selectedIndex = pIndex;
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		final NamedTabFragment newFragment = (NamedTabFragment) getChildFragmentManager().getFragments().get(selectedIndex);
		transaction.hide(oldFragment).show(newFragment);
		// May run after state was saved, and selectedIndex is saved separately. The commit is
		// asynchronous, so onSelect below can run before the hide/show is applied.
		transaction.commitAllowingStateLoss();
		newFragment.onSelect();

		setTitle(newFragment.getName());
	}

	/** Preferably null in case of eg. 0, for no new items. */
	private void setTabBubble(final int pTabIndex, String pBubbleValue) {
       // Assumes child 0 of the navigation view is the menu view, with its items in tab order.
       BottomNavigationItemView navigationItemView = (BottomNavigationItemView)((BottomNavigationMenuView) bottomNavigationView.getChildAt(0)).getChildAt(pTabIndex);

		// The bubble is supposed to be hidden
		if (StringUtils.isNullOrEmpty(pBubbleValue)) {
			TextView textView = navigationItemView.findViewById(R.id.bottom_navigation_badge_text);
			if (textView != null) {
				((ViewGroup)textView.getParent()).removeView(textView);
			}

			return;
		}

		// Add and set the new value for the bubble
		TextView textView = navigationItemView.findViewById(R.id.bottom_navigation_badge_text);
		// The badge view is inflated once per item and only its text is updated afterwards.
		if (textView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(ContextUtils.getApplicationContext());
			// With attachToRoot set to true, the returned view is navigationItemView itself, so
			// the lookup below searches the whole item.
			final View contentView = layoutInflater.inflate(R.layout.bottom_navigation_badge, navigationItemView, true);

			textView = contentView.findViewById(R.id.bottom_navigation_badge_text);

			textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			// And implement the circle
			textView.setMinWidth(textView.getMeasuredHeight());
		}

		textView.setText(pBubbleValue);
    }

	/**
	 * @param pPresenceState The new state that should be set.
	 */
	private void setPresenceColor(final int pTabIndex, @Nonnull final ContactWrapper.PresenceState pPresenceState) {
		int drawable;
		switch (pPresenceState) {
			case AVAILABLE: drawable = R.drawable.bottom_navigation_presence_available; break;
			case BUSY: drawable = R.drawable.bottom_navigation_presence_busy; break;
			case ABSENT: drawable = R.drawable.bottom_navigation_presence_absent; break;
			case DND: drawable = R.drawable.bottom_navigation_presence_dnd; break;
			case OFFLINE:
			// Unknown states fall back to the offline icon.
			default: drawable = R.drawable.bottom_navigation_presence_offline; break;
		}
		final Drawable presenceIcon = Images.getDrawable(drawable, 32);


		final BottomNavigationItemView navigationItemView = (BottomNavigationItemView)((BottomNavigationMenuView) bottomNavigationView.getChildAt(0)).getChildAt(pTabIndex);
		ImageView presenceImageView = navigationItemView.findViewById(R.id.bottom_navigation_presence_imageview);
		if (presenceImageView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(ContextUtils.getApplicationContext());

			final View contentView = layoutInflater.inflate(R.layout.bottom_navigation_presence, navigationItemView, true);
			// Inflated only once per item; later calls just swap the drawable.
			presenceImageView = contentView.findViewById(R.id.bottom_navigation_presence_imageview);
			// Take over the layout params of the first ImageView child of the item
			for (int i = 0; i < navigationItemView.getChildCount(); i++) {
				View child = navigationItemView.getChildAt(i);
				if (child instanceof ImageView) {
					presenceImageView.setLayoutParams(child.getLayoutParams());
					break;
				}
			}
		}

		presenceImageView.setImageDrawable(presenceIcon);
	}


	/**
	 * Inverse of TabResourceToTabIndex. Unknown indices map to the contacts tab.
	 */
	final static int TabIndexToTabResource(final int pTabIndex) {
		switch (pTabIndex) {
			case 0:
				return R.id.contacts_tab;
			case 1:
				return R.id.chats_tab;
			case 2:
				return R.id.journal_tab;
			case 3:
				return R.id.me_tab;
		}

		return R.id.contacts_tab;
	}

	/**
	 * Unknown ids map to index 0, the contacts tab.
	 */
	final static int TabResourceToTabIndex(final int pResourceId) {
		switch (pResourceId) {
			case R.id.contacts_tab:
				return 0;
			case R.id.chats_tab:
				return 1;
			case R.id.journal_tab:
				return 2;
			case R.id.me_tab:
				return 3;
		}

		return 0;
	}
	/* **************************************************************************** END TAB CONSTANTS ********************************* */

}
