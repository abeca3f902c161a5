/*
 * Wraps a RecyclerView and a no-data label, both found by id inside this layout, and forwards
 * scroll, decoration, listener and adapter calls to the list. Whenever the adapter is set or rows
 * attach or detach, noDataIndication decides whether the list counts as empty, shows or hides the
 * label and tells registered listeners. Exceptions thrown during layout, drawing or touch handling
 * are caught and the list is reset. A scroll-to-bottom request passed to notifyDataSetChanged is
 * held in a flag and carried out at the next layout pass.
 */
package com.evvenex.apps.android.procallmobileng.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.decoration.DividerItemDecoration;
import com.evvenex.apps.android.procallmobileng.model.DataObjectViewHolder;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecyclerViewComponent extends RelativeLayout {
    public static int NONE_ITEM_TYPE;
    protected static Logger LOG = LoggerFactory.getLogger(RecyclerViewComponent.class);

    /**
     * Fired on every no-data evaluation, not only when the state changes; each evaluation made
     * with an adapter set fires one of the two.
     */
    public interface RecyclerViewComponentListener {
        void noDataDisplayed();

        void dataDisplayed();
    }

    /**
     * Listeners are called in order of registration, and adding the same one twice makes it fire
     * twice.
     */
    @Nonnull
    private ArrayList<RecyclerViewComponentListener> listeners = new ArrayList<>();

    private CustomRecyclerView listView;
    private TextView noDataIndicationTextView;

    /**
     * Pending scroll-to-bottom request, set through notifyDataSetChanged and cleared by the next
     * onLayout.
     */
    private boolean scrollDown = false;

    public RecyclerViewComponent(final Context context) {
        super(context);
        init();
    }

    public RecyclerViewComponent(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewComponent(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public View getListChildAt(final int index) {
        return getListView().getChildAt(index);
    }

    public void addOnItemTouchListener(@Nonnull final RecyclerView.OnItemTouchListener listener) {
        getListView().addOnItemTouchListener(listener);
    }

    public void addOnScrollListener(@Nonnull final RecyclerView.OnScrollListener listener) {
        getListView().addOnScrollListener(listener);
    }

    public int findFirstVisibleItemPosition() {
        if (getListView().getLayoutManager() != null) {
            // Assumes the layout manager is a LinearLayoutManager; -1 means none has been set.
            return ((LinearLayoutManager) getListView().getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            LOG.error("RecyclerViewComponent.findFirstVisibleItemPosition: getListView().getLayoutManager() is null.");
            return -1;
        }
    }

    public void forceRedraw() {
        UIThread.run(() -> {
            if (getAdapter() != null) {
                // Because getAdapter returns a RecyclerViewAdapter, this calls the overload that
                // re-sets the list's adapter, which rebinds the rows and reruns the no-data check.
                setAdapter(getAdapter());
            } else {
                LOG.error("RecyclerViewComponent.forceRedraw: getAdapter() is null.");
            }
        });
    }

    @Nullable
    public RecyclerViewAdapter getAdapter() {
        // Null until an adapter is set; an adapter of any other type makes this cast throw.
        return (RecyclerViewAdapter) getListView().getAdapter();
    }

    /**
     * Swaps the data source inside the current wrapper adapter rather than the wrapper itself, and
     * is ignored when no wrapper has been set.
     */
    public void setAdapter(@Nonnull final ReusableViewItemAdapter reusableViewItemAdapter) {
        if (getAdapter() == null)
            return;

        getAdapter().setAdapter(reusableViewItemAdapter);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (Exception e) {
            // Builds a diagnostic from the item count and, when there are items, the first item
            // and its class, then reports, logs and asserts before recovering.
            RecyclerViewAdapter adapter = getAdapter();
            String adapterString = "";

            if (adapter != null) {
                ReusableViewItemAdapter reusableViewItemAdapter = adapter.getAdapter();
                adapterString = "count:" + reusableViewItemAdapter.getCount();

                if (reusableViewItemAdapter.getCount() > 0) {
                    adapterString += " object:" + reusableViewItemAdapter.getItem(0).toString() + " class:" + reusableViewItemAdapter.getItem(0).getClass();
                }
            }

            ErrorReportUtil.sendProblemReport("RecyclerViewComponent caught and redo (detail:" + adapterString + ")", e);
            LOG.error("RecyclerViewComponent caught and redo (detail:" + adapterString + ")", e);
            UniversalAssert.check(false, "RecyclerViewComponent caught and redo");

            // Recovery resets the list and requests a non-immediate data refresh so the adapter is
            // rebound.
            listView.reset();
            notifyDataSetChanged(false);
        }

        // Runs whether or not the layout failed; scrollDown hands the scroll to UIThread.run and
        // the flag is cleared here.
        if (scrollDown) {
            scrollDown();
            scrollDown = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            if (getAdapter() != null) {
                // Draw failures are swallowed and logged together with the inner adapter's model.
                LOG.error("" + getAdapter().getAdapter().getModel(), e);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        try {
            result = super.onTouchEvent(event);
        } catch (Exception e) {
            LOG.error("RecyclerViewComponent.onTouchEvent: exception caught, list reset.", e);
            listView.reset();
            // After a failure the event is reported as handled.
            result = true;
        }

        return result;
    }

    @Nonnull
    private RecyclerView getListView() {
        // The list is looked up once and cached, so the attach listener below is registered only
        // on the first call. Any forwarding method called before the child views exist fails here.
        if (listView == null) {
            listView = findViewById(R.id.reuseableItemList);

            listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(final View view) {
                    // A row attaching may end an empty state, so the check reruns only while the
                    // label shows. A row detaching may start one, so it reruns only while the
                    // label is hidden.
                    if (getNotDataIndication().getVisibility() == VISIBLE) {
                        noDataIndication();
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(final View view) {
                    if (getNotDataIndication().getVisibility() == GONE) {
                        noDataIndication();
                    }
                }
            });
        }

        return listView;
    }

    private TextView getNotDataIndication() {
        if (noDataIndicationTextView == null) {
            noDataIndicationTextView = findViewById(R.id.noDataIndication);
        }
        // Below API 22 the label's oval background is tinted in code on every lookup.
        if (Build.VERSION.SDK_INT < 22) {
            Drawable d = getResources().getDrawable(R.drawable.oval);
            d.setColorFilter(Constants.TINT.getDefaultColor(), PorterDuff.Mode.SRC_IN);
            noDataIndicationTextView.setBackground(d);
        }
        return noDataIndicationTextView;
    }

    /**
     * Setting the list adapter is followed at once by a no-data check, so the label matches the
     * new data.
     */
    public void setAdapter(@Nonnull RecyclerViewAdapter adapter) {
        getListView().setAdapter(adapter);
        noDataIndication();
    }

    public void setLayoutManager(@Nonnull final LinearLayoutManager layoutManager) {
        getListView().setLayoutManager(layoutManager);
    }

    public void scrollDown() {
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                RecyclerViewAdapter adapter = getAdapter();
                if (adapter == null) return;

                // Targets the last row, using the wrapper adapter's item count at the time the
                // task runs.
                scrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    public void addItemDecoration(@Nonnull final DividerItemDecoration itemDecoration) {
        getListView().addItemDecoration(itemDecoration);
    }

    public void removeItemDecoration(@Nonnull final DividerItemDecoration itemDecoration) {
        getListView().removeItemDecoration(itemDecoration);
    }

    public int getListScrollY() {
        return getListView().getScrollY();
    }

    public void scrollToPosition(final int position) {
        getListView().scrollToPosition(position);
    }

    public void smoothScrollToPosition(final int position) {
        getListView().smoothScrollToPosition(position);
    }

    public void scrollToPositionWithOffset(final int position, final int offset) {
        // Same LinearLayoutManager assumption as findFirstVisibleItemPosition; without a manager
        // the call is only logged.
        if (getListView().getLayoutManager() != null) {
            ((LinearLayoutManager) getListView().getLayoutManager()).scrollToPositionWithOffset(position, offset);
        } else {
            LOG.error("RecyclerViewComponent.scrollToPositionWithOffset: getListView().getLayoutManager() is null.");
        }
    }

    public void stopScroll() {
        getListView().stopScroll();
    }

    public void setItemAnimator(@Nullable final RecyclerView.ItemAnimator itemAnimator) {
        getListView().setItemAnimator(itemAnimator);
    }

    public int getListChildCount() {
        return getListView().getChildCount();
    }

    public View getListChild(int id) {
        return getListView().getChildAt(id);
    }

    public void noDataIndication() {
        UIThread.runImmediately(new Runnable() {
            @Override
            public void run() {
                RecyclerViewAdapter adapter = getAdapter();
                if (adapter == null) return;

                String noDataIndicationText = adapter.getAdapter().getNoDataText();
                // The list counts as empty when there are no items or none of the attached rows is
                // visible. For example, three items whose row views are all GONE still count as
                // empty.
                boolean displayNoDataText = adapter.getItemCount() == 0 || !hasVisibleChildren();
                if (displayNoDataText) {
                    fireNoDataDisplayed();
                }
                else {
                    fireDataDisplayed();
                }

                // The label appears only when the list is empty and the adapter supplies non-empty
                // text. Listeners hear about the empty state even when no text is shown.
                boolean hasAdditionalData = !StringUtils.isNullOrEmpty(noDataIndicationText) && displayNoDataText;
                if (hasAdditionalData) {
                    // Visibility and text are written only when they differ from the current
                    // values.
                    if (getNotDataIndication().getVisibility() == GONE) {
                        getNotDataIndication().setVisibility(VISIBLE);
                    }
                    if (!getNotDataIndication().getText().equals(noDataIndicationText)) {
                        getNotDataIndication().setText(noDataIndicationText);
                    }
                } else if (getNotDataIndication().getVisibility() == VISIBLE) {
                    getNotDataIndication().setVisibility(GONE);
                }
            }
        });
    }

    private void fireNoDataDisplayed() {
        for(RecyclerViewComponentListener listener: listeners){
            listener.noDataDisplayed();
        }
    }

    private void fireDataDisplayed() {
        for(RecyclerViewComponentListener listener: listeners){
            listener.dataDisplayed();
        }
    }

    public void addListener(@Nonnull RecyclerViewComponentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@Nonnull RecyclerViewComponentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every attached child must carry a DataObjectViewHolder as its tag; the loop stops at the
     * first row whose item view is VISIBLE.
     */
    private boolean hasVisibleChildren() {
        boolean hasData = false;

        for (int i = 0; i < getListChildCount(); i++) {
            DataObjectViewHolder dataObjectViewHolder = (DataObjectViewHolder) getListChild(i).getTag();

            dataObjectViewHolder.getAdapter();
            if (dataObjectViewHolder.itemView.getVisibility() == VISIBLE) {
                hasData = true;
                break;
            }
        }
        return hasData;
    }

    public void notifyDataSetChanged(boolean immediately) {
        notifyDataSetChanged(immediately, false);
    }

    public void notifyDataSetChanged(boolean immediately, boolean scrollDown) {
        // The flag is OR-ed in, so a pending scroll request survives later calls that pass false
        // until onLayout consumes it.
        this.scrollDown |= scrollDown;

        final Runnable task = () -> {
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            } else {
                Log.w("Warning", "getAdapter == null");
            }
        };

        // immediately chooses UIThread.runImmediately over UIThread.run for the refresh.
        if (immediately) {
            UIThread.runImmediately(task);
        } else {
            UIThread.run(task);
        }
    }

    public boolean isAdapter(@Nonnull final Adapter adapter) {
        // Compares the inner data adapter by identity, not equality.
        return getAdapter() != null && getAdapter().getAdapter() == adapter;
    }

    private void init() {
    }

    public void setOnItemClickListener(@Nonnull RecyclerViewAdapter.OnItemClickListener listener) {
        // Has no effect until an adapter is set, so it must be called after setAdapter.
        if (getAdapter() != null) {
            getAdapter().setOnItemClickListener(listener);
        }
    }
}
