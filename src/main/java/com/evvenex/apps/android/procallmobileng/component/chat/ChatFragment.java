/*
 * Shows one chat conversation in a chatkit message list and lets the user send text, replies,
 * attachments and typing notices, search the history, and act on single messages through a bottom
 * sheet. onCreateView reads the chat wrapper from the fragment arguments, builds the list and
 * input, subscribes to the chat manager and adds a connector listener; onDestroyView removes both.
 * Each subscription update stores the new wrapper and runs fillVisibleEvents, which rebuilds the
 * whole adapter content from the wrapper's events and sends read notices. Scroll and layout
 * callbacks keep a floating date overlay, the scroll-to-bottom button and any pending search
 * target in step with the list. Fragment arguments double as state: they hold the chat search
 * string and the sequence id of the search result to scroll to.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.OnRefreshListener;
import com.evvenex.apps.android.procallmobileng.component.chat.chatkitHelper.ChatKitMessageInputFieldHelper;
import com.evvenex.apps.android.procallmobileng.component.chat.fileTransfer.FilePreparatorAndSender;
import com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing.ForwardEvent;
import com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing.ListToForwardChatMessage;
import com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing.ShareToProcallState;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactDetailActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactSearchActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.GroupParticipantListActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.GroupParticipantListFragment;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatFindEventsOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.ListUtils;
import com.evvenex.asnconnector.util.MimeTypeUtils;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.controller.SearchController;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves as the listener for the chatkit list and input, the options menu, the search
 * view, clicks and refresh, so all of these callbacks read and write the same fields below.
 */
public class ChatFragment extends AbstractFragment implements OnRefreshListener,
        MessagesListAdapter.OnLoadMoreListener,
        MessageInput.InputListener, View.OnClickListener, MessageInput.TypingListener,
        MessageInput.AttachmentsListener, DateFormatter.Formatter, MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener {

    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(ChatFragment.class);
    /**
     * Request codes for the picker activities; the attachment bottom sheet also passes them to its
     * callback to say which source was tapped, so each value must stay distinct from the others.
     */
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_DOCUMENT = 3;
    @Nullable
    private MessagesList messagesList;
    /**
     * Last list handed to the adapter, sorted newest first by createdAt. fillVisibleEvents
     * compares its size and oldest id with the next list to decide whether to scroll, and
     * scrollToChatSearchMessageEvent walks it to find the search target.
     */
    @Nonnull
    private List<ChatItemMessage.Message> messagesArrayList = new ArrayList<>();
    @Nullable
    private MessagesListAdapter<ChatItemMessage.Message> messagesAdapter;
    @Nullable
    private ChatWrapper currentChatWrapper;
    @Nullable
    private MessageInput messageInput;
    /**
     * Sequence id of the message being replied to, passed to sendMessage on submit; -1 means no
     * reply is pending. The reply action sets it and hideReplyContentLayout clears it.
     */
    private int messageIdToReply = -1;
    /**
     * Handle returned by addChatSubscriber, kept so onDestroyView can unsubscribe; null while no
     * subscription is active.
     */
    @Nullable
    private UUID currentChatWrapperSubscriptionId;
    @Nullable
    private WebServiceConnectorListenerAdapter connectorListener;
    /**
     * Search step buttons, looked up in onCreateOptionsMenu and toggled by the expand and collapse
     * callbacks of the search action view.
     */
    private MenuItem upActionMenuItem;
    private MenuItem downActionMenuItem;
    /**
     * True while the search field is expanded, so setInputFieldVisibility does not show the input
     * field again when a chat update arrives during a search.
     */
    private boolean hideInputFieldForMessageSearch;
    /**
     * Sequence ids for which a read notice was already sent. It is synchronized because
     * fillVisibleEvents runs from subscription callbacks on AsyncTask threads and from the
     * connector listener; Set.add returning false stops a second setRead for the same event.
     */
    private Set<Integer> transactionSendRead = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Index into conversationIds of the search hit shown now; -1 before the first hit of a query
     * has been shown.
     */
    private int currentMessageSearchPosition = -1;
    /**
     * Current search query text, updated on every change; showNextMessage does nothing while it is
     * empty.
     */
    @Nonnull
    private String currentInput = "";
    /**
     * Sequence ids of the search hits for lastServerRequestInput, with later pages appended in the
     * order the server returns them.
     */
    private ArrayList<Integer> conversationIds = new ArrayList<Integer>();
    /**
     * Query text of the last server search that returned a result, used to tell whether a reply
     * starts a new hit list or extends the current one.
     */
    private String lastServerRequestInput = "";
    /**
     * Result offset sent with searchMessages; it grows by 10 each time the user steps past the
     * last cached hit and goes back to 0 on a new query.
     */
    private int currentOffset = 0;
    /**
     * True when the next search step must fetch from the server, for a new query or the next page;
     * false lets showNextMessage move within conversationIds without a request.
     */
    private boolean offsetChange = true;
    /**
     * Set when older messages are requested and cleared only by a non-zero result, so the login
     * listener can repeat the request after a reconnect.
     */
    private boolean loadMoreRequested = false;
    FilePreparatorAndSender filePreparatorAndSender = new FilePreparatorAndSender();
    /**
     * Reply preview above the input field; setUiForAReplyMessage with a message shows it, with
     * null hides it.
     */
    @Nullable
    private ChatItemBaseMessageViewHolder.MessageWasRepliedContentLayout messageReplyContentLayout;
    /**
     * Date header whose row is hidden because the floating overlay shows the same date; it is
     * restored when another item reaches that place or the overlay hides.
     */
    private ChatItemDateMessageViewHolder invisibleDateHeader = null;

    @Nullable
    public ChatWrapper getCurrentChatWrapper() {
        return currentChatWrapper;
    }

    /**
     * Tears down what onCreateView set up: clears the static search string, removes the connector
     * listener and the chat subscription so their callbacks stop working on a destroyed view, and
     * nulls both handles so a second call skips them.
     */
    @Override
    public void onDestroyView() {
        ChatItemMessage.TextMessage.chat_search_string = "";
        if (connectorListener != null) {
            ProcallApp.getInstance().getConnector().removeListener(connectorListener);
            connectorListener = null;
        }
        if (currentChatWrapperSubscriptionId != null) {
            ProcallApp.getInstance().getChatManager().removeSubscriber(currentChatWrapperSubscriptionId);
            currentChatWrapperSubscriptionId = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }
    }

    /**
     * Saves the conversation id in the state bundle and writes a light copy of the wrapper into
     * the arguments, which onCreateView reads under the same key on recreation. Nothing is written
     * when the wrapper or its conversation id is null.
     */
    @Override
    public void onSaveInstanceState(@Nonnull Bundle outState) {
        if (currentChatWrapper != null && currentChatWrapper.getConversationId() != null) {
            outState.putSerializable("conversation_wrapper_id", currentChatWrapper.getConversationId());
            if (getArguments() != null) {
                getArguments().putSerializable("conversation_wrapper", ChatWrapper.generateLightChatWrapper(currentChatWrapper));
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Acts only when no wrapper is set. onCreateView runs before this and already takes the
        // wrapper from the arguments, so this branch matters only when that did not happen; it
        // prefers a lookup by the saved id in the chat manager and falls back to the arguments
        // copy.
        if (savedInstanceState != null && currentChatWrapper == null) {
            String currentChatWrapperId = savedInstanceState.getString("conversation_wrapper_id");
            if (currentChatWrapperId != null) {
                currentChatWrapper = ProcallApp.getInstance().getChatManager().getChat(currentChatWrapperId);
            } else {
                if (getArguments() != null) {
                    Serializable argsChatWrapper = getArguments().getSerializable("conversation_wrapper");
                    if (argsChatWrapper != null && argsChatWrapper instanceof ChatWrapper) {
                        currentChatWrapper = ((ChatWrapper) argsChatWrapper);
                    }
                }
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from scratch each time the activity invalidates it; with no wrapper
        // it stays empty. Item visibility depends on the group flags and on the most recent event,
        // the same values invalidateOptionsMenuIfRequired compares.
        menu.clear();
        if (currentChatWrapper == null) {
            return;
        }
        inflater.inflate(R.menu.chat_action_menu, menu);
        menu.findItem(R.id.chat_action_legacy_contact_details).setIcon(Images.getTintedDrawable(R.drawable.user_info, 24, Constants.WHITE));
        try {
            // setOptionalIconsVisible is not public on the menu class, so it is reached by
            // reflection to show icons in the overflow. If that fails, the catch logs and the
            // tinting below is skipped as well, but the visibility setup after the catch still
            // runs.
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
            if (!FeatureUtils.isMaterialDesignEnabled()) {
                menu.findItem(R.id.chat_action_show_participants).setIcon(Images.getTintedDrawable(R.drawable.users, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_add_participant).setIcon(Images.getTintedDrawable(R.drawable.add_user, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_rename_group).setIcon(Images.getTintedDrawable(R.drawable.pencil, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_leave_group).setIcon(Images.getTintedDrawable(R.drawable.group_chat_leave, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_join_group).setIcon(Images.getTintedDrawable(R.drawable.group_chat_join, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_contact_details).setIcon(Images.getTintedDrawable(R.drawable.user, 24, Constants.TINT));
                menu.findItem(R.id.chat_action_delete_chat_history).setIcon(Images.getTintedDrawable(R.drawable.message_action_delete, 24, Constants.TINT));
            }
        } catch (Exception e) {
            LOG.error("Menu icons will not be visible!!!");
        }
        // The legacy and the new contact detail items exclude each other: the delete-message
        // feature flag picks which one a one-to-one chat shows, and a group chat shows neither.
        menu.findItem(R.id.chat_action_legacy_contact_details).setVisible(!FeatureUtils.isDeleteMessageEnabled() && !currentChatWrapper.isGroupChat());
        menu.findItem(R.id.chat_action_show_participants).setVisible(currentChatWrapper.isGroupChat());
        menu.findItem(R.id.chat_action_add_participant).setVisible(false);
        // Rename and leave need a created group the user belongs to; join needs a created group
        // the user is not in, so leave and join never show together.
        menu.findItem(R.id.chat_action_rename_group).setVisible(currentChatWrapper.isGroupChat() && currentChatWrapper.isGroupChatCreated() && currentChatWrapper.isUserInGroupChat());
        menu.findItem(R.id.chat_action_leave_group).setVisible(currentChatWrapper.isGroupChat() && currentChatWrapper.isGroupChatCreated() && currentChatWrapper.isUserInGroupChat());
        menu.findItem(R.id.chat_action_join_group).setVisible(currentChatWrapper.isGroupChat() && currentChatWrapper.isGroupChatCreated() && !currentChatWrapper.isUserInGroupChat());
        menu.findItem(R.id.chat_action_contact_details).setVisible(FeatureUtils.isDeleteMessageEnabled() && !currentChatWrapper.isGroupChat());
        // Deleting the history is offered only when a most recent sent or received event exists,
        // which deleteChatHistory then passes to setDeletedAll.
        menu.findItem(R.id.chat_action_delete_chat_history).setVisible(FeatureUtils.isDeleteMessageEnabled() && currentChatWrapper.getMostRecentSentReceivedEvent() != null);
        // Registering this fragment as expand listener lets the search step buttons and the input
        // field switch when the search view opens and closes.
        SearchView searchView = (SearchView)
                menu.findItem(R.id.chat_action_search_for_text).setVisible(FeatureUtils.isSearchInSingleChatEnabled()).setOnActionExpandListener(this).getActionView();
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SearchViewUtils searchViewUtils = new SearchViewUtils(searchView);
            searchViewUtils.setHintWithDefaultColor(R.string.IDS_SEARCH, activity);
            searchViewUtils.changeCursorColor();
            searchView.setOnQueryTextListener(this);
        }
        // Kept so the expand and collapse callbacks can show and hide them; every menu rebuild
        // replaces these references.
        upActionMenuItem = menu.findItem(R.id.chat_action_search_up);
        downActionMenuItem = menu.findItem(R.id.chat_action_search_down);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns false without handling anything while no wrapper or activity exists; otherwise
        // each menu id maps to one action, and search up and down step through the hit list.
        if (currentChatWrapper == null || getFragmentActivity() == null) {
            return false;
        }
        switch (menuItem.getItemId()) {
            case R.id.chat_action_add_participant:
                openAddParticipantsActivity();
                return true;
            case R.id.chat_action_contact_details:
                openContactDetails();
                return true;
            case R.id.chat_action_delete_chat_history:
                deleteChatHistory();
                return true;
            case R.id.chat_action_join_group:
                ProcallApp.getInstance().getChatManager().joinGroupChat(currentChatWrapper);
                return true;
            case R.id.chat_action_leave_group:
                ProcallApp.getInstance().getChatManager().leaveGroupChat(currentChatWrapper);
                return true;
            case R.id.chat_action_legacy_contact_details:
                openContactDetails();
                return true;
            case R.id.chat_action_rename_group:
                renameGroupChat();
                return true;
            case R.id.chat_action_search_down:
                showNextMessage(ChatSearchDirection.DOWN);
                return true;
            case R.id.chat_action_search_up:
                showNextMessage(ChatSearchDirection.UP);
                return true;
            case R.id.chat_action_show_participants:
                GroupParticipantListActivity.startActivity(currentChatWrapper, GroupParticipantListFragment.ActionBarType.ParticipantList, false);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Posts to the UI thread and invalidates the menu only when one of the three values read by
     * onCreateOptionsMenu's visibility rules changed: membership, creation state, or whether a
     * most recent event exists. Example: leaving a group flips isUserInGroupChat, so after the
     * rebuild rename and leave hide and join shows.
     */
    private void invalidateOptionsMenuIfRequired(@Nonnull ChatWrapper previousValue,
                                                 @Nonnull ChatWrapper chatWrapperNewValue) {
        UIThread.run(() -> {
            if (getAbstractActivity() == null) {
                return;
            }
            boolean invalidate = previousValue.isUserInGroupChat() != chatWrapperNewValue.isUserInGroupChat()
                    || previousValue.isGroupChatCreated() != chatWrapperNewValue.isGroupChatCreated()
                    || (previousValue.getMostRecentSentReceivedEvent() == null) != (chatWrapperNewValue.getMostRecentSentReceivedEvent() == null);
            if (invalidate) {
                getAbstractActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Opens contact details for the first party contact when it is non-null, otherwise for the
     * chat wrapper itself, which is passed as a ContactWrapper.
     */
    private void openContactDetails() {
        if (currentChatWrapper == null || getFragmentActivity() == null) {
            return;
        }
        ContactWrapper contactWrapper;
        contactWrapper = currentChatWrapper;
        List<ContactWrapper> contacts = currentChatWrapper.getPartyContacts().getContactList();
        if (contacts.size() > 0) {
            ContactWrapper contactWrapperFromFirst = contacts.get(0);
            if (contactWrapperFromFirst != null) {
                contactWrapper = contactWrapperFromFirst;
            }
        }
        Intent intent = new Intent(getFragmentActivity(), ContactDetailActivity.class);
        intent.putExtra("contact", contactWrapper);
        startActivity(intent);
    }

    /**
     * Shows a dialog prefilled with the current conversation name; OK calls renameGroupChat with
     * the typed text. The OK button starts disabled, and a text watcher added when the dialog
     * shows enables it only for a name that is not empty and differs from the old one.
     */
    private void renameGroupChat() {
        if (getFragmentActivity() == null) {
            return;
        }
        if (currentChatWrapper == null) {
            return;
        }
        String conversationName = "";
        if (currentChatWrapper.getConversation() != null) {
            conversationName = currentChatWrapper.getConversation().getU8sConversationName();
        }
        final String finalConversationName = conversationName;
        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
        LayoutInflater inflater = getFragmentActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rename_group, null, false);
        final EditText etTitle = dialogView.findViewById(R.id.edit_group_chat_title);
        etTitle.setText(conversationName);
        builder.setTitle(R.string.IDS_RENAME_GROUP)
                .setView(dialogView)
                .setNegativeButton(R.string.IDS_CANCEL, null)
                .setPositiveButton(R.string.IDS_OK, ((dialog12, id) -> ProcallApp.getInstance().getChatManager().
                        renameGroupChat(currentChatWrapper, etTitle.getText().toString())));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            etTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // All whitespace is stripped before the checks, so a name made only of spaces
                    // counts as empty and keeps OK disabled.
                    String new_name = s.toString().replaceAll("\\s+", "");
                    if (!new_name.isEmpty() && !finalConversationName.equals(new_name)) {
                        ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });
        });
        // Focus is requested before show so the title field is active as soon as the dialog opens.
        etTitle.requestFocus();
        dialog.show();
    }

    /**
     * Starts the contact search in add-participant mode and hands it a light copy of the wrapper.
     */
    private void openAddParticipantsActivity() {
        if (getFragmentActivity() == null || currentChatWrapper == null) {
            return;
        }
        Intent intent = new Intent(getFragmentActivity(), ContactSearchActivity.class);
        intent.putExtra("SEARCH_FILTER", SearchController.SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH);
        intent.putExtra("CHAT_WRAPPER", ChatWrapper.generateLightChatWrapper(currentChatWrapper));
        startActivity(intent);
    }

    /**
     * Asks for confirmation, then marks the whole history deleted through setDeletedAll with the
     * most recent sent or received event, read at the moment of confirming; if none exists by
     * then, nothing is sent.
     */
    private void deleteChatHistory() {
        if (getFragmentActivity() == null || currentChatWrapper == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AsnChatEvent recentSentReceivedEvent = currentChatWrapper.getMostRecentSentReceivedEvent();
                        if (recentSentReceivedEvent != null) {
                            ProcallApp.getInstance().getChatManager().setDeletedAll(recentSentReceivedEvent);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        builder.setMessage(Localization.localize("IDS_DELETE_CHAT_HISTORY_CONFIRMATION")).setPositiveButton(Localization.localize("IDS_DELETE"), dialogClickListener)
                .setNegativeButton(Localization.localize("IDS_CANCEL"), dialogClickListener).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the chat screen. It returns null, showing nothing, when the arguments or a
        // ChatWrapper in them are missing; shared content is handled before that check. The search
        // string and any earlier page needed for a search target are set up first, then list,
        // overlay, toolbar, button, subscription and connector listener are wired in that order.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        LOG.debug("ChatFragment onCreateView", "onCreateView");
        handleShareToProcall(args);
        Serializable argsChatWrapper = args.getSerializable("conversation_wrapper");
        if (argsChatWrapper == null || !(argsChatWrapper instanceof ChatWrapper)) {
            return null;
        }
        currentChatWrapper = ((ChatWrapper) argsChatWrapper);
        // Set before the list is built; onQueryTextChange writes the same static field later and
        // then refreshes the adapter.
        ChatItemMessage.TextMessage.chat_search_string = getChatSearchString();
        loadEarlierMessageForChatSearch();
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.chat_activity, null);
        initializeMessageListView(rootView);
        initializeDateOverlay(rootView);
        //message input field is initialized by initializeMessageListView
        setInputFieldVisibility();
        if (getAbstractActivity() != null && getAbstractActivity().scrollingToolbarEnabled()) {
            //put the message input field outside the scroller, just like in the default configuration
            View inputFieldContainer = rootView.findViewById(R.id.inputContainer);
            ((ViewGroup) inputFieldContainer.getParent()).removeView(inputFieldContainer);
            //add it next to the toolbar
            View toolbarContainer = container.getRootView().findViewById(R.id.coordinatorLayout);
            ((ViewGroup) toolbarContainer.getParent()).addView(inputFieldContainer);
            toolbarContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            //place the toolbar container above the input field
            ((RelativeLayout.LayoutParams) toolbarContainer.getLayoutParams()).addRule(RelativeLayout.ABOVE, com.evvenex.apps.android.procallmobileng.R.id.inputContainer);
            //redraw!!
            container.getRootView().requestLayout();
        }
        //prepare toolbar for clicking
        if (getAbstractActivity() != null) {
            // The toolbar title area gets at least the action bar height so the whole bar is a tap
            // target; if the theme has no actionBarSize value the minimum stays 0.
            TypedValue typedValue = new TypedValue();
            int actionBarHeight = 0;
            if (getAbstractActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
            View toolbarTitleSubtitle = getAbstractActivity().findViewById(R.id.toolbarTitleSubtitle);
            if (toolbarTitleSubtitle != null) {
                toolbarTitleSubtitle.setMinimumHeight(actionBarHeight);
                toolbarTitleSubtitle.setClickable(true);
                toolbarTitleSubtitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentChatWrapper != null) {
                            if (currentChatWrapper.isGroupChat()) {
                                GroupParticipantListActivity.startActivity(currentChatWrapper, GroupParticipantListFragment.ActionBarType.ParticipantList, false);
                            } else {
                                openContactDetails();
                            }
                        }
                    }
                });
            }
        }
        //create scroll to bottom button
        if (getAbstractActivity() != null) {
            // The button jumps to position 20 first when the list is far from the newest message,
            // so the smooth scroll to position 0 animates across at most 20 items. Example: with
            // the first visible position at 300 the list jumps to 20 and then glides to 0; at 15
            // it glides directly.
            getAbstractActivity().setFab(this, R.drawable.scroll_to_bottom, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messagesList == null) {
                        return;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
                    if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 20) {
                        messagesList.scrollToPosition(20);
                    }
                    messagesList.smoothScrollToPosition(0);
                }
            });
            FloatingActionButton fab = getAbstractActivity().getFab();
            if (fab != null && messagesList != null) {
                //make the fab part of the message list layout, not the root
                ((ViewGroup) fab.getParent()).removeView(fab);
                ((ViewGroup) messagesList.getParent()).addView(fab);
                //and position it properly
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.inputContainerSeperator);
                fab.setLayoutParams(layoutParams);
            }
        }
        // A wrapper without an id is subscribed through a new ChatWrapper built from it with a
        // random UUID string. The returned subscription id is kept for removal in onDestroyView.
        ChatWrapper currentChatWrapperSubscriptor = currentChatWrapper.getId() != null ? currentChatWrapper : new ChatWrapper(currentChatWrapper, UUID.randomUUID().toString());
        currentChatWrapperSubscriptionId = ProcallApp.getInstance().getChatManager().addChatSubscriber(currentChatWrapperSubscriptor, new EventListener<ChatWrapper>(ChatWrapper.class) {
            @Override
            public void onEvent(Action action, @Nonnull List<ChatWrapper> list) {
                // Updates are handled on a background thread, and each is expected to carry
                // exactly one wrapper; any other count is logged and dropped. The menu check runs
                // before currentChatWrapper is replaced, so it compares the old value with the new
                // one.
                AsyncTask.execute(() -> {
                    if (list.size() != 1) {
                        LOG.error("ChatFragment: Received multiple objects for one chat subscription!!!");
                        return;
                    }
                    ChatWrapper chatWrapper = list.get(0);
                    invalidateOptionsMenuIfRequired(currentChatWrapper, chatWrapper);
                    currentChatWrapper = chatWrapper;
                    //GUI operations in the following methods are posted to the UI thread
                    fillVisibleEvents();
                    setTitle();
                    setSubTitle();
                    setInputFieldVisibility();
                });
            }
        });
        // After each successful login the list is refilled, and a load of older messages that
        // never got a non-zero result is started again on the UI thread.
        connectorListener = new WebServiceConnectorListenerAdapter() {
            @Override
            public void logInSucceeded(AsnContact contact, AsnNegotiateServerConnectionResult result, @Nullable AsnConfigSTUNandTURNList turnSTUNConfig, boolean isLoggedFromBackgroundService) {
                UIThread.run(() -> {
                    if (loadMoreRequested) {
                        onLoadMore(0, 0);
                    }
                });
                fillVisibleEvents();
            }
        };
        ProcallApp.getInstance().getConnector().addListener(connectorListener);
        return rootView;
    }

    /**
     * Turns content shared into the app into a forward event and opens the chat list to pick a
     * target. Text shares open at once and only for non-empty text; file shares first go through
     * the file permission check, and a missing single file uri is parsed from an empty string.
     */
    private void handleShareToProcall(@Nonnull Bundle bundle) {
        LOG.debug("ChatFragment handleShareToProcall", "Start");

        Serializable shareToProcall = bundle.getSerializable("share_to_procall");
        if (shareToProcall == null || !(shareToProcall instanceof ShareToProcallState)) {
            return;
        }
        ShareToProcallState shareToProcallState = (ShareToProcallState) shareToProcall;
        LOG.debug("ChatFragment handleShareToProcall", "shareToProcallState " + shareToProcallState);
        if (shareToProcallState == ShareToProcallState.SHARE_TEXT) {
            String textToProcall = "";
            if ((String)bundle.getSerializable("share_text_to_procall") != null) {
                textToProcall = (String)bundle.getSerializable("share_text_to_procall");
            }
            if (!StringUtils.isNullOrEmpty(textToProcall)) {
                openListToForwardMessage(new ForwardEvent.TextShareEvent(textToProcall));
            }
            return;
        }
        ProcallApp.getInstance().getFileTransferManager().checkFilePermissionAndExecute(() -> {
            if (shareToProcallState == ShareToProcallState.SHARE_SINGLE_FILE) {
                String fileUriToProcall = "";
                if ((String) bundle.getSerializable("share_file_uri_to_procall") != null) {
                    fileUriToProcall = (String) bundle.getSerializable("share_file_uri_to_procall");
                }
                openListToForwardMessage(new ForwardEvent.FileShareEvent(Uri.parse(fileUriToProcall)));
            } else if (shareToProcallState == ShareToProcallState.SHARE_MULTIPLE_FILE) {
                // For several files the uri list comes from the bundle as Parcelables; a null list
                // opens nothing.
                ArrayList<Parcelable> fileUriListToProcall = new ArrayList<>();
                if (bundle.getParcelableArrayList("share_file_uri_to_procall") != null) {
                    fileUriListToProcall = bundle.getParcelableArrayList("share_file_uri_to_procall");
                }
                if (fileUriListToProcall != null) {
                    openListToForwardMessage(new ForwardEvent.MultipleFileShareEvent(fileUriListToProcall));
                }
            }
        });
    }

    private void initializeMessageListView(@Nonnull View view) {
        // Sets up the chatkit adapter with this fragment's view holders and listeners, then the
        // input field. A missing list view or wrapper leaves adapter and input unset, and later
        // methods that test these for null then skip their work.
        messagesList = view.findViewById(R.id.messagesList);
        if (messagesList == null) {
            return;
        }
        if (currentChatWrapper == null) {
            return;
        }
        MessageHolders holders = new MessageHolders()
                .setDateHeaderConfig(ChatItemDateMessageViewHolder.class, R.layout.chat_listitem_date_header)
                .setIncomingTextConfig(ChatItemIncomingMessageViewHolder.class, R.layout.chat_listitem_incoming_message)
                .setOutcomingTextConfig(ChatItemOutcomingMessageViewHolder.class, R.layout.chat_listitem_outcoming_message);
        // The first constructor argument is chatkit's sender id: messages whose author id matches
        // getMySip use the outgoing layout, all others the incoming one.
        messagesAdapter = new MessagesListAdapter<>(currentChatWrapper.getMySip(), holders, ChatItemMessage.getImageLoader());
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesAdapter.setOnMessageViewClickListener((view1, message) -> openViewerForFileTransferWrapper(message));
        messagesAdapter.setOnMessageViewLongClickListener((view1, message) -> findBubbleViewAndChatEventPopup(view1, message));
        messagesList.setAdapter(messagesAdapter);
        LinearLayoutManager messagesListLayoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        if (messagesListLayoutManager != null) {
            // Messages start stacked at the bottom; checkStackFromEndAndScrolling turns this off
            // once the list no longer fits on screen.
            messagesListLayoutManager.setStackFromEnd(true);
        }
        // Each relayout re-evaluates stacking, re-places the date overlay and retries a pending
        // search scroll, which matters right after the adapter content is replaced.
        messagesList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                checkStackFromEndAndScrolling();
                refreshDateOverlay();
                scrollToChatSearchMessageEvent();
            }
        });
        messageInput = view.findViewById(R.id.messageInputField);
        if (getAbstractActivity() != null && messageInput != null) {
            // Federation contacts get a disabled input field.
            boolean inputFieldEnabled = !currentChatWrapper.isFederationContact();
            new ChatKitMessageInputFieldHelper(messageInput).initializeSendAndAttachButtonAndDoChangesForMaterialDesign(inputFieldEnabled);
            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor, for
            // example in landscape.
            messageInput.getInputEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            messageInput.setInputListener(this);
            messageInput.setTypingListener(this);
            messageInput.setAttachmentsListener(this);
        }
        // The reply preview is part of the fragment layout; its delete button is handled by this
        // fragment's onClick.
        messageReplyContentLayout = new ChatItemBaseMessageViewHolder.MessageWasRepliedContentLayout(view, null);
        view.findViewById(R.id.replyMessageDeleteBtn).setOnClickListener(this);
    }

    private void openViewerForFileTransferWrapper(@Nonnull ChatItemMessage.Message message) {
        // A tap opens a viewer only for a file transfer whose payload is an AsnChatEvent with a
        // known transfer wrapper that is COMPLETED and needs no download; any other tap does
        // nothing.
        if (message.getType() != ChatItemMessage.Message.Type.FILETRANSFER) {
            return;
        }
        if (message.getPayload() == null || !(message.getPayload() instanceof AsnChatEvent)) {
            return;
        }
        FileTransferWrapper fileTransferWrapper = ProcallApp.getInstance().getFileTransferManager().getFileTransferWrapper(((AsnChatEvent) message.getPayload()));
        if (fileTransferWrapper != null) {
            if (fileTransferWrapper.getTransferStatus() == FileTransferWrapper.TransferStatus.COMPLETED && !fileTransferWrapper.needsToBeDownloaded()) {
                DocumentUtils.openViewerForFileTransferWrapper(fileTransferWrapper, true);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setLinksClickable(@Nonnull View bubbleView, boolean setClickable) {
        // While disabled, the touch listener returns true and consumes every touch on the message
        // text, so a link in a selected bubble cannot open under the action sheet; when enabled it
        // returns false and normal handling, links included, applies. Bubbles without a
        // messageText view are left alone.
        TextView messageTextView = bubbleView.findViewById(R.id.messageText);
        if (messageTextView == null) {
            return;
        }
        messageTextView.setLinksClickable(setClickable);
        messageTextView.setOnTouchListener((view, motionEvent) -> {
            if (!setClickable) {
                return true;
            }
            return false;
        });
    }

    private void findBubbleViewAndChatEventPopup(@Nonnull View view, @Nonnull ChatItemMessage.Message message) {
        // Finds the bubble for a long-pressed item: first a descendant with the bubble id, else
        // the nearest ancestor that has it, stopping when the parent is not a View. Without a
        // bubble no popup is shown.
        View bubbleView = view.findViewById(R.id.bubble);
        if (bubbleView != null) { //file transfer message has the id of the bubble
            view = bubbleView;
        }
        while (view != null && view.getId() != R.id.bubble) {
            if (view.getParent() instanceof View) {
                view = (View)view.getParent();
            } else {
                view = null;
            }
        }
        if (view != null) {
            showChatEventPopup(view, message);
        }
    }

    private void showChatEventPopup(@Nonnull final View bubbleView, @Nonnull ChatItemMessage.Message message) {
        // Shows the message action sheet, and only when the delete-message feature is enabled. The
        // event is looked up by parsing the message id as an integer; a non-numeric id throws, the
        // catch prints the trace and no sheet appears. A missing event or activity returns without
        // a sheet.
        if (currentChatWrapper == null){
            return;
        }
        if (!FeatureUtils.isDeleteMessageEnabled()) {
            return;
        }
        try {
            AsnChatEvent chatEvent = currentChatWrapper.get(Integer.valueOf(message.getId()));
            if (getFragmentActivity() == null || chatEvent == null) {
                return;
            }
            LayoutInflater inflater = getFragmentActivity().getLayoutInflater();
            View bottomSheetLayout = inflater.inflate(R.layout.dialog_bottom_action_sheet_message_action_layout, null);
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getFragmentActivity());
            bottomSheetDialog.setContentView(bottomSheetLayout);
            //bottomSheetLayout height will be the WRAP_CONTENT
            //The bottom sheet can span the entire height of the window, though
            //find it and remove the background, so we see through it
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);
            }
            //initiate the bottom sheet
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) bottomSheetLayout.getParent());
            //set the min height when the bottom sheet is shown
            bottomSheetDialog.setOnShowListener(dialogInterface -> {
                // A peek height equal to the content height opens the sheet fully at once. While
                // it shows, the bubble is tinted as selected and its links are blocked; dismissal
                // undoes both.
                behavior.setPeekHeight(bottomSheetLayout.getHeight());
                setBubbleViewSelected(bubbleView, message, true);
                setLinksClickable(bubbleView, false);
            });
            bottomSheetDialog.setOnDismissListener(dialogInterface -> {
                setBubbleViewSelected(bubbleView, message, false);
                setLinksClickable(bubbleView, true);
            });
            // Each init method finds its own row in the sheet, sets its visibility from feature
            // flags and the event, and dismisses the sheet before acting.
            initMessageActionOpenWith(bottomSheetLayout, bottomSheetDialog, chatEvent);
            initMessageActionForward(bottomSheetLayout, bottomSheetDialog, chatEvent);
            initMessageActionCopy(bottomSheetLayout, bottomSheetDialog, message);
            initMessageActionDelete(bottomSheetLayout, bottomSheetDialog, chatEvent);
            initMessageActionReply(bottomSheetLayout, bottomSheetDialog, chatEvent);

            initMessageActionShare(bottomSheetLayout, bottomSheetDialog, chatEvent);
            bottomSheetDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initMessageActionOpenWith(@Nonnull View bottomSheetLayout, @Nonnull BottomSheetDialog bottomSheetDialog, @Nonnull AsnChatEvent chatEvent) {
        // Shown only for events with a transfer wrapper that needs no download. The wrapper is
        // looked up once while the sheet is built, and the click uses that same object.
        View messageActionOpenWith = bottomSheetLayout.findViewById(R.id.message_action_open_with);
        if (messageActionOpenWith != null) {
            FileTransferWrapper fileTransferWrapper = ProcallApp.getInstance().getFileTransferManager().getFileTransferWrapper(chatEvent);
            boolean supportedType = fileTransferWrapper != null && !fileTransferWrapper.needsToBeDownloaded();
            messageActionOpenWith.setVisibility(supportedType ? View.VISIBLE : View.GONE);
            messageActionOpenWith.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if (getFragmentActivity() == null || fileTransferWrapper == null) {
                        return;
                    }
                    DocumentUtils.openViewerForFileTransferWrapper(fileTransferWrapper, false);
                }
            });
        }
    }

    private void initMessageActionForward(@Nonnull View bottomSheetLayout,
                                          @Nonnull BottomSheetDialog bottomSheetDialog,
                                          @Nonnull AsnChatEvent chatEvent) {
        // Visible when forwarding is enabled; builds a ForwardEvent from whether the event is a
        // file transfer, the conversation id and the event's sequence id, then opens the forward
        // target list.
        View forwardItem = bottomSheetLayout.findViewById(R.id.message_action_forwarding);
        if (forwardItem != null) {
            forwardItem.setVisibility(FeatureUtils.isForwardMessageEnabled() ? View.VISIBLE : View.GONE); // feature specific
            forwardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if (getFragmentActivity() == null || currentChatWrapper == null) {
                        return;
                    }
                    boolean isFileShareEvent = ChatWrapper.isFileTransferMessage(chatEvent);
                    openListToForwardMessage(new ForwardEvent(
                                    isFileShareEvent,
                                    Objects.requireNonNull(currentChatWrapper.getConversationId()),
                                    chatEvent.getIConvSequenceID()
                            )
                    );
                }
            });
        }
    }

    private void initMessageActionCopy(@Nonnull View bottomSheetLayout, @Nonnull BottomSheetDialog bottomSheetDialog, @Nonnull ChatItemMessage.Message message) {
        // Shown only with material design and for text messages; copies the message text as plain
        // clip data labelled message, and logs instead when no clipboard service is available.
        View messageActionCopy = bottomSheetLayout.findViewById(R.id.message_action_copy);
        if (messageActionCopy != null) {
            boolean isTextMessage = message.getType() == ChatItemMessage.Message.Type.TEXT;
            messageActionCopy.setVisibility(FeatureUtils.isMaterialDesignEnabled() && isTextMessage ? View.VISIBLE : View.GONE); // feature specific
            messageActionCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if (getFragmentActivity() == null) {
                        return;
                    }
                    ClipboardManager clipboard = (ClipboardManager) getFragmentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("message", message.getText());
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    } else {
                        LOG.error("Cannot set primary clip with message as clipboard was null.");
                    }
                }
            });
        }
    }

    private void initMessageActionDelete(@Nonnull View bottomSheetLayout,
                                         @Nonnull BottomSheetDialog bottomSheetDialog, @Nonnull AsnChatEvent chatEvent) {
        // Asks for confirmation in a second dialog and marks only this event deleted through
        // setDeleted; the negative button or dismissing the dialog sends nothing.
        View messageActionDelete = bottomSheetLayout.findViewById(R.id.message_action_delete);
        if (messageActionDelete != null) {
            messageActionDelete.setVisibility(FeatureUtils.isDeleteMessageEnabled() ? View.VISIBLE : View.GONE); //feature specific
            messageActionDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if (getFragmentActivity() == null || currentChatWrapper == null) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ProcallApp.getInstance().getChatManager().setDeleted(chatEvent);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    builder.setMessage(Localization.localize("IDS_DELETE_CHAT_MESSAGE_CONFIRMATION"))
                            .setPositiveButton(Localization.localize("IDS_DELETE"), dialogClickListener)
                            .setNegativeButton(Localization.localize("IDS_CANCEL"), dialogClickListener).show();
                }
            });
        }
    }

    private void initMessageActionReply(@Nonnull View bottomSheetLayout,
                                        @Nonnull BottomSheetDialog bottomSheetDialog,
                                        @Nonnull AsnChatEvent chatEvent) {
        // Clears any pending reply id first, so an early return leaves no stale target. With
        // activity and wrapper present it focuses the input, asks the keyboard to show, fills the
        // preview with this event and stores its sequence id for onSubmit. Without a preview
        // layout the id stays -1 and the next message is sent without a reply reference.
        View messageReplyActionLayout = bottomSheetLayout.findViewById(R.id.message_reply_action);
        if (messageReplyActionLayout != null) {
            messageReplyActionLayout.setVisibility(FeatureUtils.isReplyMessageEnabled() ? View.VISIBLE : View.GONE); //feature specific
            messageReplyActionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageIdToReply = -1;
                    bottomSheetDialog.dismiss();
                    Activity activity = getFragmentActivity();
                    if (activity == null || currentChatWrapper == null) {
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (messageInput != null && imm != null) {
                        messageInput.getInputEditText().requestFocus();
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    if (messageReplyContentLayout != null){
                        messageReplyContentLayout.setUiForAReplyMessage(new ReplyMessage(chatEvent, currentChatWrapper));
                        messageIdToReply = chatEvent.getIConvSequenceID();
                    }
                }
            });
        }
    }

    private void initMessageActionShare(@Nonnull View bottomSheetLayout,
                                        @Nonnull BottomSheetDialog bottomSheetDialog,
                                        @Nonnull AsnChatEvent chatEvent) {
        // Offered with material design when there is a local file that needs no download or at
        // least one link in the message text. A file takes precedence over links; a single link is
        // shared directly; several links open a chooser and the tapped one is shared.
        View messageActionShare = bottomSheetLayout.findViewById(R.id.message_action_share);
        if (messageActionShare != null) {
            FileTransferWrapper fileTransferWrapper = ProcallApp.getInstance().getFileTransferManager().getFileTransferWrapper(chatEvent);
            List<String> links = StringUtils.extractLinks(ChatWrapper.getChatMessage(chatEvent));

            boolean hasContentToShare = (fileTransferWrapper != null && !fileTransferWrapper.needsToBeDownloaded()) || links.size() > 0;

            messageActionShare.setVisibility(FeatureUtils.isMaterialDesignEnabled() && hasContentToShare ? View.VISIBLE : View.GONE); //feature specific

            messageActionShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if (getFragmentActivity() == null) {
                        return;
                    }
                    if (fileTransferWrapper != null && !fileTransferWrapper.needsToBeDownloaded()) {
                        Communication.shareFile(getFragmentActivity(), DocumentUtils.getDocumentUriWithFileProvider(fileTransferWrapper.getLocalUri()), fileTransferWrapper.getMimeType());
                    } else if (links.size() > 0) {
                        if (links.size() == 1) {
                            Communication.shareLink(getFragmentActivity(), links.get(0));
                        } else {
                            //let the user choose which link to share
                            AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                            builder.setTitle(R.string.IDS_SHARE);
                            // The dialog items are built from the links list in order, so the
                            // index which selects the same link that was tapped.
                            builder.setItems(links.toArray(new CharSequence[links.size()]), (dialog, which) -> Communication.shareLink(getFragmentActivity(), links.get(which)))
                                    .show();
                        }
                    }
                }
            });
        }
    }

    private void setBubbleViewSelected(@Nonnull View bubbleView, @Nonnull ChatItemMessage.Message message, boolean isSelected) {
        // Tints the bubble background with the selected or normal color for the message direction;
        // the background is wrapped with DrawableCompat before setTint so tinting also works on
        // older drawable types.
        int bubbleColor;
        if (message.getDirection() == ChatItemMessage.Message.Direction.INCOMING) {
            bubbleColor = isSelected ? Constants.CHAT_INCOMING_BUBBLE_SELECTED : Constants.CHAT_INCOMING_BUBBLE;
        } else {
            bubbleColor = isSelected ? Constants.CHAT_OUTCOMING_BUBBLE_SELECTED : Constants.CHAT_OUTCOMING_BUBBLE;
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(bubbleView.getBackground());
        wrappedDrawable.setTint(bubbleColor);
        bubbleView.setBackground(wrappedDrawable);
    }

    private void initializeDateOverlay(@Nonnull View view) {
        // Resets the static overlay date, raises the overlay above the list and hooks scrolling:
        // each scroll re-places the overlay, updates the scroll-to-bottom button and retries a
        // pending search scroll.
        if (messagesList == null) {
            return;
        }
        ChatItemDateMessageViewHolder.dateOverlayString = "";
        view.findViewById(R.id.dateOverlayContainer).bringToFront();
        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@Nonnull RecyclerView recyclerView, int dx, int dy) {
                refreshDateOverlay();
                refreshScrollToBottomButton();
                scrollToChatSearchMessageEvent();
            }
        });
    }

    private void setTitle() {
        // Reads the display name on the calling thread and posts only the title change; an empty
        // name keeps the old title.
        if (currentChatWrapper == null) {
            return;
        }
        final String newTitle = currentChatWrapper.getDisplayName();
        if (StringUtils.isNullOrEmpty(newTitle)) {
            return;
        }
        UIThread.run(() -> {
            setTitle(newTitle);
        });
    }

    private void setSubTitle() {
        // Runs on the UI thread and changes nothing unless the connector is logged in. With typing
        // events the subtitle is the localized typing text; in a group it is prefixed with the
        // first typer's name, or with the count when several type, so three typers give "3 "
        // before the text. With no typing events the subtitle is emptied.
        UIThread.run(() -> {
            if (ProcallApp.getInstance().getConnector().getConnectionState() != WebServiceConnector.ConnectionState.LoggedIn) {
                return;
            }
            String newSubtitleRaw = "";
            if (currentChatWrapper != null && currentChatWrapper.hasTypingEvents()) {
                if (currentChatWrapper.isGroupChat()) {
                    List<ContactWrapper> typingContacts = currentChatWrapper.getTypingContacts();
                    if (!typingContacts.isEmpty()) {
                        newSubtitleRaw = typingContacts.get(0).getDisplayName() + " ";
                        if (typingContacts.size() > 1) {
                            newSubtitleRaw = typingContacts.size() + " ";
                        }
                    }
                }
                newSubtitleRaw += Localization.localize(R.string.IDS_TEXTCHAT_IS_TYPING);
            }
            setSubtitle(newSubtitleRaw);
        });
    }

    private void setInputFieldVisibility() {
        // Hides the input in a group chat the user is not part of and shows it otherwise, but
        // leaves it untouched while a message search has hidden it.
        UIThread.runImmediately(() -> {
            View view = getView();
            if (currentChatWrapper == null || view == null || messageInput == null) {
                return;
            }
            if (!hideInputFieldForMessageSearch) {
                messageInput.setVisibility(currentChatWrapper.isGroupChat() && !currentChatWrapper.isUserInGroupChat() ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void refreshDateOverlay() {
        // Positions the floating date label from the view holder at the last visible position,
        // which must implement DateOverlayString. When the list has no children or no height, or
        // that holder lacks the interface, the label is hidden. sizeChanged records whether text
        // or visibility changed so a layout pass is requested only then.
        View view = getView();
        if (view == null || messagesList == null) {
            return;
        }
        Boolean sizeChanged = false;
        final RelativeLayout dateOverlayContainer = view.findViewById(R.id.dateOverlayContainer);
        final TextView dateOverlayText = dateOverlayContainer.findViewById(R.id.dateOverlayText);
        // The default top is the overlay's layout top margin plus the list's top padding, for
        // example a margin of 8 and padding of 16 give 24.
        int defaultPositionY = ((RelativeLayout.LayoutParams) dateOverlayContainer.getLayoutParams()).topMargin + messagesList.getPaddingTop();
        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        if (layoutManager != null && layoutManager.getChildCount() > 0 && messagesList.getHeight() > 0) {
            int lastItemPosition = layoutManager.findLastVisibleItemPosition();
            View lastItem = layoutManager.findViewByPosition(lastItemPosition);
            if (lastItem != null) {
                RecyclerView.ViewHolder viewHolder = messagesList.findContainingViewHolder(lastItem);
                if (viewHolder instanceof ChatItemBaseMessageViewHolder.DateOverlayString) {
                    if (dateOverlayText.getVisibility() != View.VISIBLE) {
                        dateOverlayText.setVisibility(View.VISIBLE);
                        sizeChanged = true;
                    }
                    String dateOverlayString = ((ChatItemBaseMessageViewHolder.DateOverlayString) viewHolder).getFormattedDateString();
                    if (!dateOverlayString.equals(dateOverlayText.getText().toString())) {
                        dateOverlayText.setText(dateOverlayString);
                        sizeChanged = true;
                    }
                    // Only one date header is hidden at a time: when the holder at this position
                    // changes, the previously hidden header is shown again, and if the new holder
                    // is itself a date header it is hidden because the overlay now shows its date.
                    if (invisibleDateHeader != viewHolder) {
                        if (invisibleDateHeader != null) {
                            //restore previous item
                            setDateHeaderVisibility(invisibleDateHeader, true);
                            invisibleDateHeader = null;
                        }
                        if (viewHolder instanceof ChatItemDateMessageViewHolder) {
                            invisibleDateHeader = (ChatItemDateMessageViewHolder) viewHolder;
                            //hide current item
                            setDateHeaderVisibility(invisibleDateHeader, false);
                        }
                    }
                    //if the next item is a date overlay, push up the current overlay
                    View itemAboveLastItem = layoutManager.findViewByPosition(lastItemPosition - 1);
                    if (itemAboveLastItem != null) {
                        RecyclerView.ViewHolder itemAboveLastViewHolder = messagesList.findContainingViewHolder(itemAboveLastItem);
                        if (itemAboveLastViewHolder instanceof ChatItemDateMessageViewHolder) {
                            // When the neighbouring row is a date header, the overlay moves up so
                            // it does not cover that header: a last item bottom of 120 and header
                            // height of 40 give 80, which replaces the default only if it is
                            // smaller.
                            int pushedUpPositionY = lastItem.getBottom() - itemAboveLastItem.getHeight();
                            if (pushedUpPositionY < defaultPositionY) {
                                defaultPositionY = pushedUpPositionY;
                            }
                        }
                    }
                    //make sure it does not go past the bottom of the chat window
                    if (dateOverlayContainer.getMeasuredHeight() == 0) {
                        //if the height is 0, then we need to measure it once
                        dateOverlayContainer.measure(0,0);
                    }
                    // Keeps the overlay inside the list: with list height 500, overlay height 60
                    // and a computed top of 470, the top becomes 440.
                    if (defaultPositionY + dateOverlayContainer.getMeasuredHeight() > messagesList.getHeight()) {
                        defaultPositionY = messagesList.getHeight() - dateOverlayContainer.getMeasuredHeight();
                    }
                    dateOverlayContainer.setY(defaultPositionY);
                } else {
                    LOG.error("ERROR!!! All viewholders should implement DateOverlayString interface so as to display date on date overlay !!!");
                    sizeChanged = dateOverlayText.getVisibility() != View.GONE;
                    dateOverlayText.setVisibility(View.GONE);
                }
            } else {
                sizeChanged = dateOverlayText.getVisibility() != View.GONE;
                dateOverlayText.setVisibility(View.GONE);
            }
        } else {
            sizeChanged = dateOverlayText.getVisibility() != View.GONE;
            dateOverlayText.setVisibility(View.GONE);
        }

        // Whenever the label ends up not visible, a header hidden for it is shown again, otherwise
        // that date would appear nowhere.
        if (dateOverlayText.getVisibility() != View.VISIBLE) {
            if (invisibleDateHeader != null) {
                //make sure the last visible message header is visible
                setDateHeaderVisibility(invisibleDateHeader, true);
                invisibleDateHeader = null;
            }
        }
        // The layout request is posted instead of run here, since this method is called from
        // inside scroll and layout callbacks.
        if (sizeChanged) {
            UIThread.run(new Runnable() {
                @Override
                public void run() {
                    dateOverlayText.requestLayout();
                }
            });
        }
    }

    /**
     * Shows the scroll-to-bottom button whenever the first visible position is above 0 and hides
     * it at position 0; setFabVisibility is called only when the current state must change.
     */
    private void refreshScrollToBottomButton() {
        if (getAbstractActivity() == null || messagesList == null) {
            return;
        }
        FloatingActionButton fab = getAbstractActivity().getFab();
        if (fab == null) {
            // Nothing to do if btn does not exist.
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        boolean isListScrolled = null != layoutManager && layoutManager.findFirstVisibleItemPosition() > 0;
        boolean isMaterialFABVisible = fab.getVisibility() == View.VISIBLE;
        if (isMaterialFABVisible == isListScrolled) {
            // Nothing to do if FAB is visible and should be visible. If fab is hidden and should be hidden as well nothing to do either.
            return;
        }
        setFabVisibility(isListScrolled);
    }

    /**
     * Hides or restores a date header and keeps the static dateOverlayString in step: the header's
     * date while hidden, empty once restored. Restoring also sets every row in the visible range
     * back to VISIBLE, since a recycled row can keep the INVISIBLE state of the header it showed
     * earlier.
     */
    private void setDateHeaderVisibility(@Nonnull ChatItemDateMessageViewHolder viewHolder, boolean visible) {
        if (messagesList == null) {
            return;
        }
        ChatItemDateMessageViewHolder.dateOverlayString = visible ? "" : viewHolder.getFormattedDateString();
        viewHolder.itemView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); //GONE also changes the height so INVISIBLE is used
        if (visible) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
            if (layoutManager != null) {
                //make sure all date headers are visible
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                for (int pos = first; pos <= last; pos++) {
                    View visibleItem = layoutManager.findViewByPosition(pos);
                    if (visibleItem != null) {
                        if (visibleItem.getVisibility() != View.VISIBLE) {
                            visibleItem.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stacks the messages from the end only while all of them fit on the screen,
     * otherwise the list is laid out normally so it can be scrolled.
     */
    private void checkStackFromEndAndScrolling() {
        if (messagesList == null || messagesAdapter == null) {
            return;
        }
        final LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int lastVisibleItemIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No completely visible item means the list has no usable layout yet, so the check waits
        // for the next layout change.
        if (lastVisibleItemIndex < 0 || firstVisibleItemIndex < 0) {
            return;
        }
        // The list counts as not scrollable only when position 0 and the last adapter item are
        // both completely visible, for example 5 items with positions 0 and 4 fully shown; any
        // partly visible edge counts as scrollable.
        final boolean isItemScrollable = !(firstVisibleItemIndex == 0 && lastVisibleItemIndex == messagesAdapter.getItemCount() - 1);
        // Stack-from-end should equal not isItemScrollable. The change is posted, and the state is
        // checked again inside the Runnable so a change made in the meantime is not flipped back.
        if (layoutManager.getStackFromEnd() == isItemScrollable) {
            UIThread.run(new Runnable() {
                @Override
                public void run() {
                    if (!layoutManager.getStackFromEnd() && !isItemScrollable) {
                        layoutManager.setStackFromEnd(true);
                    } else if (layoutManager.getStackFromEnd() && isItemScrollable) {
                        layoutManager.setStackFromEnd(false);
                    }
                }
            });
        }
    }

    private void fillVisibleEvents() {
        // Rebuilds every message from the wrapper's events, walking from the last event to the
        // first and passing each its two neighbours, taken by ListUtils.getItemAtIndex at i-1 and
        // i+1 even at the list ends. Events that give no message are logged and skipped. The
        // finished list replaces the adapter content on the UI thread.
        if (currentChatWrapper == null || messagesAdapter == null || messagesList == null) {
            return;
        }
        final List<ChatItemMessage.Message> visibleMessages = new ArrayList<>();
        // The loop works on its own ArrayList copy of the events, so it is not affected if the
        // wrapper's list changes during the walk.
        List<AsnChatEvent> events = new ArrayList<AsnChatEvent>(currentChatWrapper.getEvents());
        for (int i = events.size() - 1; i >= 0; i--) {
            AsnChatEvent previousChatEvent = ListUtils.getItemAtIndex(events, i-1);
            AsnChatEvent nextChatEvent = ListUtils.getItemAtIndex(events, i + 1);
            AsnChatEvent event = events.get(i);
            ChatItemMessage.Message message = ChatItemMessage.newMessageFromEvent(currentChatWrapper, event, previousChatEvent, nextChatEvent);
            if (message != null) {
                visibleMessages.add(message);
            } else {
                LOG.debug("could not create message for event "+event.getIConvSequenceID());
            }
            //send the read notification once per event
            if (ChatWrapper.isVisibleInOutMessage(event) && !currentChatWrapper.isMe(event)) {
                // Read notices go only for visible incoming messages not yet marked read; the set
                // keeps a later refill from sending the notice again before the event shows as
                // read.
                if (!ChatWrapper.isReadMessage(event) && transactionSendRead.add(event.getIConvSequenceID())) {
                    LOG.info(String.format("Sending read notification cSeqId:%d g:%b msg:%s",
                            event.getIConvSequenceID(), ChatWrapper.isGeneratedMessage(event),
                            ChatItemMessage.createStringForEvent(event, currentChatWrapper, true)));
                    ProcallApp.getInstance().getChatManager().setRead(event);
                }
            }
        }
        // A group chat not yet created and still without messages gets one status message, dated
        // at the session date or now when there is none, saying creation is in progress or failed,
        // with the error text appended when known.
        if (currentChatWrapper.isGroupChat() && !currentChatWrapper.isGroupChatCreated()) {
            if (visibleMessages.isEmpty()) {
                //the group chat does not exist at this point, show its creation status
                Date createdAt = currentChatWrapper.getSessionDate();
                if (createdAt == null) {
                    createdAt = new Date();
                }
                String statusMessageString;
                if (currentChatWrapper.isGroupChatFailed()) {
                    statusMessageString = Localization.localize(R.string.IDS_GROUP_CHAT_CREATE_FAILED);
                    if (!StringUtils.isNullOrEmpty(currentChatWrapper.groupChatFailedErrorMessage())) {
                        statusMessageString += "\n(" + Localization.localize(R.string.IDS_ERROR) + ": " +
                                currentChatWrapper.groupChatFailedErrorMessage() + ")";
                    }
                } else {
                    statusMessageString = Localization.localize(R.string.IDS_GROUP_CHAT_CREATE_IN_PROGRESS);
                }
                visibleMessages.add(new ChatItemMessage.StatusMessage(statusMessageString, createdAt));
            }
        }
        //sort the messages in descending createdAt order, the RecyclerView shows them reversed
        Collections.sort(visibleMessages, new Comparator<ChatItemMessage.Message>() {
            @Override
            public int compare(ChatItemMessage.Message lhs, ChatItemMessage.Message rhs) {
                return rhs.createdAt.compareTo(lhs.createdAt);
            }
        });
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                // The adapter content is replaced in full and then refreshed with a single
                // notifyDataSetChanged.
                messagesAdapter.clear(false);
                messagesAdapter.addToEnd(visibleMessages, false);
                messagesAdapter.notifyDataSetChanged();
                // Scrolls to the newest message only when the list grew and its oldest entry kept
                // the same id, meaning new messages arrived rather than an older page. Example:
                // ids 12, 11, 10 becoming 13, 12, 11, 10 keep 10 as oldest and scroll to 0; an
                // older page ending at id 5 does not scroll.
                if (messagesArrayList.size() != visibleMessages.size()) {
                    if (visibleMessages.size() > messagesArrayList.size()) {
                        if (messagesArrayList.size() == 0 ||
                                visibleMessages.get(visibleMessages.size() - 1).getId().equals(
                                        messagesArrayList.get(messagesArrayList.size() - 1).getId())) {
                            if (messagesList.getLayoutManager() != null) {
                                //scrolling to end is required, because in case of many recent texts, not every recent message is visible on screen.
                                messagesList.getLayoutManager().scrollToPosition(0);
                            } else {
                                LOG.error("ChatFragment.run: messagesList.getLayoutManager() is null.");
                            }
                        }
                    }
                    refreshDateOverlay();
                    scrollToChatSearchMessageEvent();
                }
                // Stored after the comparison, so the next refill compares against this list.
                messagesArrayList = visibleMessages;
                if (messagesArrayList.size() == 0) {
                    LOG.debug("fillVisibleEvents - no visible item");
                } else {
                    LOG.debug("fillVisibleEvents - size:{} first:{} last:{}", messagesArrayList.size(), messagesArrayList.get(messagesArrayList.size()-1).getId(), messagesArrayList.get(0).getId());
                }
            }
        });
    }

    private String getChatSearchString() {
        // Returns the search string from the arguments, or an empty string when the key is absent
        // or holds null.
        String chatSearchString = (getArguments() != null && getArguments().containsKey("chat_search_string")) ? getArguments().getString("chat_search_string") : "";
        if (chatSearchString != null) {
            return chatSearchString;
        }
        return "";
    }

    private int getChatSearchEventId() {
        // Returns -1 when no target is stored. After resetSavedMessageSequenceId puts an empty
        // string under this key, Bundle.getInt finds no int there and returns 0; both values fail
        // the greater-than-zero checks, so no target is pending.
        return (getArguments() != null && getArguments().containsKey("chat_search_event_id")) ? getArguments().getInt("chat_search_event_id") : -1;
    }

    private void resetChatSearchEventId() {
        if (getArguments() != null) {
            getArguments().remove("chat_search_event_id");
        }
    }

    private void loadEarlierMessageForChatSearch() {
        // When a search target id is set and lies below lastSeqId, requests a page large enough to
        // reach it plus 10 more: lastSeqId 250 and target 200 give a page size of 60. The callback
        // only logs; the scroll to the target is retried by later layout and scroll events.
        final int chatSearchEventId = getChatSearchEventId();
        LOG.debug("loadEarlierMessageForChatSearch - check if loadng earlier message required for chatSearchEventId:{}", chatSearchEventId);
        if (chatSearchEventId > 0) {
            if (currentChatWrapper != null) {
                Integer lastSeqId = currentChatWrapper.lastSeqId();
                if (lastSeqId != null) {
                    if (chatSearchEventId < lastSeqId) {
                        int pageSize = (lastSeqId - chatSearchEventId) + 10;
                        final String lastSeqIdStr = lastSeqId.toString();
                        LOG.debug("loadEarlierMessageForChatSearch - sending request with pagesize:{} lastSeqId:{}", pageSize, lastSeqIdStr);
                        ProcallApp.getInstance().getChatManager().nextPage(currentChatWrapper, pageSize,
                                (value, exception) -> {
                                    if (value == null || exception != null || value.getAsnError() != null) {
                                        LOG.error("loadEarlierMessageForChatSearch - request failed");
                                    } else {
                                        LOG.debug("loadEarlierMessageForChatSearch - request sent and waiting for search result message to appear");
                                    }
                                });
                    } else {
                        LOG.debug("loadEarlierMessageForChatSearch - already exists, no need to load earlier message chatSearchEventId:{} lastSeqId:{}", chatSearchEventId, lastSeqId);
                    }
                } else {
                    LOG.error("loadEarlierMessageForChatSearch - lastSeqId no found");
                }
            } else {
                LOG.error("loadEarlierMessageForChatSearch - currentChatWrapper not ready");
            }
        }
    }

    private void scrollToChatSearchMessageEvent() {
        // Finds the list index of the target and turns it into an adapter position by counting
        // date header rows passed on the way: with adapter rows message, header, message, list
        // index 1 maps to position 2. The item is scrolled to the middle, e.g. layout height 1000
        // and item height 200 give an offset of 400; an item not laid out gets half the height.
        if (messagesAdapter == null) {
            return;
        }
        final int chatSearchEventId = getChatSearchEventId();
        if (chatSearchEventId > 0) {
            final String chatSearchEventIdStrForCompare = String.valueOf(chatSearchEventId);
            int adapterExtra = 0;
            //get correct index of scrolling adapter
            for (int i = 0; i < messagesArrayList.size(); i++) {
                int adapterIndex = i + adapterExtra;
                if (adapterIndex >= messagesAdapter.getItemCount()) {
                    //adapter has applied some changes and needs some time to be refreshed
                    //it will trigger another call to this function when it refreshes the layout
                    return;
                }
                //130 is the view type of the date headers
                if (messagesAdapter.getItemViewType(adapterIndex) == 130) {
                    adapterExtra += 1; //header items add extra offset to the actual adapter index
                }
                ChatItemMessage.Message message = messagesArrayList.get(i);
                if (message.getId().equals(chatSearchEventIdStrForCompare)) {
                    final int scrollToPosition = i + adapterExtra;
                    if (scrollToPosition < messagesAdapter.getItemCount() && messagesList != null && messagesList.getLayoutManager() != null) {
                        final LinearLayoutManager layoutManager = (LinearLayoutManager)messagesList.getLayoutManager();
                        int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();
                        UIThread.run(() -> {
                            View visibleItem = layoutManager.findViewByPosition(scrollToPosition);
                            layoutManager.scrollToPositionWithOffset(
                                    scrollToPosition,
                                    layoutManager.getHeight() / 2 - (visibleItem != null ? visibleItem.getHeight() / 2 : 0));
                        });
                        //after scrolling apply highlight
                        if (firstVisibleItemIndex <= scrollToPosition && scrollToPosition <= lastVisibleItemIndex) {
                            UIThread.run(() -> {
                                ChatItemMessage.TextMessage.conversation_id = chatSearchEventId + "";
                                messagesAdapter.notifyDataSetChanged();
                            });
                            //stop scrolling to the search result after a while
                            UIThread.runDelayed(() -> {
                                resetChatSearchEventId();
                            }, 500);
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // Chatkit calls this when scrolling nears the oldest loaded message; page and count are
        // not used. The flag is set before requesting the next page; a result with non-zero
        // IResult clears it on the UI thread, while any other outcome keeps it so the login
        // listener calls this again.
        if (currentChatWrapper == null) {
            return;
        }
        loadMoreRequested = true;
        ProcallApp.getInstance().getChatManager().nextPage(currentChatWrapper, (value, exception) -> {
            if (value != null && value.getAsnResult() != null && value.getAsnResult().getIResult().intValue() != 0) {
                UIThread.run(() -> {
                    loadMoreRequested = false;
                });
            }
        });
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Sends the text with the pending reply id, -1 when none, then clears the reply state;
        // returns true to tell MessageInput the input was accepted, and false when no wrapper
        // exists.
        if (currentChatWrapper == null) {
            return false;
        }
        ProcallApp.getInstance().getChatManager().sendMessage(currentChatWrapper, input.toString(), messageIdToReply);
        hideReplyContentLayout();
        return true;
    }

    @Override
    public void onStartTyping() {
        // MessageInput reports typing start and stop; each is forwarded as a typing notice for
        // this chat, and nothing is sent without a wrapper.
        if (currentChatWrapper == null) {
            return;
        }
        ProcallApp.getInstance().getChatManager().sendImTyping(currentChatWrapper, true);
    }

    @Override
    public void onStopTyping() {
        if (currentChatWrapper == null) {
            return;
        }
        ProcallApp.getInstance().getChatManager().sendImTyping(currentChatWrapper, false);
    }

    @Override
    public String format(Date date) {
        // Formats chatkit's date headers with DateUtils.prettyStringForDate and then localizes the
        // result.
        return Localization.localize(DateUtils.prettyStringForDate(date));
    }

    @Override
    public void onAddAttachments() {
        // Shows the source picker and routes the chosen request code to the matching picker; the
        // same codes come back later in onActivityResult.
        showAddAttachmentPopup(new Callback<Integer>() {
            @Override
            public void call(Integer addAttachmentPopupType) {
                switch (addAttachmentPopupType) {
                    case REQUEST_CODE_DOCUMENT:
                        selectDocument();
                        break;
                    case REQUEST_CODE_CAMERA:
                        selectUsingCamera();
                        break;
                    case REQUEST_CODE_GALLERY:
                        selectFromGallery();
                        break;
                }
            }
        });
    }

    private void showAddAttachmentPopup(@Nonnull Callback<Integer> callback) {
        // Builds the attachment sheet the same way as the message action sheet; each option
        // dismisses it and reports its request code. Exceptions while building are printed and no
        // sheet shows.
        try {
            if (getFragmentActivity() == null) {
                return;
            }
            LayoutInflater inflater = getFragmentActivity().getLayoutInflater();
            View bottomSheetLayout = inflater.inflate(R.layout.dialog_bottom_action_sheet_add_attachment_layout, null);
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getFragmentActivity());
            bottomSheetDialog.setContentView(bottomSheetLayout);
            //bottomSheetLayout height will be the WRAP_CONTENT
            //The bottom sheet can span the entire height of the window, though
            //find it and remove the background, so we see through it
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);
            }
            //initiate the bottom sheet
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) bottomSheetLayout.getParent());
            //set the min height when the bottom sheet is shown
            bottomSheetDialog.setOnShowListener(dialogInterface -> {
                behavior.setPeekHeight(bottomSheetLayout.getHeight());
            });
            bottomSheetDialog.setOnDismissListener(dialogInterface -> {
            });

            View circleGallery = bottomSheetLayout.findViewById(R.id.circleAddAttachmentFromGallery);
            if (circleGallery != null) {
                circleGallery.setOnClickListener(view -> {
                    bottomSheetDialog.dismiss();
                    callback.call(REQUEST_CODE_GALLERY);
                });
            }
            View circleCamera = bottomSheetLayout.findViewById(R.id.circleAddAttachmentFromCamera);
            if (circleCamera != null) {
                circleCamera.setOnClickListener(view -> {
                    bottomSheetDialog.dismiss();
                    callback.call(REQUEST_CODE_CAMERA);
                });
            }
            View circleDocument = bottomSheetLayout.findViewById(R.id.circleAddAttachmentFromDocuments);
            if (circleDocument != null) {
                circleDocument.setOnClickListener(view -> {
                    bottomSheetDialog.dismiss();
                    callback.call(REQUEST_CODE_DOCUMENT);
                });
            }
            bottomSheetDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void selectFromGallery() {
        // Starts the media preview in gallery mode once file permission is granted; the result
        // returns with REQUEST_CODE_GALLERY.
        ProcallApp.getInstance().getFileTransferManager().checkFilePermissionAndExecute(() -> {
            MediaSendPreviewActivity.Companion.startWithGallery(this, REQUEST_CODE_GALLERY);
        });
    }

    private void selectUsingCamera() {
        // Needs camera and microphone permission first, then file permission; refusing the first
        // ends the flow without a message.
        if (getAbstractActivity() == null) {
            return;
        }
        getAbstractActivity().requestCameraAndMicrophonePermission(granted -> {
            if (granted) {
                ProcallApp.getInstance().getFileTransferManager().checkFilePermissionAndExecute(() -> {
                    MediaSendPreviewActivity.Companion.startWithCamera(this, REQUEST_CODE_CAMERA);
                });
            }
        });
    }

    private void selectDocument() {
        // Opens the document picker after the file permission check; the result returns with
        // REQUEST_CODE_DOCUMENT.
        ProcallApp.getInstance().getFileTransferManager().checkFilePermissionAndExecute(() -> {
            DocumentUtils.openDocumentSelector(this, REQUEST_CODE_DOCUMENT);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only OK results that carry data, after file permission is confirmed, on a
        // background thread. Gallery and camera results send every media file right away; any
        // other request code is treated as documents, whose uris are turned into file paths and
        // shown for confirmation first.
        if (getAbstractActivity() == null || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        getAbstractActivity().requestFilePermission(granted -> {
            if (granted == null || !granted) {
                return;
            }
            AsyncTask.execute(() -> {
                List<String> files = new ArrayList<>();
                switch (requestCode) {
                    case REQUEST_CODE_GALLERY:
                    case REQUEST_CODE_CAMERA:
                        for (String uri : MediaSendPreviewActivity.Companion.getMediaFiles(intent)) {
                            filePreparatorAndSender.prepareAndSendFile(uri, getCurrentChatWrapper());
                        }
                        break;
                    default:
                        for (Uri uri : DocumentUtils.getDocumentUriList(intent)) {
                            files.add(DocumentUtils.getFilePath(uri));
                        }
                        displayDocumentSendPopup(files);
                        break;
                }
            });
        });
    }

    public void displayDocumentSendPopup(List<String> list) {
        // Lists the selected files by last path segment. Tapping a name opens it in a viewer and
        // shows the list again, since an AlertDialog closes after an item click; Send prepares and
        // sends each path with the current wrapper; Cancel sends nothing.
        String[] lastPathSegmentList = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            lastPathSegmentList[i] = Uri.parse(list.get(i)).getLastPathSegment();
        }
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.IDS_FILE_TRANSFER_DOCUMENTS);
                builder.setItems(lastPathSegmentList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String filePath = list.get(i);
                        String mimeType = MimeTypeUtils.getMimeTypeForFileName(filePath);
                        DocumentUtils.openViewerForFile(getAbstractActivity(), filePath, mimeType);
                        displayDocumentSendPopup(list);
                    }
                });
                builder.setPositiveButton(R.string.IDS_SEND, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (String filePath : list) {
                            filePreparatorAndSender.prepareAndSendFile(filePath, getCurrentChatWrapper());
                        }
                    }
                });
                builder.setNegativeButton(R.string.IDS_CANCEL, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Entering search shows the step buttons and hides the input, setting the flag so chat
        // updates do not bring it back. Returning true lets the action view expand.
        if (upActionMenuItem != null && downActionMenuItem != null) {
            upActionMenuItem.setVisible(true);
            downActionMenuItem.setVisible(true);
        }
        if (messageInput != null) {
            hideInputFieldForMessageSearch = true;
            messageInput.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Leaving search hides the step buttons, lets the normal visibility rule decide on the
        // input again and drops the stored search target. Returning true lets the action view
        // collapse.
        if (upActionMenuItem != null && downActionMenuItem != null) {
            upActionMenuItem.setVisible(false);
            downActionMenuItem.setVisible(false);
        }
        if (messageInput != null) {
            hideInputFieldForMessageSearch = false;
            setInputFieldVisibility();
        }
        resetSavedMessageSequenceId();
        return true;
    }

    private void resetSavedMessageSequenceId() {
        // Replaces the target with an empty string instead of removing the key;
        // getChatSearchEventId then yields 0 and no scroll to a target happens.
        if (getArguments() != null) {
            getArguments().putSerializable("chat_search_event_id", "");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting the query searches upward like the up button; returning false keeps
        // SearchView's default submit handling.
        showNextMessage(ChatSearchDirection.UP);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String input) {
        // clear the highlighted search result
        ChatItemMessage.TextMessage.conversation_id = "";
        if (input.isEmpty()) {
            currentMessageSearchPosition = -1;
            resetSavedMessageSequenceId();
        }

        if (!lastServerRequestInput.equals(input)) {
            currentOffset = 0;
            offsetChange = true;
            currentMessageSearchPosition = -1;
        }
        ChatItemMessage.TextMessage.chat_search_string = input;
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
        currentInput = input;
        return false;
    }

    private void showNextMessage(ChatSearchDirection chatSearchDirection) {
        // With an empty query nothing happens. When no fetch is needed it only moves through the
        // cached hits; otherwise it asks the server for hits at currentOffset. A reply with a
        // result is applied on the UI thread: a new query replaces conversationIds, the same query
        // appends the page, and an empty page marks the end. A null result or one without
        // AsnResult changes nothing.
        if (currentInput.isEmpty()) {
            return;
        }

        if (currentChatWrapper == null || offsetChange == false) {
            updateViewAfterSearch(chatSearchDirection,false);
            return;
        }

        ChatManager chatManager = ProcallApp.getInstance().getChatManager();
        chatManager.searchMessages(currentInput, currentOffset, Objects.requireNonNull(currentChatWrapper.getConversationId()), new RequestListener<AsnChatFindEventsOperation>() {
            @Override
            public void requestFinished(@Nullable AsnChatFindEventsOperation result, Exception exception) {
                ArrayList<Integer> localListOfConversationIds = new ArrayList<>();
                if (result != null && result.getAsnResult() != null) {
                    for (AsnChatEvent chatEvent : result.getAsnResult().getAsnChatEventList()) {
                        localListOfConversationIds.add(chatEvent.getIConvSequenceID());
                    }

                    UIThread.run(new Runnable() {
                        @Override
                        public void run() {
                            offsetChange = false;
                            if (!lastServerRequestInput.equals(currentInput)) {
                                conversationIds = localListOfConversationIds;
                                lastServerRequestInput = currentInput;
                            } else {
                                conversationIds.addAll(localListOfConversationIds);
                            }
                            boolean hasNoMoreResults = localListOfConversationIds.isEmpty();
                            updateViewAfterSearch(chatSearchDirection, hasNoMoreResults);
                        }
                    });
                }
            }
        });
    }

    private void updateViewAfterSearch(ChatSearchDirection chatSearchDirection, boolean hasNoMoreResults) {
        // Moves the current hit: DOWN to a lower index, UP to a higher one while cached hits
        // remain. At the last cached hit with more possibly available, it adds 10 to the offset
        // and fetches again; otherwise a toast says no more results exist. Example: 10 cached hits
        // at index 9 going UP fetch offset 10, and an empty reply then shows the toast.
        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }

        if (chatSearchDirection == ChatSearchDirection.DOWN && currentMessageSearchPosition > 0) {
            currentMessageSearchPosition--;
        } else if (chatSearchDirection == ChatSearchDirection.UP && conversationIds.size() - 1 > currentMessageSearchPosition) {
            currentMessageSearchPosition++;
        } else if (currentMessageSearchPosition == conversationIds.size() - 1 &&
                hasNoMoreResults == false) {
            // request the next page of search results
            currentOffset += 10;
            offsetChange = true;
            showNextMessage(chatSearchDirection);
        } else if (currentMessageSearchPosition >= 0 || conversationIds.isEmpty()) {
            //no more results found
            Toast.makeText(getAbstractActivity(), Localization.localize("IDS_CHAT_SEARCH_COULD_NOT_FIND_MORE_RESULTS"), Toast.LENGTH_SHORT).show();
        }

        // Once hits exist, a position still at -1 moves to the first hit; the chosen sequence id
        // is stored as the target, an older page is requested when needed, and the list scrolls to
        // it.
        if (conversationIds.size() > currentMessageSearchPosition && conversationIds.isEmpty() != true) {
            // this is only used for our first request
            if (currentMessageSearchPosition == - 1) {
                currentMessageSearchPosition = 0;
            }

            if (getArguments() != null) {
                getArguments().putSerializable("chat_search_event_id", conversationIds.get(currentMessageSearchPosition));
            }
            loadEarlierMessageForChatSearch();
            scrollToChatSearchMessageEvent();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the reply preview's delete button is wired to this listener; tapping it cancels the
        // pending reply.
        if (v.getId() == R.id.replyMessageDeleteBtn) {
            hideReplyContentLayout();
        }
    }

    private void hideReplyContentLayout() {
        // The reply id is reset only together with the preview, so without a preview layout the id
        // is left as it was.
        if (messageReplyContentLayout != null) {
            //Hide Reply content layout
            messageReplyContentLayout.setUiForAReplyMessage(null);
            //Clear message id to reply.
            messageIdToReply = -1;
        }
    }

    @Override
    public void onRefresh() {

    }

    public void openListToForwardMessage(@Nonnull ForwardEvent forwardEvent) {
        // Opens the chat list used to pick a forward target in place of this screen, carrying the
        // event to forward.
        LOG.debug("ChatFragment openListToForwardMessage", "ForwardEvent " + forwardEvent.toString());
        ListToForwardChatMessage chatListFragment = new ListToForwardChatMessage();
        chatListFragment.setForwardEvent(forwardEvent);
        openThisFragment(chatListFragment);
    }
}
