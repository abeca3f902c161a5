/*
 * Shows the user's chats as a list split into date sections, one section per chat group. It keeps
 * that list in step with the chat group controller through a list observer, turning each add,
 * change or remove into a section change at the same index and then refreshing the list. The
 * observer is registered when the view is created and removed when it is destroyed. The options
 * menu and the floating button, shown only while this tab is selected, open search or contact
 * picking screens for new chats.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.NamedTabFragment;
import com.evvenex.apps.android.procallmobileng.component.OnRefreshListener;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactSearchActivity;
import com.evvenex.apps.android.procallmobileng.decoration.DateStringDelegate;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnUserStaticRights;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatListFragment extends NamedTabFragment implements OnRefreshListener {

///---------------
///  Constants
///---------------

private final static Logger LOG = LoggerFactory.getLogger(ChatListFragment.class);

///---------------
///  Variables
///---------------
@Nullable private RecyclerViewComponent listComponent;
/**
 * Holds one section per chat group; a section's index is meant to match the index the controller
 * reports for its group.
 */
@Nullable private SectionedListAdapter dateAdapter;
/**
 * Kept so the same instance can later be removed from the controller; null whenever no observer is
 * registered.
 */
@Nullable ObservableList.ListObserverAdapter<ChatGroup> chatGroupListObserverAdapter;

public ChatListFragment() {

  super( R.string.IDS_CHATS );

}


@Override
public void onDestroyView() {

  // Removes the observer before the view goes away, so the controller no longer calls back into
  // this fragment's list.
  unsubscribeChatGroupListChanges();
  super.onDestroyView();
}

@Override
public void onResume() {
  super.onResume();
  if ( listComponent != null ) {
    // Redraws the list each time the fragment comes back, since chats may have changed while
    // another screen was open.
    listComponent.notifyDataSetChanged( true );
  }

}


///---------------
///  Methods
///---------------

@Override public View onCreateView( @Nonnull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
  // Without a host activity no list can be built, so no view is returned.
  if ( getFragmentActivity() == null ) {
    return null;
  }

  dateAdapter = new SectionedListAdapter() {
    @Override public String getNoDataText() {
      // The empty-list text is chosen in order: without the send right the chat is reported as
      // deactivated; otherwise it reads "empty" once initial chat data has arrived, and "loading"
      // before that.
      if ( !ProcallApp.getInstance().getContactManager().hasStaticRight( AsnUserStaticRights.EUSERRIGHTSSENDUSERUSER ) ) {
        return Localization.localize( R.string.IDS_SETTINGS_TEXTCHAT_DEACTIVATED );
      }
      return Localization.localize( ProcallApp.getInstance().getChatManager().didReceiveInitialData() ? R.string.IDS_CHATS_EMPTY : R.string.IDS_CHATS_LOADING );
    }
  };

  // Sections with no rows are not shown.
  dateAdapter.setShowEmptySection( false );

  // When material design is on, date headers are hidden for every section.
  dateAdapter.setHideAllSectionHeadersForMaterialDesign( FeatureUtils.isMaterialDesignEnabled() );

  listComponent = UIHelper.createReusableItemList( dateAdapter, getFragmentActivity() );
  listComponent.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListenerAdapter() {
    @Override
    public void onItemClick( final View view, final Object object ) {

      if ( getFragmentActivity() == null ) {
        return;
      }

      // Only chat rows open a conversation; any other clicked object is ignored.
      if ( object instanceof ChatWrapper ) {

        ChatWrapper entry = (ChatWrapper) object;
        Intent chatIntent = new Intent( getFragmentActivity(), ChatActivity.class );

        // Passes the result of generateLightChatWrapper, not the entry itself, under the key
        // "conversation_wrapper".
        chatIntent.putExtra( "conversation_wrapper", ChatWrapper.generateLightChatWrapper( entry ) );
        startActivity( chatIntent );

      }
    }
  });

  // Both list states rebuild the options menu, so onCreateOptionsMenu runs again whenever the list
  // switches between showing data and showing none.
  listComponent.addListener(new RecyclerViewComponent.RecyclerViewComponentListener() {
    @Override
    public void dataDisplayed() {
        if ( getFragmentActivity() != null ) {
          getFragmentActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void noDataDisplayed() {
      if ( getFragmentActivity() != null ) {
        getFragmentActivity().invalidateOptionsMenu();
      }
    }
  });

  listComponent.addItemDecoration( dateAdapter.getDividerDecoration( getFragmentActivity(), Constants.PADDING_L ) );
  setHasOptionsMenu( true );
  // The one-shot subscriber turns the "loading" text into the final empty text once initial data
  // has arrived.
  subscribeChatManagerRevisionForOneTime();
  // Registers the observer last, after both adapter and list component exist, since its callbacks
  // use both.
  subscribeChatGroupListChanges();
  return listComponent;

}


@Override public void onCreateOptionsMenu( final Menu menu, final MenuInflater menuInflater ) {
  // Clears items already in the menu before inflating, so rebuilding the menu does not add the
  // same items twice.
  menu.clear();
  menuInflater.inflate( R.menu.chat_list_action_menu, menu );
  // The search item is present but hidden unless chat list search is enabled.
  menu.findItem( R.id.action_search ).setVisible( FeatureUtils.isSearchInChatListEnabled() );
}


@Override public boolean onOptionsItemSelected( final MenuItem item ) {
  boolean           result;

  // Both own items report the event as handled even when no activity is attached; other ids go to
  // the superclass.
  switch( item.getItemId() ) {
    case R.id.action_search:
      if ( getFragmentActivity() != null ) {
        final Intent intent = new Intent( getFragmentActivity(), ChatSearchActivity.class );
        startActivity( intent );
      }
      result = true;
      break;

    case R.id.action_new_group_chat:
      if ( getFragmentActivity() != null ) {
        final Intent intent = new Intent( getFragmentActivity(), ContactSearchActivity.class );
        // Opens contact search limited to contacts for a group chat, while the floating button
        // uses the one-to-one filter.
        intent.putExtra( "SEARCH_FILTER", SearchController.SearchFilter.GROUP_CHAT_CONTACTS_SEARCH );
        startActivity( intent );
      }
      result = true;
      break;

    default:
      result = super.onOptionsItemSelected( item );
      break;
  }

  return result;
}

@Override protected void onSelect() {

  super.onSelect();
  // The floating button belongs to this tab only: set up on select and hidden on deselect.
  setFabVisible();

}


@Override protected void onDeSelect() {
  super.onDeSelect();
  setFabVisibility( false );
}

private void setFabVisible() {


  // With no activity attached the button is neither set up nor shown.
  if ( getAbstractActivity() != null ) {
    getAbstractActivity().setFab( this, R.drawable.add_chat, new View.OnClickListener() {
      @Override public void onClick( View v ) {
        if ( getFragmentActivity() != null ) {
          Intent intent = new Intent( getFragmentActivity(), ContactSearchActivity.class );
          intent.putExtra( "SEARCH_FILTER", SearchController.SearchFilter.ONE2ONE_CHAT_CONTACTS_SEARCH );
          startActivity( intent );
        }
      }
    } );

    setFabVisibility( true );
  }
}

@Override public void onRefresh() {
  if ( listComponent != null ) {
    listComponent.notifyDataSetChanged( true );
  }
}

/**
 * Shows the no-data indication once the initial chat data has been received
 *
 */
private void subscribeChatManagerRevisionForOneTime() {
  ProcallApp.getInstance().getChatManager().addInitialDataOneShotSubscriber( new EventListener<AbstractManager.Revision>( AbstractManager.Revision.class ) {

    @Override public void onEvent( final Action action, final List<AbstractManager.Revision> events ) {
      // Only the first revision in the event is checked; the list shows its no-data state only
      // when that revision reports data received.
      if ( listComponent != null && events.get( 0 ).didReceiveData() ) {
        listComponent.noDataIndication();
      }
    }
  });
}


/**
 * Subscribe on changes in the ChatGroup List
 */
private void subscribeChatGroupListChanges()
{
  // Drops any earlier observer first, so repeated view creation never leaves two observers on the
  // controller.
  unsubscribeChatGroupListChanges();

  chatGroupListObserverAdapter = new ObservableList.ListObserverAdapter<ChatGroup>() {
    @Override
    public void objectAdded( final int index, final ChatGroup chatGroup )
    {
      // The section change runs inside UIThread.run, using the index given to the callback.
      UIThread.run(new Runnable() {
        @Override public void run() {
          if ( dateAdapter == null ) {
            return;

          }
          final SectionedListAdapter.StringDelegate title;
          final boolean showHeader;

          // A timestamp of 0 marks a group with no events: it gets the fixed title "Rooms without
          // events" with its header hidden; any other timestamp gets a date title with a visible
          // header.
          if ( chatGroup.getTimeStamp() == 0 )      // TODO Localize
          {
            title = new SectionedListAdapter.StringDelegateAdapter( "Rooms without events" );
            showHeader = false;
          }
          else
          {
            title = new DateStringDelegate( chatGroup.getDate() );
            showHeader = true;
          }
          // The group's modified state is cleared as its section is created.
          chatGroup.clearModifiedState();
          // Inserts the section at the controller's index, so a group added at index 2 becomes
          // section 2.
          dateAdapter.addSection( index, title, new ChatContactViewAdapter( chatGroup ), showHeader );
          if ( listComponent != null ) {
            listComponent.notifyDataSetChanged( true );
          }
        }
      });
    }

    @Override public void objectChanged( final int index, final ChatGroup chatGroup ) {
      UIThread.run(new Runnable() {
        @Override public void run() {
          if ( dateAdapter == null ) {
            return;
          }
          final SectionedListAdapter.StringDelegate title;
          final boolean        showHeader;

          if ( chatGroup.getTimeStamp() == 0 ) {     // TODO Localize

            title = new SectionedListAdapter.StringDelegateAdapter( "Rooms without events" );
            showHeader = false;
          }
          else {
            title = new DateStringDelegate( chatGroup.getDate() );
            showHeader = true;
          }
          // Updates the existing section in place; if no section or no section adapter exists at
          // that index, the change is dropped and the list is not refreshed.
          SectionedListAdapter.Section section = dateAdapter.getSectionByIndex( index );
          if ( section != null && section.getAdapter() != null ) {
            section.setTitle( title );
            section.setVisibility( showHeader );
            // Hands the updated group to the section's row adapter so its rows show the new chats.
            section.getAdapter().setModel( chatGroup );
            if ( listComponent != null ) {
              listComponent.notifyDataSetChanged( true );
            }
          }
        }
      });
    }

    @Override public void objectRemoved( final int index, final ChatGroup chatGroup ) {
      UIThread.run( new Runnable() {
        @Override public void run() {
          if ( dateAdapter == null ) {
            return;
          }
          final SectionedListAdapter.Section section = dateAdapter.getSectionByIndex( index );

          // A missing section means nothing to remove.
          if (section == null) {
            return;
          }
          dateAdapter.removeSection( section );
          // The list is refreshed only if the removed section had a row adapter.
          if ( listComponent != null && section.getAdapter() != null ) {
            listComponent.notifyDataSetChanged( true );
          }
        }
      });
      // Called right away, not inside the posted runnable, so it runs before the section is
      // removed.
      super.objectRemoved( index, chatGroup );
    }
  };
  ProcallApp.getInstance().getChatGroupController().addObserver(chatGroupListObserverAdapter);
}


/**
 *  Unsubscribe on changes in the ChatGroup List
 */
private void unsubscribeChatGroupListChanges()
{
  // Does nothing when no observer is registered; clearing the field makes a second call do nothing
  // too.
  if ( chatGroupListObserverAdapter != null ) {
    ProcallApp.getInstance().getChatGroupController().removeObserver( chatGroupListObserverAdapter );
    chatGroupListObserverAdapter = null;
  }
}
}
