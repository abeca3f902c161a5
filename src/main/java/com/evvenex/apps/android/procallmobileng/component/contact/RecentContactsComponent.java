/*
 * Shows contacts as a scrolling row or column of contact images, and runs local contact searches
 * for the journal contact controller one at a time. setDataSource copies the given contacts, then
 * swaps them in on the UI thread and refreshes the list, the optional custom adapter and the
 * change listener. A search string from search() goes into SearchExecutor's serial queue, which
 * starts the ContactSearchLoader only when no search is running. When the loader reports back
 * through call(), the found contacts go to the contact manager and the next queued string starts.
 * Orientation, click listener, custom adapter and divider values must be set before init() runs,
 * because init() builds the list from them.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.db.ContactSearchLoader;
import com.evvenex.apps.android.procallmobileng.decoration.DividerItemDecoration;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.procallclient.controller.JournalContactController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentContactsComponent extends RelativeLayout implements Callback<List<ContactWrapper>>, JournalContactController.SearchDevice {
   /**
    * One minute (60,000 ms); a search that has run longer than this counts as non-responding, and
    * the next one may start.
    */
   private static final long MAX_SEARCH_EXECUTE_TIME_IN_MS = 1000 * 60;
   private final static Logger LOG = LoggerFactory.getLogger(RecentContactsComponent.class);

   private RecentContactsClickListener onItemClickListener;

   @Nullable
   private ContactSearchLoader contactSearchLoader;
   private RecyclerViewComponent list;
   @Nullable
   private SearchExecutor searchExecutor;
   private OnChangeListener onChangeListener;
   // 0 = horizontal list, otherwise vertical
   private int orientation = 0;
   private DividerItemDecoration dividerDecoration;
   private int dividerSize = 0;
   private ColorStateList dividerColor;
   private RecentContactsAdapter adapter;
   /**
    * Replaced, not changed in place, by setDataSource; the item adapter and the optional custom
    * adapter are pointed at the new list each time.
    */
   private List<ContactWrapper> recentContactList = new ArrayList<ContactWrapper>();
   private ListItemAdapter recentContactListAdapter;

   /**
    * Constructor called from Java.
    *
    * @param context context
    */
   public RecentContactsComponent(@Nonnull Context context) {
      super(context);
      init();
   }

   /**
    * Constructor called from Java.
    *
    * @param context context
    * @param layout  item layout resource
    */
   public RecentContactsComponent(@Nonnull Context context, int layout) {
      super(context);
      init(layout);
   }

   /**
    * Constructor called from Android XML layout.
    *
    * @param context context
    * @param attrs   XML attributes
    */
   public RecentContactsComponent(@Nonnull Context context, @Nonnull AttributeSet attrs) {
      super(context, attrs);

      // The attributes are read before init() because init() uses orientation, the click listener,
      // the adapter and the divider values. Orientation is stored as a string and parsed, so a
      // value that is not a number throws NumberFormatException.
      final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.RecentContactsComponent);

      String orientation = attrArray.getString(R.styleable.RecentContactsComponent_orientation);
      if (orientation != null) {
         this.orientation = Integer.parseInt(orientation);
      }

      String onItemClickListenerClassName = attrArray.getString(R.styleable.RecentContactsComponent_onItemClickListener);
      if (onItemClickListenerClassName != null) {
         try {
            // The named class must be a concrete subclass with a public no-argument constructor;
            // if it cannot be loaded or created, the trace is printed and no listener is set.
            onItemClickListener = (RecentContactsClickListener) Class.forName(onItemClickListenerClassName).newInstance();
            onItemClickListener.setContactsComponent(this);
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (ClassNotFoundException e) {
            e.printStackTrace();
         } catch (InstantiationException e) {
            e.printStackTrace();
         }
      }

      String onAdapterListenerClassName = attrArray.getString(R.styleable.RecentContactsComponent_adapter);
      if (onAdapterListenerClassName != null) {
         try {
            // Created the same way as the click listener; if creation fails, adapter stays null
            // and the image adapter works without a delegate.
            adapter = (RecentContactsAdapter) Class.forName(onAdapterListenerClassName).newInstance();
            adapter.setContactsComponent(this);
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (ClassNotFoundException e) {
            e.printStackTrace();
         } catch (InstantiationException e) {
            e.printStackTrace();
         }
      }

      // The dimension is rounded to whole pixels; with no attribute the thickness is 0.
      dividerSize = Math.round(attrArray.getDimension(R.styleable.RecentContactsComponent_dividerThickness, 0.0f));
      dividerColor = attrArray.getColorStateList(R.styleable.RecentContactsComponent_dividerColor);
      init();

      attrArray.recycle();
   }

   /**
    * Returns 1 when there is at least one contact and 0 when there are none, not the number of
    * contacts; it may only be called on the UI thread.
    */
   public int getCount() {
      UniversalAssert.check(UIThread.isRunningInUIThread());

      return (recentContactList.size() == 0) ? 0 : 1;
   }

   private void init() {
      init(R.layout.contact_images);
   }

   private void init(int layout) {
      // The loader is created only for an Activity context, and that Activity must be an
      // AbstractActivity. With any other context the loader stays null, and queued searches are
      // kept but never started.
      if (getContext() instanceof Activity) {
         contactSearchLoader = new ContactSearchLoader((AbstractActivity) getContext(), this);
      }
      searchExecutor = new SearchExecutor(contactSearchLoader);

      // adapter may still be null here, and then the image adapter has no delegate.
      recentContactListAdapter =
         new RecentContactImageItemAdapter(recentContactList, adapter, layout);

      list = UIHelper.createReusableItemList(recentContactListAdapter, orientation, getContext());

      if (onItemClickListener != null) {
         list.setOnItemClickListener(onItemClickListener);
      }

      recentContactListAdapter.setDataObject(recentContactList);

      // register as search device at the JournalContactController
      ProcallApp.getInstance().getJournalContactController().setSearchDevice(this);

      addView(list);

      // 0 gives a horizontal list: its height wraps its content and the divider uses direction 0.
      // Any other value wraps the width and uses direction 1.
      if (orientation == 0) {
         LayoutHelper.setHeight(list, LayoutParams.WRAP_CONTENT);
         dividerDecoration = new DividerItemDecoration(getContext(), 0, dividerColor, dividerSize);
      } else {
         LayoutHelper.setWidth(list, LayoutParams.WRAP_CONTENT);
         dividerDecoration = new DividerItemDecoration(getContext(), 1, dividerColor, dividerSize);
      }
      list.addItemDecoration(dividerDecoration);
   }

   /**
    * Sets the data source.
    *
    * @param contacts      list of contacts
    * @param scrollToStart scroll to the first item instead of the last one when items were added
    */
   public void setDataSource(@Nonnull Collection<ContactWrapper> contacts, boolean scrollToStart) {
      // The copy is taken on the calling thread, so later changes to the caller's collection do
      // not reach the list; the swap itself runs on the UI thread.
      final List<ContactWrapper> contactsCopy = new ArrayList<>(contacts);

      UIThread.run(() -> {
         int prevSize = recentContactList.size();
         recentContactList = contactsCopy;
         int currSize = contactsCopy.size();
         recentContactListAdapter.setDataObject(recentContactList);
         if (adapter != null) {
            adapter.setModel(recentContactList);
         }
         list.notifyDataSetChanged(true);

         // Scrolls only when the list grew. Going from 3 to 5 contacts scrolls to position 4, or
         // to 0 with scrollToStart; going from 5 to 3 does not scroll.
         if (currSize > prevSize) {
            list.scrollToPosition(scrollToStart ? 0 : currSize - 1);
         }

         if (onChangeListener != null) {
            onChangeListener.onChange();
         }
      });
   }

   /**
    * Stops the search queue and the loader. It does not remove this view as the controller's
    * search device.
    */
   public void destroy() {
      if (searchExecutor != null) {
         searchExecutor.destroy();
      }
      if (contactSearchLoader != null) {
         contactSearchLoader.destroy();
      }
   }

   public void setOnItemClickListener(@Nonnull RecentContactsClickListener onItemClickListener) {
      this.onItemClickListener = onItemClickListener;
      // list is set by every constructor through init(), so this check matters only for a call
      // made before init() finishes.
      if (list != null) {
         list.setOnItemClickListener(onItemClickListener);
      }
   }

   /**
    * Changes the existing divider in place, so the new color shows without rebuilding the list.
    */
   public void setDividerColor(ColorStateList dividerColor) {
      this.dividerColor = dividerColor;
      if (dividerDecoration != null) {
         dividerDecoration.setColor(dividerColor);
      }
   }

   public void setDividerSize(int dividerSize) {
      this.dividerSize = dividerSize;
      if (dividerDecoration != null) {
         dividerDecoration.setThickness(dividerSize);
      }
   }

   /**
    * Only stores the value; the list and divider direction were already chosen in init(), so a
    * later call does not change them.
    */
   public void setOrientation(int orientation) {
      this.orientation = orientation;
   }

   @Nullable
   public AsnNetDatabaseJournal getJournal(@Nonnull String journalId) {
      return ProcallApp.getInstance().getJournalContactController().getJournal(journalId);
   }

   /**
    * Completion callback from the ContactSearchLoader. The queue moves on whether the result is
    * null, empty or full.
    */
   @Override
   public void call(List<ContactWrapper> contacts) {
      LOG.debug("locale contacts search completed param: {}", contacts);

      // after search is finished, add the found contacts to the ContactManager
      if ((contacts != null) && !contacts.isEmpty()) {
         ProcallApp.getInstance().getContactManager().addContactsIfNotExist(contacts);
      }

      if (searchExecutor != null) {
         searchExecutor.executeNextSearchIfExists();
      }
   }

   /**
    * Null strings are ignored; other strings, duplicates included, are each queued as a separate
    * search.
    */
   @Override
   public void search(String contact) {
      if (contact != null) {
         if (searchExecutor != null) {
            searchExecutor.addNewSearch(contact);
         }
      }
   }

   /**
    * Called once right away, so the listener sees the current state without waiting for the next
    * data change.
    */
   public void setOnChangeListener(@Nonnull OnChangeListener onChangeListener) {
      this.onChangeListener = onChangeListener;
      onChangeListener.onChange();
   }

   public interface OnChangeListener {
      void onChange();
   }

   /**
    * Runs searches strictly one after another. Its list and timestamp are only touched on
    * localSearchQueue, which the assertions check. The head of searchStringList is the search in
    * progress, and a non-null lastSearchExecuteTime marks it as running.
    */
   public static class SearchExecutor {
      @Nullable
      private Date lastSearchExecuteTime = null;
      private SerialExecutionQueue localSearchQueue = new SerialExecutionQueue("localSearchQueue");
      private List<String> searchStringList = new ArrayList<>();
      @Nullable
      private ContactSearchLoader contactSearchLoader;

      public SearchExecutor(@Nullable ContactSearchLoader contactSearchLoader) {
         this.contactSearchLoader = contactSearchLoader;
      }

      public void destroy() {
         localSearchQueue.destroy(true);
      }

      public void addNewSearch(@Nonnull final String searchString) {
         // Adding and starting happen in one queued task, so they cannot interleave with a
         // completion.
         localSearchQueue.run(() -> {
            LOG.debug("locale contacts search requested: {}", searchString);
            searchStringList.add(searchString);
            executeSearchForNextItem();
         });
      }

      /**
       * Drops the head string, since that search has finished, and clears the timestamp so
       * executeSearchForNextItem can start the next string.
       */
      public void executeNextSearchIfExists() {
         localSearchQueue.run(() -> {
            if (searchStringList.size() > 0) {
               LOG.debug("locale contacts search completed: {}", searchStringList.get(0));
               searchStringList.remove(0);
            } else {
               LOG.debug("locale contacts search completed but no item found");
            }
            lastSearchExecuteTime = null;
            executeSearchForNextItem();
         });
      }

      /**
       * A search started 70,000 ms ago exceeds the 60,000 ms limit, so it is logged, the timestamp
       * is cleared and false is returned. The head string was not removed, so
       * executeSearchForNextItem then restarts that same string.
       */
      private boolean checkIfActiveSearchExists() {
         UniversalAssert.check(localSearchQueue.checkIfRunningSync());

         if (lastSearchExecuteTime != null) {
            long diff = (new Date()).getTime() - lastSearchExecuteTime.getTime();
            boolean isActiveSearch = diff <= MAX_SEARCH_EXECUTE_TIME_IN_MS;

            if (!isActiveSearch) {
               LOG.error("locale contacts search non-responding {}ms", diff);
               lastSearchExecuteTime = null;
            }
         }

         return (lastSearchExecuteTime != null);
      }

      private void executeSearchForNextItem() {
         UniversalAssert.check(localSearchQueue.checkIfRunningSync());

         if (checkIfActiveSearchExists()) {
            return;
         }

         // The head is only read here; it is removed when the loader reports completion.
         if (searchStringList.size() > 0) {
            String searchString = searchStringList.get(0);
            LOG.debug("locale contacts search starting: {}", searchString);

            // The timestamp is set only when a loader exists, so without one no search is ever
            // marked as running.
            if (contactSearchLoader != null) {
               lastSearchExecuteTime = new Date();
               contactSearchLoader.restart(searchString);
            }
         }
      }
   }

   /**
    * Base class for click listeners named in XML; the component that created the listener is set
    * on it after creation.
    */
   public static abstract class RecentContactsClickListener implements RecyclerViewAdapter.OnItemClickListener<ContactWrapper> {
      private RecentContactsComponent contactsComponent;

      public void setContactsComponent(RecentContactsComponent contactsComponent) {
         this.contactsComponent = contactsComponent;
      }

      public RecentContactsComponent getContactsComponent() {
         return contactsComponent;
      }
   }

   /**
    * Base class for custom adapters named in XML; it gets the owning component the same way, and
    * its model is replaced on each setDataSource.
    */
   public static abstract class RecentContactsAdapter extends ListItemAdapter<ContactWrapper> {
      private RecentContactsComponent contactsComponent;

      public void setContactsComponent(RecentContactsComponent contactsComponent) {
         this.contactsComponent = contactsComponent;
      }

      public RecentContactsComponent getContactsComponent() {
         return contactsComponent;
      }
   }

   /**
    * Draws each contact image. With a delegate, the item count, ids, items, view types and views
    * come from the delegate; without one, the plain list and the given layout are used.
    */
   public static class RecentContactImageItemAdapter extends ListItemAdapter<ContactWrapper> {
      private final ReusableViewItemAdapter<ContactWrapper> delegate;

      private int layout;

      public RecentContactImageItemAdapter(List<ContactWrapper>recentContactList, ReusableViewItemAdapter<ContactWrapper> itemAdapter, int layout) {
         // The delegate's model is read before it is set to recentContactList below, so the
         // superclass gets the model the delegate held beforehand.
         super((itemAdapter == null) ? recentContactList : itemAdapter.getModel());

         this.layout = layout;
         this.delegate = itemAdapter;
         if (delegate != null) {
            delegate.setModel(recentContactList);
         }
      }

      @Override
      public void setDataObject(View view, ContactWrapper dataObject, ContactWrapper highlightedDataObject) {
         Images.getContactImage(dataObject);

         // load the respective image into layout
         ImageView img = ((ImageView) view.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.contact_image_material_design : R.id.contact_image));
         View absentState = view.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.absentState_material_design : R.id.absentState);
         ContactViewHelper vh = new ContactViewHelper(dataObject);
         vh.setAbsentStateImage(absentState);

         TextView initial = ((TextView) view.findViewById(FeatureUtils.isMaterialDesignEnabled() ? com.panasonic.ucpro2.R.id.initials_material_design : R.id.initials));
         // The initials text is cleared before setContactImage, so a reused view does not keep the
         // initials of its previous contact.
         initial.setText("");
         ContactViewItemAdapter.setContactImage(img, dataObject, false,
                                                FeatureUtils.isMaterialDesignEnabled());

         // The name view is optional; layouts without it only show the image.
         TextView bottomDisplayNameView = (TextView) view.findViewById(R.id.bottom_display_name);
         if (bottomDisplayNameView != null) {
            bottomDisplayNameView.setText(dataObject.getDisplayName());
         }

         // The delegate runs after the default binding, so it can overwrite anything set above.
         if (delegate != null) {
            delegate.setDataObject(view, dataObject, highlightedDataObject);
         }
      }

      @Override
      public View getView(ViewGroup container, int itemType) {
         if (delegate != null) {
            return delegate.getView(container, itemType);
         }

         // Inflated with no parent; the list component handles layout parameters.
         return LayoutInflater.from(container.getContext()).inflate(layout, null);
      }

      @Override
      public String getNoDataText() {
         if (delegate != null) {
            return delegate.getNoDataText();
         }
         // Without a delegate there is no empty-list text.
         return null;
      }

      @Override
      public int getCount() {
         if (delegate != null) {
            return delegate.getCount();
         }

         return super.getCount();
      }

      @Override
      public long getItemId(int position) {
         if (delegate != null) {
            return delegate.getItemId(position);
         }

         return super.getItemId(position);
      }

      @Nullable
      @Override
      public ContactWrapper getItem(int position) {
         if (delegate != null) {
            return delegate.getItem(position);
         }

         return super.getItem(position);
      }

      @Override
      public int getItemViewType(int position) {
         if (delegate != null) {
            return delegate.getItemViewType(position);
         }

         // Without a delegate every item has the fixed view type 11.
         return 11;
      }
   }
}
