/*
 * Shows the calls of one or more phone lines as a two-section list: the remote contacts of the
 * selected line's calls, then the call features that can be run on them. A CallController fills a
 * shared call list, and that list's observers map each call to a LineWrapper kept in lineList.
 * Selecting a line reloads both the features and the contacts. Contacts are looked up per call
 * through SearchController instances and cached in connectionContactMap, with a placeholder
 * contact when nothing is found. A one-second timer refreshes connection times and finishes the
 * activity once the lines or matching contacts are gone, while numpad screens opened by features
 * report back through the nested listener classes.
 */
package com.evvenex.apps.android.procallmobileng.component.line;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallInformationList;
import com.evvenex.asn.AsnCtiDialDigitsOperation;
import com.evvenex.asn.AsnCtiRedirectCallOperation;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.EnumCallFeatures;
import com.evvenex.asn.EnumCallState;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.CTIManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.procallclient.call.Feature;
import com.evvenex.procallclient.controller.CallController;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callbacks from the controller, searches and contact manager post their field updates through
 * UIThread.run, and the private helpers assert that they run on the UI thread.
 */
public class CallFragment extends AbstractFragment {

	@Nonnull
	protected static final Logger LOG = LoggerFactory.getLogger(CallFragment.class);
	/**
	 * Section keys for the SectionedListAdapter; onCreateView adds CONTACTS first and ACTIONS
	 * second, so contact rows come before feature rows.
	 */
	@Nonnull public static final String CONTACTS = "Contacts";
	@Nonnull public static final String ACTIONS = "Actions";

	@Nullable
	private ContactViewItemAdapter contactAdapter;
	@Nullable private ListItemAdapter<Feature> featureAdapter;
	@Nullable
	private RecyclerViewComponent listComponent;
	@Nullable private SectionedListAdapter adapter;
	@Nullable private Menu menu;
	@Nullable private Timer timer;
	@Nullable
	private CallController callController;
	/**
	 * Lines that currently have calls on this screen; its observer keeps selectedLine and the
	 * previous/next menu items in step with additions and removals.
	 */
	@Nonnull private final ObservableList<LineWrapper> lineList = new ObservableList<>();
	/**
	 * The line whose calls, contacts and features are shown; the title, feature list and contact
	 * rows are all derived from it in setSelectedLine.
	 */
	@Nullable private LineWrapper selectedLine;
	@Nonnull
	private HashMap<String, ContactWrapper> connectionContactMap = new HashMap<>();
	/**
	 * Holds one contact-manager subscription per contact so contactInfoChanged never subscribes
	 * the same contact twice; the IDs are released in onDestroy.
	 */
	@Nonnull private HashMap<ContactWrapper, UUID> subscriptionMap = new HashMap<>();
	/**
	 * At most one running search per remote number; each controller removes and destroys itself
	 * when its search finishes.
	 */
	@Nonnull private List<SearchController> searchControllerList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is not called, and the previous/next arrows never
		// appear.
		setHasOptionsMenu(true);

		// First run after 1000 ms, then every 1000 ms. TimerTask runs on the timer's own thread,
		// so all view work is posted to the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			// Set once a line has been seen, so an empty line list only finishes the activity after that.
			boolean lineAdded = false;

			@Override
			public void run() {
				UIThread.run(() -> {
					// Sticky flag: once any line was present it stays true, so a list that was
					// never filled does not close the screen.
					lineAdded = lineAdded || lineList.size() > 0;
					// contactAdapter is created later in onCreate and listComponent only in
					// onCreateView, so early ticks do nothing.
					if (contactAdapter == null || listComponent == null) return;
					if (lineAdded && lineList.isEmpty()) {
						LOG.debug("CallFragment.onCreate: lineList is empty, finishing activity");
						finishActivity();
					}
					for (int index = 0; index < contactAdapter.getContacts().size(); index++) {
						// The row view is read one position past the contact index; rows that are
						// not laid out return null and are skipped.
						ViewGroup viewGroup = (ViewGroup) listComponent.getListChild(index + 1);
						if (viewGroup == null) {
							continue;
						}

						TextView time = viewGroup.findViewById(R.id.bottomText);
						if (time != null) {
							boolean found = false;
							// Each call on the selected line whose cached contact equals this
							// row's contact updates the row: elapsed time when the connect
							// timestamp is non-empty, otherwise the time view is cleared and
							// hidden.
							if (selectedLine != null && selectedLine.getCallInfos() != null && !selectedLine.getCallInfos().isEmpty()) {
								for (AsnCtiCallInformation call : selectedLine.getCallInfos()) {
									ContactWrapper contact = connectionContactMap.get(call.getU8sConnectionID() + call.getU8sRemoteNumberSC());
									ContactWrapper current = contactAdapter.getItem(index);

									if (contact != null && current != null && contact.equals(current)) {
										found = true;
										if (!call.getUtcCallConnected().getValue().isEmpty()) {
											time.setVisibility(View.VISIBLE);
											time.setText(getTimeString(call));
										} else {
											time.setText("");
											time.setVisibility(View.GONE);
										}
									}
								}
							}
							// A row whose contact matches none of the selected line's calls ends
							// the screen.
							if (!found) {
								LOG.debug("CallFragment.onCreate: contact not found, finishing activity");
								finishActivity();
							}
						}
					}
				});

			}
		}, 1000, 1000);

		lineList.addObserver(new ObservableList.ListObserverAdapter<LineWrapper>() {
			@Override
			public void objectAdded(final int index, final LineWrapper object) {
				UIThread.run(() -> {
					// The first line to arrive becomes the selected one; later lines only enable
					// the arrows.
					if (selectedLine == null) {
						setSelectedLine(object);
					}
					setMenuVisibility();
				});
			}

			@Override
			public void objectRemoved(final int index, final LineWrapper object) {
				UIThread.run(() -> {
					if (selectedLine != null) {
						if (selectedLine.equals(object)) {
							// When the selected line leaves, selection falls back to the first
							// remaining line.
							if (!lineList.isEmpty()) {
								setSelectedLine(lineList.get(0));
							} else {
								LOG.error("Check list is empty");
							}
						}
					} else {
						LOG.error("CallFragment.objectRemoved: selectedLine is null.");
					}
					setMenuVisibility();
				});
			}
		});

		// Shared with the CallController, which fills and updates it; these observers translate
		// call events into lineList changes.
		final ObservableList<AsnCtiCallInformation> callList = new ObservableList<>();
		callList.addObserver(new ObservableList.ListObserverAdapter<AsnCtiCallInformation>() {
			@Override
			public void objectAdded(final int index, final AsnCtiCallInformation ctiCallInformation) {

				LOG.debug("CallFragment.onCreate.objectAdded: ctiCallInformation:" + ctiCallInformation.getU8sLinePhoneNumber());
				UIThread.run(() -> {
					if (callController == null) {
						LOG.error("CallFragment.onCreate.objectAdded: callController is null");
						return;
					}

					LineWrapper line = callController.getLine(ctiCallInformation);
					if (line != null) {
						// A new line is appended; a known one is swapped in through exchangeLine
						// so the newest line object is shown.
						if (!lineList.contains(line)) {
							lineList.add(line);
						} else {
							exchangeLine(line);
						}
					} else {
						LOG.error("CallFragment.onCreate.objectAdded: callController.getLine returned null for " + ctiCallInformation.getU8sLinePhoneNumber());
					}
				});
			}

			@Override
			public void objectChanged(final int index, final AsnCtiCallInformation ctiCallInformation) {
				// Computed on the callback's thread over the whole call list before the UI work is
				// posted.
				final boolean allCallsFinished = !checkIfActiveCallExists(callList);

				UIThread.run(() -> {
					if (callController == null) {
						return;
					}

					LineWrapper line = callController.getLine(ctiCallInformation);
					// The timer is cancelled before finishing so its task cannot act on the
					// closing screen.
					if (allCallsFinished) {
						LOG.debug("CallFragment.onCreate: call changed and no more active call, finishing activity");
						timer.cancel();
						lineList.remove(line);
						finishActivity();
					} else {
						exchangeLine(line);
					}
				});
			}

			@Override
			public void objectRemoved(final int index, @Nullable final AsnCtiCallInformation ctiCallInformation) {
				final boolean allCallsFinished = !checkIfActiveCallExists(callList);

				UIThread.run(() -> {
					if (callController == null) {
						return;
					}

					if (ctiCallInformation != null) {
						final LineWrapper line = callController.getLine(ctiCallInformation);

						if (allCallsFinished) {
							LOG.debug("CallFragment.onCreate: call removed and no more active call, finishing activity");
							timer.cancel();
							lineList.remove(line);
							finishActivity();
						} else {
							// Other calls remain active, so only this call's cached contact is
							// dropped.
							connectionContactMap.remove(ctiCallInformation.getU8sConnectionID() + ctiCallInformation.getU8sRemoteNumberSC());

							if (line != null) {
								// A line with no active call leaves the list, which moves the
								// selection if it was selected; otherwise it is refreshed in
								// place.
								if (!line.hasActiveCall()) {
									lineList.remove(line);
								} else {
									exchangeLine(line);
								}
							} else {
								LOG.error("CallFragment: line == null");
							}
						}
					} else {
						LOG.error("CallFragment.objectRemoved: call is null.");
					}
				});
			}
		});

		// The controller receives the CTI manager, the shared call list, and a listener that opens
		// NumpadActivity for features that need number input.
		callController = new CallController(ProcallApp.getInstance().getCtiManager(), callList, new Feature.OnFeatureExecuteListener() {
			@Override
			public void onFeatureExecute(final Feature feature) {
				UIThread.run(() -> {
					// Skips everything when the fragment is no longer attached to an activity.
					if (getFragmentActivity() == null) return;

					AsnCtiCallInformation call = feature.getCallInfo();
					// Dial-digits opens the numpad with a listener bound to the feature's own
					// call, so typed digits are sent on that call.
					if (feature.getId() == EnumCallFeatures.ECFEATUREDIALDIGITS && call != null) {
						Intent intent = new Intent(getFragmentActivity(), NumpadActivity.class);
						intent.putExtra("titleString", Localization.localize(feature.getName()));
						intent.putExtra("numpadListener", new OnDialDigitsNumpadButtonClickListener(call));
						intent.putExtra("flagsId", 1);
						intent.putExtra("call", feature.getCallInfo());

						startActivity(intent);
					}

					// Redirect and blind transfer share the redirect listener, bound to the first
					// call of the selected line; with no calls the intent carries no listener.
					if (feature.getId() == EnumCallFeatures.ECFEATUREREDIRECT || feature.getId() == EnumCallFeatures.ECFEATUREBLINDTRANSFER) {
						Intent intent = new Intent(getFragmentActivity(), NumpadActivity.class);
						intent.putExtra("titleString", Localization.localize(feature.getName()));
						if (selectedLine != null) {
							AsnCtiCallInformationList callInfos = selectedLine.getCallInfos();
							if (callInfos != null && !callInfos.isEmpty()) {
								intent.putExtra("numpadListener", new NumpadButtonRedirectClickListener(callInfos.get(0)));
							}
						} else {
							LOG.error("CallFragment.onFeatureExecute: selectedLine is null. Did not set CONTACT_LISTENER and NUMPAD_LISTENER.");
						}
						intent.putExtra("call", feature.getCallInfo());

						startActivity(intent);
					}

					// Make-call reuses the line list's numpad listener for the selected line.
					if (feature.getId() == EnumCallFeatures.ECFEATUREMAKECALL) {
						Intent intent = new Intent(getFragmentActivity(), NumpadActivity.class);
						intent.putExtra("titleString", Localization.localize(feature.getName()));
						if (selectedLine != null) {
							intent.putExtra("numpadListener", new LineListFragment.NumpadButtonClickListener(selectedLine));
						} else {
							LOG.error("CallFragment.onFeatureExecute: selectedLine is null.");
						}
						intent.putExtra("call", feature.getCallInfo());

						startActivity(intent);
					}
				});
			}
		});

		// Renders each Feature as a text row with an image; the feature IDs in the checks below
		// give each row its label, icon and color.
		featureAdapter = new ListItemAdapter<Feature>() {

			@Override
			public void setDataObject(final View view, final Feature item, Feature oldItem) {
				TextView textView = view.findViewById(R.id.text);
				if (textView != null) {
					// Label is the localized name, plus a space and the localized extra when an
					// extra is set.
					textView.setText(Localization.localize(item.getName()) + (StringUtils.isNullOrEmpty(item.getExtra()) ? "" : " " + Localization.localize(item.getExtra())));
				} else {
					LOG.error("CallFragment.setDataObject: textView is null.");
				}

				ImageView imageView = view.findViewById(R.id.image);
				// Icon and color are only set for features that name an image resource.
				if (item.getCallFeatureToCreateImages() != null) {
					if (item.getId() == EnumCallFeatures.ECFEATUREHANGUP) {
						if (imageView != null) {
							imageView.setImageDrawable(Images.getTintedDrawable(Images.getDrawableResourceIdFromString(item.getCallFeatureToCreateImages()), 24, Constants.RED));
						} else {
							LOG.error("CallFragment.setDataObject: imageView is null.");
						}
						if (textView != null) {
							textView.setTextColor(Constants.RED);
						} else {
							LOG.error("CallFragment.setDataObject: textView is null.");
						}

						// A hang-up with an extra is relabelled as its name plus the display name
						// cached for its call, when one is known.
						if (item.getExtra() != null) {
							AsnCtiCallInformation call = item.getCallInfo();
							if (call != null) {
								ContactWrapper contact = connectionContactMap.get(call.getU8sConnectionID() + call.getU8sRemoteNumberSC());

								if (contact != null) {
									if (textView != null) {
										textView.setText(Localization.localize(item.getName()) + " " + contact.getDisplayName());
									} else {
										LOG.error("CallFragment.setDataObject: textView is null.");
									}
								}
							}
						}

					} else {
						if (imageView != null) {
							imageView.setImageDrawable(Images.getTintedDrawable(Images.getDrawableResourceIdFromString(item.getCallFeatureToCreateImages()), 24, Constants.TINT));
						} else {
							LOG.error("CallFragment.setDataObject: imageView is null.");
						}
						if (textView != null) {
							textView.setTextColor(Constants.TINT);
						} else {
							LOG.error("CallFragment.setDataObject: textView is null.");
						}
					}
				}

				// Set on every bind, so a reused view always runs the feature it now shows.
				view.setOnClickListener(view1 -> item.execute());
			}


			@Override
			public View getView(final ViewGroup parentLayout, final int parentItemViewType) {
				// Inflated without a parent; left padding PADDING_S is applied to each new row.
				final View view = LayoutInflater.from(getFragmentActivity()).inflate(R.layout.listitem_textleft_imageright, null);
				LayoutHelper.setPaddingLeft(view, Constants.PADDING_S);
				return view;
			}

			@Override
			public int getItemViewType(int position) {
				// Every feature row reports the same view type.
				return 22;
			}
		};

		// Contact rows: the base adapter fills the common fields, and this override adds
		// highlight, time, number and hold icon from the selected line's calls.
		contactAdapter = new ContactViewItemAdapter() {

			@Nonnull
			@Override
			protected ContactWrapper dummyObject() {
				return new ContactWrapper();
			}

			@Override
			public void setDataObject(final View view, final ContactWrapper item, ContactWrapper oldItem) {
				super.setDataObject(view, item, oldItem);

				// Highlighting needs more than one cached contact; the row equal to the contact of
				// the line's most significant call gets LIGHT_TINT. With a single cached contact
				// no row is highlighted.
				if (connectionContactMap.size() > 1 && selectedLine != null && selectedLine.getMostSignificantCall() != null) {
					if (item.equals(connectionContactMap.get(selectedLine.getMostSignificantCall().getU8sConnectionID() + selectedLine.getMostSignificantCall().getU8sRemoteNumberSC()))) {
						view.setBackgroundColor(Constants.LIGHT_TINT.getDefaultColor());
					} else {
						view.setBackground(null);
					}
				} else {
					view.setBackground(null);
				}

				TextView time = view.findViewById(R.id.bottomText);
				TextView number = view.findViewById(R.id.sublineText);
				LinearLayout topContainer = view.findViewById(R.id.topRightContainer);
				if (topContainer != null) {
					// Rows are reused, so the icon container is emptied on each bind to keep hold
					// icons from piling up.
					topContainer.removeAllViews();
				} else {
					LOG.error("CallFragment.setDataObject: topContainer is null.");
				}

				boolean hasIcon = false;

				// For each cached entry whose contact is this row, the selected line's call with
				// the same key supplies the elapsed time, the formatted remote number and a pause
				// icon when that call is on hold.
				for (Map.Entry<String, ContactWrapper> entry : connectionContactMap.entrySet()) {
					if (selectedLine != null && selectedLine.getCallInfos() != null && entry.getValue().equals(item)) {
						for (AsnCtiCallInformation call : selectedLine.getCallInfos()) {
							if (entry.getKey().equals(call.getU8sConnectionID() + call.getU8sRemoteNumberSC())) {
								if (time != null) {
									if (!call.getUtcCallConnected().getValue().isEmpty()) {
										time.setText(getTimeString(call));
									} else {
										time.setText("");
									}
								} else {
									LOG.error("CallFragment.setDataObject: time is null.");
								}

								if (number != null) {
									number.setText(StringUtils.formatPhoneNumber(call.getU8sRemoteNumberSC()));
								} else {
									LOG.error("CallFragment.setDataObject: number is null.");
								}

								if (call.getICallState() == EnumCallState.ECALLSTATEHOLD.getValue()) {
									ImageView imageView = new ImageView(view.getContext());
									imageView.setImageDrawable(Images.getTintedDrawable(R.drawable.media_pause, 32, Constants.TINT));

									if (topContainer != null) {
										topContainer.addView(imageView);
									} else {
										LOG.error("CallFragment.setDataObject: topContainer is null.");
									}
									hasIcon = true;
								}
							}
						}
					}
				}

				// The container is shown only when at least one hold icon was added.
				if (topContainer != null) {
					if (hasIcon) {
						topContainer.setVisibility(View.VISIBLE);
					} else {
						topContainer.setVisibility(View.GONE);
					}
				} else {
					LOG.error("CallFragment.setDataObject: topContainer is null.");
				}

			}
		};
	}

	/**
	 * Returns true at the first call CTIManager treats as active; an empty list gives false, which
	 * the observers treat as all calls finished.
	 */
	private boolean checkIfActiveCallExists(@Nonnull List<AsnCtiCallInformation> callList) {
		boolean activeCallFound = false;
		for (AsnCtiCallInformation call : callList) {
			if (CTIManager.isActiveCall(call)) {
				activeCallFound = true;
				break;
			}
		}
		return activeCallFound;
	}

	/**
	 * Swaps an updated line object into the screen. If it equals the selected line it is
	 * re-selected, reloading features and contacts. It then replaces the first equal entry in
	 * lineList. A null line equals nothing, so nothing changes.
	 */
	private void exchangeLine(@Nullable LineWrapper line) {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		if (selectedLine != null && selectedLine.equals(line)) {
			setSelectedLine(line);
		}
		for (int i = 0; i < lineList.size(); i++) {
			if (lineList.get(i).equals(line)) {
				lineList.set(i, line);
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(@Nonnull Menu menu, @Nonnull MenuInflater inflater) {
		inflater.inflate(R.menu.call_menu, menu);
		// Kept so setMenuVisibility can toggle the arrows later from list observers.
		this.menu = menu;

		MenuItem prev = menu.findItem(R.id.action_previous);
		// Both arrow icons are tinted white at size 32 before visibility is set from the current
		// line count.
		Drawable prevDrawable = Images.getTintedDrawable(R.drawable.navigate_down, 32, Constants.WHITE);
		if (prev != null) {
			prev.setIcon(prevDrawable);
		} else {
			LOG.error("CallFragment.onCreateOptionsMenu: prevItem is null.");
		}
		MenuItem next = menu.findItem(R.id.action_next);
		Drawable nextDrawable = Images.getTintedDrawable(R.drawable.navigate_up, 32, Constants.WHITE);
		if (next != null) {
			next.setIcon(nextDrawable);
		} else {
			LOG.error("CallFragment.onCreateOptionsMenu: nextItem is null.");
		}

		setMenuVisibility();
	}

	@Override
	public boolean onOptionsItemSelected(@Nonnull MenuItem menuItem) {

		// An item with order 0 steps back and any other steps forward, wrapping at both ends. With
		// three lines, back from index 0 selects 2 and forward from 2 selects 0.
		int current = lineList.indexOf(selectedLine);
		int newPosition;
		if (menuItem.getOrder() == 0) {
			if (current == 0) {
				newPosition = lineList.size() - 1;
			} else {
				newPosition = current - 1;
			}
		} else {
			if (current == lineList.size() - 1) {
				newPosition = 0;
			} else {
				newPosition = current + 1;
			}
		}
		setSelectedLine(lineList.get(newPosition));

		return super.onOptionsItemSelected(menuItem);
	}

	private void setMenuVisibility() {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		if (menu == null) {
			return;
		}

		// Arrows show only when there is more than one line; with a single line both are hidden.
		boolean visibility = lineList.size() > 1;
		MenuItem prevItem = menu.findItem(R.id.action_previous);
		if (prevItem != null) {
			prevItem.setVisible(visibility);
		} else {
			LOG.error("CallFragment.setMenuVisibility: prevItem is null.");
		}
		MenuItem nextItem = menu.findItem(R.id.action_next);
		if (nextItem != null) {
			nextItem.setVisible(visibility);
		} else {
			LOG.error("CallFragment.setMenuVisibility: nextItem is null.");
		}
	}

	@Nonnull
	private String getTimeString(@Nonnull AsnCtiCallInformation call) {
		// Elapsed connection time is now minus the connect time, wrapped in a Date: a call
		// connected 75 seconds ago gives a Date of 75000 ms, which prettyTime formats.
		Date connectedDate = AsnDateUtil.getDate(call.getUtcCallConnected(), true);
		Date currentDate = new Date();
		Date interval = new Date(currentDate.getTime() - connectedDate.getTime());
		return DateUtils.prettyTime(interval);
	}

	/**
	 * Sets the featureList of current features of the call. Features are created by taking the current call state into account.
	 */
	private void setFeatures() {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		// Features depend on the selected line's calls and their states, so they are rebuilt from
		// the controller on each selection change.
		if (callController == null) return;
		if (featureAdapter != null && selectedLine != null) {
			featureAdapter.setDataObject(callController.getFeatureListForCalls(selectedLine));
			featureAdapter.notifyDataSetChanged();
		} else {
			LOG.error("CallFragment.setFeatures: featureAdapter is null.");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		// Built per view creation from the adapters made in onCreate: contacts section first,
		// actions second, each added only if its adapter exists.
		adapter = new SectionedListAdapter();
		if (contactAdapter != null) {
			adapter.addSection(CONTACTS, false, contactAdapter);
		} else {
			LOG.error("CallFragment.onCreateView: contactAdapter is null.");
		}
		if (featureAdapter != null) {
			adapter.addSection(ACTIONS, false, featureAdapter);
		} else {
			LOG.error("CallFragment.onCreateView: featureAdapter is null.");
		}

		if (getFragmentActivity() != null) {
			listComponent = UIHelper.createReusableItemList(adapter, getFragmentActivity());
			// Item animation is switched off and dividers with PADDING_S are added between rows.
			listComponent.setItemAnimator(null);
			listComponent.addItemDecoration(adapter.getDividerDecoration(getFragmentActivity(), Constants.PADDING_S));
		} else {
			LOG.error(CallFragment.class.getCanonicalName() + ".onCreateView: getFragmentActivity() is null.");
		}
		// Returns null when no activity is attached, since the list is then never created.
		return listComponent;
	}

	/**
	 * Contact information of connected contacts could have changed. Update view.
	 */
	private void contactInfoChanged() {
		// Rebuilds the contact rows from the selected line's calls. Cached contacts are added and
		// subscribed once. Active calls without a cached contact start a search whose completion
		// calls this method again.
		UniversalAssert.check(UIThread.isRunningInUIThread());
		if (selectedLine == null || selectedLine.getCallInfos() == null) return;

		if (contactAdapter != null) {
			contactAdapter.getContacts().clear();
		} else {
			LOG.error("CallFragment.contactInfoChanged: contactAdapter is null.");
		}

		for (AsnCtiCallInformation call : selectedLine.getCallInfos()) {

			final ContactWrapper contact = connectionContactMap.get(call.getU8sConnectionID() + call.getU8sRemoteNumberSC());
			if (contact != null) {
				contactAdapter.getContacts().add(contact);
				if (!subscriptionMap.containsKey(contact)) {
					// On a contact update, the first contact of the notification replaces its
					// equal entry in the adapter list, so the row shows the fresh data; the list
					// is only reset and refreshed when a match exists.
					subscriptionMap.put(contact, ProcallApp.getInstance().getContactManager().addContactSubscriber(contact, new EventListener<ContactWrapper>(ContactWrapper.class) {
						@Override
						public void onEvent(final Action action, final List<ContactWrapper> collection) {
							if (collection.size() > 0) {
								final ContactWrapper notifyContact = collection.get(0);
								if (notifyContact != null) {
									UIThread.run(() -> {
										final List<ContactWrapper> original = new ArrayList<>(contactAdapter.getContacts());
										final List<ContactWrapper> newList = new ArrayList<>();

										boolean contactFound = false;
										for (ContactWrapper c : original) {
											if (c.equals(notifyContact)) {
												newList.add(notifyContact);
												contactFound = true;
											} else {
												newList.add(c);
											}
										}
										if (contactFound) {
											LOG.debug("CallFragment.contactInfoChanged " + notifyContact.getContactId());
											contactAdapter.setModel(newList);
											refresh();
										}
									});
								}
							}
						}
					}));
				}
			} else {
				// Only active calls start a search; inactive calls without a contact get no row.
				if (CTIManager.isActiveCall(call)) {
					createNewSearchController(call);
				}
			}
		}
		refresh();
	}

	private void refresh() {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		} else {
			LOG.error("CallFragment.onDestroy: timer is null. Did not cancel timer.");
		}

		// Nulling the controller makes later call callbacks, which check for it, return without
		// work.
		if (callController != null) {
			callController.destroy();
			callController = null;
		}

		// Releases every contact subscription taken in contactInfoChanged.
		for (UUID subscriberId : subscriptionMap.values()) {
			ProcallApp.getInstance().getContactManager().removeSubscriber(subscriberId);
		}

		for (SearchController searchController : searchControllerList) {
			searchController.destroy();
		}
		// Clearing the list makes any pending searchFinished post return early.
		searchControllerList.clear();

		super.onDestroy();
	}

	private void setUnknownIfNotFound(@Nonnull AsnCtiCallInformation call) {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		// If no contact is known for this call, add an "UNKNOWN" contact named after the phone number.
		if (connectionContactMap.get(call.getU8sConnectionID() + call.getU8sRemoteNumberSC()) == null) {
			// Placeholder built from a unique fake database contact. Its display name is the
			// remote number, or the localized unknown text when the number is empty. The remote
			// number becomes its entry ID and the connection ID its database entry ID.
			AsnNetDatabaseContact asnUnknownContact = ContactWrapper.newUniqueFakeDatabaseContact();
			asnUnknownContact.setU8sDisplayName(!call.getU8sRemoteNumberSC().isEmpty() ? call.getU8sRemoteNumberSC() : Localization.localize(R.string.IDS_CALL_UNKNOWN));
			asnUnknownContact.setU8sEntryID(call.getU8sRemoteNumberSC());
			asnUnknownContact.setU8sEntryIDDB(call.getU8sConnectionID());

			ContactWrapper unknownContact = new ContactWrapper(asnUnknownContact);
			// Cached under the call's key so later binds and timer ticks treat it like a found
			// contact; it is also appended to the adapter's rows.
			connectionContactMap.put(call.getU8sConnectionID() + call.getU8sRemoteNumberSC(), unknownContact);
			LOG.debug("CallFragment.setUnknownIfNotFound: Adding UNKNOWN contact for call: " + call.getU8sConnectionID());

			if (contactAdapter != null) {
				contactAdapter.getContacts().add(unknownContact);
			} else { LOG.error("CallFragment.setUnknownIfNotFound: contactAdapter is null."); }
		}
	}

	private void setSelectedLine(@Nonnull LineWrapper line) {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		// Assigned before setFeatures and contactInfoChanged, because both read selectedLine.
		selectedLine = line;
		setTitle(Localization.localize(StringUtils.formatPhoneNumber(line.getPhoneNumber())));

		setFeatures();
		contactInfoChanged();
	}

	/**
	 * Creates a new SearchController instance for the given call.
	 * Use the search controller to find a matching contact for this call.
	 *
	 * @param callInfo The cti callInformation.
	 */
	private void createNewSearchController(@Nonnull final AsnCtiCallInformation callInfo) {
		UniversalAssert.check(UIThread.isRunningInUIThread());

		// Without a remote number there is nothing to search, so a placeholder is stored right
		// away.
		if (callInfo.getU8sRemoteNumberSC().isEmpty()) {
			setUnknownIfNotFound(callInfo);
			return;
		}

		// A search already running for the same number is reused rather than started again.
		for (SearchController searchInList : searchControllerList) {
			if (searchInList.getFilterString().equals(callInfo.getU8sRemoteNumberSC())) {
				return;
			}
		}

		ObservableList<ContactGroup> observableList = new ObservableList<>();
		observableList.addObserver(new ObservableList.ListObserverAdapter<ContactGroup>() {
			@Override
			public void objectAdded(final int index, final ContactGroup object) {
				// Only the first contact of a result group is used, and only if the key has no
				// contact yet, so the first match wins.
				if (!object.isEmpty() && object.get(0) != null) {
					final ContactWrapper contact = object.get(0);

					UIThread.run(new Runnable() {
						@Override
						public void run() {
							String connectionIdPhoneNumber = callInfo.getU8sConnectionID() + callInfo.getU8sRemoteNumberSC();
							if (!connectionContactMap.containsKey(connectionIdPhoneNumber)) {
								connectionContactMap.put(connectionIdPhoneNumber, contact);
								LOG.debug("CallFragment.createNewSearchController.objectAdded: Adding contact: " + contact.getDisplayName() + " for call: " + callInfo.getU8sConnectionID());
							}
						}
					});
				}
			}

			@Override
			public void objectChanged(final int index, final ContactGroup object) {
				if (!object.isEmpty() && object.get(0) != null) {
					final ContactWrapper contact = object.get(0);

					UIThread.run(new Runnable() {
						@Override
						public void run() {
							String connectionIdPhoneNumber = callInfo.getU8sConnectionID() + callInfo.getU8sRemoteNumberSC();
							if (!connectionContactMap.containsKey(connectionIdPhoneNumber)) {
								connectionContactMap.put(connectionIdPhoneNumber, contact);
								LOG.debug("CallFragment.createNewSearchController.objectChanged: Adding contact: " + contact.getDisplayName() + " for call: " + callInfo.getU8sConnectionID());
							}
						}
					});
				}
			}
		});
		// The controller searches contacts for the remote number, reporting groups into
		// observableList, and finishing triggers searchFinished.
		searchControllerList.add(new SearchController(callInfo.getU8sRemoteNumberSC(), 1, ProcallApp.getInstance().getContactManager(), ProcallApp.getInstance().getChatManager(), observableList, SearchController.SearchFilter.CONTACTS_SEARCH) {
			@Override
			protected void searchFinished() {
				super.searchFinished();

				UIThread.run(new Runnable() {
					@Override
					public void run() {
						// An empty list means onDestroy already ran, so the finished search is
						// ignored.
						if (searchControllerList.size() == 0) {
							return;
						}

						// A placeholder is stored if no match arrived, the rows are rebuilt, then
						// this number's controller is removed and destroyed. The loop breaks right
						// after removal so iteration does not continue over the changed list.
						setUnknownIfNotFound(callInfo);
						contactInfoChanged();

						for (SearchController checkSearchController : searchControllerList) {
							if (checkSearchController.getFilterString().equals(callInfo.getU8sRemoteNumberSC())) {
								searchControllerList.remove(checkSearchController);
								checkSearchController.destroy();
								break;
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Listener for handling Click events from buttons.
	 */
	public static class OnDialDigitsNumpadButtonClickListener implements OnNumpadButtonClickListener {

		/**
		 * The call on which the typed digits are dialled.
		 */
		@Nonnull
		private AsnCtiCallInformation call;

		public OnDialDigitsNumpadButtonClickListener(@Nonnull AsnCtiCallInformation call) {
			this.call = call;
		}

		/**
		 * Is executed when one of the buttons in the numpad has been clicked.
		 *
		 * @param callDialDigits The the action that should be executed.
		 * @param phoneNumber    The number that has been selected.
		 * @param fragment       The fragment this method was called from.
		 */
		@Override
		public void onButtonClicked(int callDialDigits, @Nonnull final String phoneNumber, @Nonnull final AbstractFragment fragment) {
			// Sends the typed number as digits on the bound call; the result or error goes to the
			// fragment's generalServerError.
			ProcallApp.getInstance().getCtiManager().dialDigits(call, phoneNumber, new RequestListener<AsnCtiDialDigitsOperation>() {
				@Override
				public void requestFinished(final AsnCtiDialDigitsOperation operation, final Exception exception) {
					fragment.generalServerError(operation, exception);
				}
			});
		}
	}

	/**
	 * Listener for handling Click events from buttons.
	 */
	public static class NumpadButtonRedirectClickListener implements OnNumpadButtonClickListener {

		private final AsnCtiCallInformation call;

		public NumpadButtonRedirectClickListener(@Nonnull AsnCtiCallInformation call) {
			this.call = call;
		}

		/**
		 * Is executed when one of the buttons in the numpad has been clicked.
		 *
		 * @param which       The the action that should be executed.
		 * @param phoneNumber The number that has been selected.
		 * @param fragment    The fragment this method was called from.
		 */
		@Override
		public void onButtonClicked(int which, @Nullable final String phoneNumber, @Nonnull final AbstractFragment fragment) {
			// Only button value 0 redirects. On success, with generalServerError returning false,
			// the numpad fragment navigates back on the UI thread.
			if (which == 0) {
				ProcallApp.getInstance().getCtiManager().redirectCall(call, phoneNumber, new RequestListener<AsnCtiRedirectCallOperation>() {
					@Override
					public void requestFinished(final AsnCtiRedirectCallOperation operation, final Exception exception) {
						UIThread.run(new Runnable() {
							@Override
							public void run() {
								if (!fragment.generalServerError(operation, exception)) {
									fragment.back();
								}
							}
						});
					}
				});
			}
		}
	}
}
