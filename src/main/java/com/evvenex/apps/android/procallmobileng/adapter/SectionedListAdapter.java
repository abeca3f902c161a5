/*
 * Merges several child adapters into one flat list, where each section adds a header row followed
 * by the rows of its child adapter. The list can be driven by a ListView through getView(position,
 * convertView, parent), or in the RecyclerView style through getView(parent, viewType) followed by
 * setDataObject. Sections live in one ordered list that the private HeaderAdapter also receives,
 * and HeaderAdapter inflates and binds every header row. The position methods (getItem,
 * getItemViewType, getSectionForItem, the translate methods) all walk that list and subtract each
 * section's child count plus one for its header. A view type is stored as the section number times
 * 100 plus the child's own view type. The main addSection overload registers an observer on each
 * new child adapter, so a change in any child calls notifyDataSetChanged on the merged list.
 */
package com.evvenex.apps.android.procallmobileng.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.decoration.DividerItemDecoration;
import com.evvenex.apps.android.procallmobileng.model.DataObjectViewHolder;
import com.evvenex.apps.android.procallmobileng.utils.Calculation;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dividerViewType = 0
 * ReusableViewItemAdapter values are ranging from 0-99 (dividerViewType -> 100-200 ...)
 * <p/>
 * <p/>
 * SectionListAdapter is appropriate in case of a merged listview which has divided groups
 */
public class SectionedListAdapter extends BaseAdapter implements ReusableViewItemAdapter {

    /**
     * Shared with the nested HeaderAdapter, which logs a warning here when it has no section list
     * to search.
     */
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(SectionedListAdapter.class);
    /**
     * A header row reports this value plus 100 times its section number, and every header check
     * compares viewType % 100 with it. A child adapter row that used the same value would be taken
     * for a header.
     */
    public static final int TYPE_SECTION_HEADER = RecyclerViewComponent.NONE_ITEM_TYPE;
    /**
     * The order of this list is the order of the rows. Each entry gives one header row plus the
     * rows of its adapter, and sections without an adapter are skipped by the position walks.
     */
    @Nonnull
    private final List<Section> sections = new ArrayList<>();
    /**
     * Fake adapter and used to display headers (via assigning the Sections of the adapter as data)
     */
    @Nonnull
    private final HeaderAdapter headers;
    /**
     * The setter copies this into the HeaderAdapter too. When it is true, headers are hidden and
     * the divider decoration falls straight back to its default drawing.
     */
    private boolean hideAllSectionHeadersForMaterialDesign = false;

    /**
     * HeaderAdapter gets the same sections list, and getSections, removeSection and getSectionById
     * all reach the sections through it.
     */
    public SectionedListAdapter() {
        headers = new HeaderAdapter(sections);
    }

    /**
     * Adds a header-only section at the end. It is built as a Footer whose id is the header text,
     * and its stub adapter reports zero items, so it takes exactly one row. Duplicate ids are not
     * checked here and no change observer is registered.
     */
    public Section addFooter(@Nonnull String sectionHeader, boolean showTitle, int height, boolean removeLeftSpace) {
        final Section section = new Footer(sectionHeader);
        section.title = new StringDelegateAdapter(sectionHeader);
        section.showTitle = showTitle;
        section.setRemoveLeftSpace(removeLeftSpace);
        // getView returns null and setDataObject does nothing, because with a count of 0 no item
        // row is ever requested from this adapter.
        section.adapter = new SimpleItemAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public View getView(ViewGroup parent, int position) {
                return null;
            }

            @Override
            public void setDataObject(View view, Object le, Object model) {
            }
        };
        section.height = height;
        sections.add(section);
        return section;
    }

    /**
     * Appends a Footer-typed section with a real child adapter and a header height. Unlike the
     * main overload below, it neither looks up an existing id nor registers a change observer.
     * Because it is a Footer, HeaderAdapter never hides its header for being empty.
     */
    public Section addSection(@Nonnull String sectionHeader, boolean showTitle, int height, boolean removeLeftSpace, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        final Section section = new Footer(sectionHeader);
        section.title = new StringDelegateAdapter(sectionHeader);
        section.showTitle = showTitle;
        section.setRemoveLeftSpace(removeLeftSpace);
        section.adapter = sectionAdapter;
        section.height = height;
        sections.add(section);
        return section;
    }


    /**
     * Inserts at the end, with the header shown, under the caller's id. A second call with the
     * same id updates that section's adapter instead of adding a new one.
     */
    public Section addSection(@Nonnull String id, @Nonnull String title, @Nonnull ReusableViewItemAdapter adapter) {
        return addSection(id, sections.size(), title, true, adapter);
    }

    /**
     * The header text also serves as the id, so adding the same text twice updates the first
     * section rather than creating a second one.
     */
    public Section addSection(@Nonnull String sectionHeader, @Nonnull ReusableViewItemAdapter adapter) {
        return addSection(sectionHeader, sections.size(), sectionHeader, true, adapter);
    }


    /**
     * The single visible flag sets both whether the title is shown and whether the section is
     * visible. The random id means every call creates a new section.
     */
    public Section addSection(int index, @Nonnull StringDelegate title, @Nonnull ReusableViewItemAdapter adapter, boolean visible) {
        return addSection(UUID.randomUUID().toString(), index, title, visible, LayoutParams.WRAP_CONTENT, adapter, visible, null);
    }

    /**
     * The random id means each call inserts a new section at index with the title shown and a
     * height of WRAP_CONTENT.
     */
    public Section addSection(int index, @Nonnull StringDelegate title, @Nonnull ReusableViewItemAdapter adapter) {
        return addSection(UUID.randomUUID().toString(), index, title, true, adapter);
    }

    /**
     * Delegates to the id-based overload, so an existing id only has its adapter replaced and its
     * callback cleared, and then sets removeLeftSpace on whatever section comes back.
     */
    public Section addSection(@Nonnull String id, int index, @Nonnull String title, @Nonnull ReusableViewItemAdapter adapter, boolean removeLeftSpace) {
        final Section section = addSection(id, index, title, true, adapter);
        section.setRemoveLeftSpace(removeLeftSpace);
        return section;
    }

    /**
     * Creates a new Section with adapter at the end of the section list
     *
     * @param sectionHeader   displays the sectionTitle
     * @param showTitle       toggles the SectionTitle visibility
     * @param sectionAdapter  the sectionAdapter
     * @return the added Section
     */
    public Section addSection(@Nonnull String sectionHeader, boolean showTitle, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        // A fresh random id per call means the lookup in the main overload never matches, so this
        // always appends a new section.
        return addSection(UUID.randomUUID().toString(), sections.size(), new StringDelegateAdapter(sectionHeader), showTitle, LayoutParams.WRAP_CONTENT, sectionAdapter, true, null);
    }

    /**
     * Wraps the plain string in a StringDelegateAdapter and uses WRAP_CONTENT height with the
     * section visible.
     */
    public Section addSection(@Nonnull String id, int index, @Nonnull String sectionHeader, boolean showTitle, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        return addSection(id, index, new StringDelegateAdapter(sectionHeader), showTitle, LayoutParams.WRAP_CONTENT, sectionAdapter, true, null);
    }

    /**
     * Same as above, but takes a ready-made StringDelegate so the title can be computed each time
     * the header is bound.
     */
    public Section addSection(@Nonnull String id, int index, @Nonnull StringDelegate sectionHeader, boolean showTitle, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        return addSection(id, index, sectionHeader, showTitle, LayoutParams.WRAP_CONTENT, sectionAdapter, true, null);
    }

    /**
     * Appends a new, visible section with a shown title and a fixed header height, which
     * HeaderAdapter applies to the header row.
     */
    public Section addSection(@Nonnull String sectionHeader, int height, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        return addSection(UUID.randomUUID().toString(), sections.size(), new StringDelegateAdapter(sectionHeader), true, height, sectionAdapter, true, null);
    }

    /**
     * Like the previous overload, but the callback receives the header view each time
     * HeaderAdapter binds a visible header.
     */
    public Section addSection(@Nonnull String sectionHeader, int height, @Nonnull ReusableViewItemAdapter sectionAdapter, @Nullable Callback<View> sectionCallback) {
        return addSection(UUID.randomUUID().toString(), sections.size(), new StringDelegateAdapter(sectionHeader), true, height, sectionAdapter, true, sectionCallback);
    }

    /**
     * Appends a new visible section whose title visibility and header height are chosen by the
     * caller.
     */
    public Section addSection(@Nonnull String sectionHeader, boolean showTitle, int height, @Nonnull ReusableViewItemAdapter sectionAdapter) {
        return addSection(UUID.randomUUID().toString(), sections.size(), new StringDelegateAdapter(sectionHeader), showTitle, height, sectionAdapter, true, null);
    }

    /**
     * Every other id-based overload ends up here. An empty id throws. If a section with this id
     * already exists, only its adapter and callback are replaced: its title, visibility, height
     * and position stay the same, and no observer is attached to the new adapter. A new section is
     * inserted at index, or appended when index is at or past the end. For example, index 5 with
     * three sections appends.
     */
    public Section addSection(@Nonnull String id, int index, @Nonnull StringDelegate sectionHeader, boolean showTitle, int height, @Nonnull ReusableViewItemAdapter sectionAdapter, boolean sectionVisible, @Nullable Callback<View> sectionCallback) {
        if (id.isEmpty()) {
            throw new RuntimeException("id can not be null or empty");
        }
        final Section section = getSectionById(id);
        if (section != null) {
            // update adapter and callback
            section.adapter = sectionAdapter;
            section.callback = sectionCallback;
            return section;
        }

        final Section newSection = new Section(id);
        newSection.title = sectionHeader;
        newSection.showTitle = showTitle;
        newSection.adapter = sectionAdapter;
        newSection.visible = sectionVisible;
        newSection.height = height;
        newSection.callback = sectionCallback;

        // Any change in the child's data has to redraw the merged list, because header positions
        // and the total count depend on every child's count.
        sectionAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The notification is passed to UIThread.runImmediately instead of being called
                // directly from the child's observer callback.
                UIThread.runImmediately(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });

        if (index < sections.size()) {
            sections.add(index, newSection);
        }
        else {
            sections.add(newSection);
        }
        return newSection;
    }

    /**
     * Removes the Section from the sectionsList
     *
     * @param section to be removed
     * @return removed section - null if not removed
     */
    @Nullable
    public Section removeSection(Section section) {
        // Removes from the list held by HeaderAdapter. The section is returned whenever it and
        // that list are non-null, even if it was not in the list.
        if (section != null && headers.dataObject != null) {
            headers.dataObject.remove(section);
            return section;
        }
        return null;
    }

    /**
     * Replaces only the title text. showTitle is left as it was, so a hidden title stays hidden.
     * An index at or past the size only logs a warning.
     */
    public void setSectionHeader(int sectionIndex, @Nonnull String sectionHeader) {
        if (sectionIndex < sections.size()) {
            final Section section = sections.get(sectionIndex);
            section.title = new StringDelegateAdapter(sectionHeader);
        }
        else {
            Log.w("WARNING", "index out of sections size");
        }
    }

    /**
     * Returns the list held by HeaderAdapter rather than a copy, so changes to it change the rows
     * of this adapter.
     */
    @Nullable
    public List<Section> getSections() {
        return headers.dataObject;
    }

    /**
     * Matches by exact id. A null id finds nothing, because each section's id.equals(null) is
     * false.
     */
    @Nullable
    public Section getSectionById(@Nullable String id) {
        return headers.findSectionById(id);
    }

    @Nullable
    public Section getSectionByIndex(int index) {
        // Bounds are checked against the HeaderAdapter's count before the list is indexed, and out
        // of range gives null.
        if (index < headers.getCount()) {
            return headers.getItem(index);
        }
        return null;
    }

    /**
     * Example with section A holding 2 items and section B holding 3: position 0 is A itself,
     * positions 1–2 are A's items, position 3 is B, and position 4 becomes 4 - 3 = 1, which is B's
     * item 0. Positions past the last section give null.
     */
    @Override
    public Object getItem(int position) {
        // iterates over the sectionList
        for (final Section section : sections) {
            if (section.adapter == null) {
                continue;
            }

            final ReusableViewItemAdapter sectionAdapter = section.adapter;
            final int sectionNumberOfItems = sectionAdapter.getCount() + 1;
            // returns the section if we reach its header position
            if (position == 0) {
                return section;
            }
            else if (position < sectionNumberOfItems) {
                // Otherwise the item of the section is returned
                return sectionAdapter.getItem(position - 1);
            }
            else {
                // search in the next section
                position = position - sectionNumberOfItems;
            }
        }
        return null;
    }


    /* ##################################
     * ListAdapter Methods
     * ################
     * the viewType is composed of type = dividerViewType + viewType
     *
     */

    @Override
    public int getCount() {
        // Walks a copy of the list so that a section added or removed during the loop cannot break
        // the iteration.
        int count = 0;
        // make a copy of the sections for a save iterator access
        for (final Section s : new ArrayList<>(sections)) {
            if (s.getAdapter() != null) {
                count += s.getAdapter().getCount();
            }
        }
        // add count for all section headers
        return count + sections.size();
    }

    @Override
    public int getViewTypeCount() {
        // Each section reserves a block of 100 types. Two sections give 200, and no sections still
        // gives 1, because a count of 0 is not allowed.
        return Math.max(1, sections.size() * 100);
    }

    /**
     * Adds 100 for each skipped section with an adapter. With A(2) and B(3), position 4 fails the
     * first block of 3, drops to 1 with offset 100, and returns 100 plus B's type for its item 0.
     * A position past every section gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int dividerViewType = 0;
        for (final Section s : sections) {
            // skipp section without adapter
            if (s.adapter == null) {
                continue;
            }

            final ReusableViewItemAdapter sectionAdapter = s.adapter;
            final int sectionNumberOfItems = sectionAdapter.getCount() + 1;
            if (position == 0) {
                return dividerViewType + TYPE_SECTION_HEADER;
            }
            else if (position < sectionNumberOfItems) {
                return dividerViewType + sectionAdapter.getItemViewType(position - 1);
            }
            else {
                position = position - sectionNumberOfItems;
                dividerViewType += 100;
            }
        }
        return -1;
    }

    /**
     * Section headers (of every section: the view type modulo 100) are not enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // Only the low two digits say whether a row is a header. For example, a type of 100 +
        // TYPE_SECTION_HEADER is still a header and cannot be clicked.
        return getItemViewType(position) % 100 != TYPE_SECTION_HEADER;
    }

    /* ##########################################
	 * Callback (for GenericListView) Methods
	 * ##########################################
	 */

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // iterates over the sectionList (each section is a subView)
        int divider = 0;
        for (final Section section : sections) {
            // skipp sections without subView
            if (section.adapter == null) {
                continue;
            }

            final ReusableViewItemAdapter sectionAdapter = section.adapter;
            final int sectionNumberOfItems = sectionAdapter.getCount() + 1;
            View view = null;
            // A recycled view whose tag does not compare equal to the type of the requested row is
            // dropped, so the header or child inflates a fresh view.
            if (convertView != null && convertView.getTag() != Integer.valueOf(getItemViewType(position))) {
                convertView = null;
            }
            if (position == 0) {
                // The header row comes from HeaderAdapter, and clicking it refreshes the current
                // activity if one exists.
                view = headers.getView(divider, convertView, parent);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AbstractActivity currentActivity = ProcallApp.getInstance().getCurrentActivity();
                        if (currentActivity != null) {
                            currentActivity.refresh();
                        }
                    }
                });

            }
            else if (position < sectionNumberOfItems) {
                // Otherwise the sectionSubView is returned
                view = sectionAdapter.getView(position - 1, convertView, parent);
            }

            // After a view is created, the holder found in its tag is pointed at the adapter that
            // made it: the HeaderAdapter for position 0, otherwise the child. A view without a tag
            // gets that adapter as its tag instead.
            if (view != null) {
                if (view.getTag() != null) {
                    ((DataObjectViewHolder) view.getTag()).setAdapter(position == 0 ? headers : sectionAdapter);
                }
                else {
                    view.setTag(position == 0 ? headers : sectionAdapter);
                }
                return view;
            }

            // search in the next sectionSubView
            position = position - sectionNumberOfItems;
            divider++;
        }
        // Reached only when the position lies past every section.
        return null;
    }

    /* ##########################################
     * ReusableViewItem (for RecyclerView) Methods
     * ##########################################
     */
    @Override
    public @Nullable
    View getView(ViewGroup parent, int viewType) {
        // the viewType encodes the section (divider) and the viewType of the section adapter
        final int divider = viewType / 100;
        viewType = viewType % 100;

        // Every header row is built by the single HeaderAdapter no matter which section it belongs
        // to. The per-section content is applied later, when the section is bound to the header.
        if (viewType == TYPE_SECTION_HEADER) {
            final View viewHolder = headers.getView(parent, viewType);
            if (viewHolder.getTag() != null) {
                ((DataObjectViewHolder) viewHolder.getTag()).setAdapter(headers);
            }
            else {
                viewHolder.setTag(headers);
            }
            return viewHolder;
        }
        else {
            // Here divider indexes the full sections list, so the section is picked by its place
            // in that list.
            final Section section = sections.get(divider);
            final ReusableViewItemAdapter sectionAdapter = section.adapter;
            final View holder;

            if (sectionAdapter != null) {
                holder = sectionAdapter.getView(parent, viewType);
            }
            else {
                holder = null;
            }

            if (holder != null) {
                if (holder.getTag() != null) {
                    ((DataObjectViewHolder) holder.getTag()).setAdapter(sectionAdapter);
                }
                else {
                    holder.setTag(sectionAdapter);
                }
                // Views of a hidden section are switched to GONE, and a GONE view created for a
                // visible section is made VISIBLE again.
                if (!section.isVisible() && holder.getVisibility() == View.VISIBLE) {
                    holder.setVisibility(View.GONE);
                    LayoutHelper.setHeight(holder, 0);
                }
                else if (holder.getVisibility() == View.GONE) {
                    holder.setVisibility(View.VISIBLE);
                    LayoutHelper.setHeight(holder, LayoutParams.WRAP_CONTENT);
                }
                LayoutHelper.setHeight(holder, LayoutParams.WRAP_CONTENT);
                return holder;
            }
            return null;
        }
    }

    /**
     * @param view        the created View, its tag has to hold the viewHolder
     * @param dataObject  the dataObject
     * @param viewAdapter the viewAdapter
     */
    @Override
    public void setDataObject(View view, Object dataObject, Object viewAdapter) {
        // find the viewHolder for the view
        if (view.getTag() != null) {
            // bind the dataObject to the holder
            ((DataObjectViewHolder) view.getTag()).setDataObject(dataObject);
        }
        else {
            throw new RuntimeException("ViewHolder must exist");
        }
    }

    /**
     * The id is the hashCode of the item, so header rows take their id from the section id through
     * Section.hashCode. A position past the end gives -1.
     */
    @Override
    public long getItemId(int position) {
        final Object object = getItem(position);
        return object == null ? -1 : object.hashCode();
    }

    @Nonnull
    public DividerItemDecoration getDividerDecoration(@Nonnull Context context, int dividerMarginLeftInDp) {

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, 1) {
            @Override
            protected boolean draw(@Nonnull RecyclerView parent, int position) {
                // With all headers hidden, the section rules are skipped and the base decoration
                // decides.
                if (hideAllSectionHeadersForMaterialDesign) {
                    return super.draw(parent, position);
                }
                // skip sections and records
                if (position == 0) {
                    return false;
                }
                // skip section headers and the next record after a section header
                if (getItemViewType(position) % 100 == TYPE_SECTION_HEADER) {
                    return false;
                }
                // skip section headers and the next record after a section header
                if (getItemViewType(position + 1) % 100 == TYPE_SECTION_HEADER) {
                    return false;
                }
                // skip last item
                if (position == getCount() - 1) {
                    return false;
                }

                // The section's last item gets no divider. With A(2), position 2 maps to section
                // index 1, which equals A's count 2 - 1, so it returns false.
                final Section section = getSectionForItem(position);
                final int sectionIndex = translateToSectionIndex(position);
                // skip last item of a section
                if (section != null && section.getAdapter() != null && (section.getAdapter().getCount() - 1) == sectionIndex) {
                    return false;
                }
                // skip invisible sections
                if (section != null && !section.isVisible()) {
                    return false;
                }

                // DefaultDecorator
                final boolean drawByDefault = super.draw(parent, position);
                return drawByDefault;
            }

            @Override
            protected boolean draw(View view) {
                if (hideAllSectionHeadersForMaterialDesign) {
                    return super.draw(view);
                }
                // skip sections and records
                final DataObjectViewHolder holder = (DataObjectViewHolder) view.getTag();
                if (holder != null) {
                    int position = holder.getAdapterPosition();
                    final Section section = getSectionForItem(position);
                    final int sectionIndex = translateToSectionIndex(position);
                    // skip last item of a section
                    if (section != null && section.getAdapter() != null && (section.getAdapter().getCount() - 1) == sectionIndex) {
                        return false;
                    }

                    if (position == 0) {
                        return false;
                    }
                    // skip section headers and the next record after a section header
                    if (getItemViewType(position) % 100 == TYPE_SECTION_HEADER) {
                        return false;
                    }
                    // skip section headers and the next record after a section header
                    if (getItemViewType(position + 1) % 100 == TYPE_SECTION_HEADER) {
                        return false;
                    }
                    // skip last item
                    if (position == getCount() - 1) {
                        return false;
                    }

                    // skip invisible sections
                    if (section != null && !section.isVisible()) {
                        return false;
                    }
                }
                // DefaultDecorator
                final boolean drawByDefault = super.draw(view);
                return drawByDefault;
            }

        };
        dividerItemDecoration.setPadding(new Padding(this, dividerMarginLeftInDp));
        return dividerItemDecoration;
    }

    @Override
    public String getNoDataText() {
        return Localization.localize(R.string.IDS_NO_DATA_AVAILABLE);
    }

    /**
     * Maps an item row to the row of its section's header. With A(2) and B(3), row 5 gives 3, and
     * a row past the end gives -1.
     */
    @Override
    public int dependentIndexToUpdate(int modelIndex) {
        final Section section = getSectionForItem(modelIndex);
        if (section != null) {
            return translateStartIndex(section);
        }
        else {
            return -1;
        }
    }

    /**
     * This walks sections that have adapters and subtracts each one's row count. Example: A(2) and
     * B(3) give 5 - 3 = 2, and 2 < 4, so position 5 maps to B. It returns null when the position
     * lies beyond all sections.
     */
    @Nullable
    public Section getSectionForItem(int globalPosition) {
        for (final Section section : sections) {
            if (section.adapter == null) {
                continue;
            }

            final int sectionNumberOfItems = section.adapter.getCount() + 1;
            if (globalPosition < sectionNumberOfItems) {
                return section;
            }
            // search in the next section
            else {
                globalPosition = globalPosition - sectionNumberOfItems;
            }
        }
        return null;
    }

    /**
     * Counts only sections that have an adapter. With A(2) and B(3), row 5 gives 1, and a row past
     * the end gives -1.
     */
    public int getSectionIndexForItem(int globalPosition) {
        int divider = 0;
        for (final Section section : sections) {
            if (section.adapter == null) {
                continue;
            }

            final int sectionNumberOfItems = section.adapter.getCount() + 1;
            if (globalPosition < sectionNumberOfItems) {
                return divider;
            }
            // search in the next section
            else {
                globalPosition = globalPosition - sectionNumberOfItems;
                divider++;
            }
        }
        return -1;
    }

    /**
     * Translates the index in the section list to the index in the adapter list
     *
     * @param section       of interest
     * @param subItemNumber the model index within the section
     * @return the dependentIndexToUpdate, -1 if the section does not exist
     */
    public int translateIndex(int section, int subItemNumber) {
        if (section < 0) {
            return -1;
        }
        int startIndex = 0;
        int index = 0;
        for (final Section sec : sections) {
            // The match is tested before the null-adapter skip. A section without an adapter can
            // still be matched, and it adds nothing to the row counts that follow.
            if (index == section) {
                return (startIndex + subItemNumber) + 1;
            }
            if (sec.adapter == null) {
                continue;
            }

            index++;
            startIndex = startIndex + sec.adapter.getCount() + 1;
        }
        return -1;
    }


    /**
     * Translates the start index in the section list to the index in the adapter list
     *
     * @param sectionId the id of the section
     * @return the table index, -1 if the section does not exist
     */
    public int translateStartIndex(String sectionId) {
        int tableIndex = 0;
        for (final Section section : sections) {
            if (section.id.equals(sectionId)) {
                return tableIndex;
            }
            if (section.adapter == null) {
                continue;
            }

            tableIndex = tableIndex + section.adapter.getCount() + 1;
        }
        return -1;
    }

    /**
     * Translates the start index in the section list to the index in the adapter list
     *
     * @param section the section
     * @return the table index, -1 if the section does not exist
     */
    public int translateStartIndex(@Nullable Section section) {
        int tableIndex = 0;
        for (final Section sec : sections) {
            if (section != null && sec.id.equals(section.getId())) {
                return tableIndex;
            }
            if (sec.adapter == null) {
                continue;
            }

            tableIndex = tableIndex + sec.adapter.getCount() + 1;
        }
        return -1;
    }

    /**
     * Translates the start index in the section list to the index in the adapter list
     *
     * @param section the sections of the wanted section
     * @return the table index
     */
    public int translateStartIndex(int section) {
        int tableIndex = 0;
        for (int index = 0; index < section; index++) {
            final Section sec = headers.getItem(index);
            if (sec == null || sec.adapter == null) {
                continue;
            }

            tableIndex = tableIndex + sec.adapter.getCount() + 1;
        }
        return tableIndex;
    }

    /**
     * Turns a list row into an item index within its section. With A(2) and B(3), row 5 has its
     * header at 3, so 5 - 3 - 1 = 1. A header row itself gives -1.
     */
    public int translateToSectionIndex(int globalPosition) {
        final int dependentIndexToUpdate = dependentIndexToUpdate(globalPosition);
        if (dependentIndexToUpdate == globalPosition) {
            return -1;
        }
        return globalPosition - dependentIndexToUpdate - 1;
    }

    /**
     * Translates the section start index in the section list to the index in the adapter list
     *
     * @param section       of interest
     * @return array with the table index, 0 on failing
     */
    public int[] translateSectionIndexes(int section) {
        final Section sec = headers.getItem(section);
        int[] indexes = new int[1];

        // the first entry is the header row
        final int tableIndex = translateStartIndex(sec);

        if (sec != null) {
            final ReusableViewItemAdapter adapter = sec.getAdapter();
            if (adapter != null) {
                indexes = new int[adapter.getCount() + 1];
                for (int index = 1; index <= adapter.getCount(); index++) {
                    indexes[index] = index + tableIndex;
                }
            }
        }
        indexes[0] = tableIndex;

        return indexes;
    }

    /**
     * Stored on the HeaderAdapter, which uses it to decide whether headers of empty, non-Footer
     * sections stay visible.
     */
    public boolean isShowEmptySection() {
        return headers.showEmptySection;
    }

    public void setShowEmptySection(boolean showEmptySection) {
        this.headers.showEmptySection = showEmptySection;
    }

    public boolean isHideAllSectionHeadersForMaterialDesign() {
        return hideAllSectionHeadersForMaterialDesign;
    }

    /**
     * Written to both places, because the decoration reads the adapter's copy and the header
     * binding reads the HeaderAdapter's copy.
     */
    public void setHideAllSectionHeadersForMaterialDesign(boolean hideAllSectionHeadersForMaterialDesign) {
        this.hideAllSectionHeadersForMaterialDesign = hideAllSectionHeadersForMaterialDesign;
        this.headers.hideAllSectionHeadersForMaterialDesign = hideAllSectionHeadersForMaterialDesign;
    }

    /**
     * Returns the live sections list, and setModel ignores its argument.
     */
    @Override
    public List getModel() {
        return sections;
    }

    @Override
    public void setModel(List model) {
        // the model is the section list and is not replaced
    }

    /**
     * Only the items of visible sections, without section headers.
     *
     * @return count number of items.
     */
    public int getVisibleCount() {
        // Header rows and hidden sections are not counted. For example, visible A(2) and hidden
        // B(3) give 2.
        int itemNumber = 0;
        for (Section section : sections) {
            if (section.isVisible() && section.getAdapter() != null) {
                itemNumber = itemNumber + section.getAdapter().getCount();
            }
        }
        return itemNumber;
    }

    /**
     * Gives every row the same left padding, converted from dp to pixels once, when the decoration
     * is built.
     */
    public static class Padding implements DividerItemDecoration.Padding {

        private int paddingInPX = 0;
        private SectionedListAdapter adapter;

        public Padding(SectionedListAdapter adapter, int paddingLeftInDP) {
            this.adapter = adapter;
            paddingInPX = Calculation.dpToPixels(paddingLeftInDP);
        }

        @Override
        public int paddingLeft(int position) {
            return paddingInPX;
        }
    }


    /**
     * Lets a header title be produced each time the header is bound, rather than fixed when the
     * section is added.
     */
    public interface StringDelegate {
        String getString();
    }

    /**
     * Wraps a fixed string as a StringDelegate.
     */
    public static class StringDelegateAdapter implements StringDelegate {
        @Nonnull
        private String string;

        public StringDelegateAdapter(@Nonnull String string) {
            this.string = string;
        }

        @Nonnull
        public String getString() {
            return string;
        }
    }

    /**
     * Holds one block of rows: a header described by the title, height, showTitle and callback,
     * plus the rows of its child adapter. Two sections with the same id are equal and have the
     * same hash.
     */
    public static class Section {

        @Nonnull
        private final String id;
        // the title may be null
        @Nullable
        private StringDelegate title;
        @Nullable
        private ReusableViewItemAdapter adapter;
        @Nullable
        private Callback<View> callback;
        private boolean visible = true;
        private int height;
        private boolean showTitle;
        private boolean removeLeftSpace;

        public Section(@Nonnull String id) {
            this.id = id;
        }

        @Nonnull
        public String getId() {
            return id;
        }

        @Nonnull
        public String getTitle() {
            // A missing title gives an empty string, so HeaderAdapter leaves the header text
            // invisible.
            return title == null ? "" : title.getString();
        }

        /**
         * Leaves showTitle unchanged, whereas the StringDelegate overload below always turns
         * showTitle on.
         */
        public void setTitle(@Nonnull String title) {
            this.title = new StringDelegateAdapter(title);
        }

        public void setTitle(@Nonnull StringDelegate title) {
            this.title = title;
            this.showTitle = true;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public void setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
        }

        public boolean removeLeftSpace() {
            return removeLeftSpace;
        }

        public void setRemoveLeftSpace(boolean removeLeftSpace) {
            this.removeLeftSpace = removeLeftSpace;
        }

        /**
         * Used as the header row height, where 0 makes the header invisible but still laid out,
         * and WRAP_CONTENT is the default in most addSection overloads.
         */
        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Nullable
        public ReusableViewItemAdapter getAdapter() {
            return adapter;
        }

        public void setAdapter(@Nonnull ReusableViewItemAdapter adapter) {
            this.adapter = adapter;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Read when the header is bound, by the RecyclerView view creation and by the divider
         * decoration, so a change only shows once those views are rebound or redrawn.
         */
        public void setVisibility(boolean visible) {
            this.visible = visible;
        }

        @Override
        @Nonnull
        public String toString() {
            return getTitle();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof Section)) {
                return false;
            }

            final Section section = (Section) o;

            // Equality uses only the id, so the lookup in addSection and removal from the list
            // treat sections with the same id as one.
            return getId().equals(section.getId());

        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }
    }

    /**
     * Marker type created by addFooter and by the height-and-space addSection overload. The header
     * text becomes the id, and HeaderAdapter never hides these headers for being empty.
     */
    private static class Footer extends Section {

        public Footer(@Nonnull String sectionHeader) {
            super(sectionHeader);
        }
    }

    /**
     * Binds Section objects to header views for every section. Its data list is the adapter's own
     * sections list, and its two flags are set from the outer adapter.
     */
    private static class HeaderAdapter extends ListItemAdapter<Section> implements View.OnClickListener {

        private boolean showEmptySection = true;
        private boolean hideAllSectionHeadersForMaterialDesign = false;

        private HeaderAdapter(@Nonnull List<Section> dataObject) {
            super(dataObject);
        }

        @Override
        public View getView(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflates the material or the classic header layout, depending on the feature flag at
            // inflation time, with full width and wrap-content height.
            final View convertView = inflater.inflate(FeatureUtils.isMaterialDesignEnabled() ? R.layout.list_header_material_design : R.layout.list_header, parent, false);
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Clicking any header created here refreshes the current activity.
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void setDataObject(View holder, Section dataObject, Section viewAdapter) {

            boolean isFooterSection = !(dataObject instanceof Footer);
            // This local is true when the section has no adapter or an empty adapter. It hides the
            // field of the same name, which is read below as this.showEmptySection.
            boolean showEmptySection = (dataObject.getAdapter() == null || dataObject.getAdapter().getCount() == 0);
            // Material layouts hide the separator line for titles "FOOTER" and "IDS_MYSELF", and
            // hide the icon for the localized version-info title. A title of "IDS_LOGOUT" keeps
            // both, and removeLeftSpace also hides the icon.
            if (FeatureUtils.isMaterialDesignEnabled()) {
                View separatorLine = holder.findViewById(R.id.separator_line);
                ImageView imageView = (ImageView) holder.findViewById(R.id.imgItem);
                if (dataObject.title != null) {
                    if (!dataObject.title.getString().toString().equals("IDS_LOGOUT")) {
                        if (dataObject.title.getString().toString().equals("FOOTER")) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        else if (dataObject.title.getString().toString().equals("IDS_MYSELF")) {
                            separatorLine.setVisibility(View.GONE);
                        }
                        else if (dataObject.title.getString().toString().equals(Localization.localize(R.string.IDS_VERSION_INFO))) {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                    if (dataObject.removeLeftSpace()) {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
            // hide sectionHeaders of empty lists
            if (this.hideAllSectionHeadersForMaterialDesign || !dataObject.visible || (isFooterSection && showEmptySection && !this.showEmptySection)) {
                holder.setVisibility(View.GONE);
                LayoutHelper.setHeight(holder, 0);
            }
            else {
                final TextView textView = (TextView) holder.findViewById(R.id.text);
                final String sectionName = dataObject.getTitle();
                // The section's height is applied first, and a height of 0 keeps the row in place
                // but makes it invisible.
                LayoutHelper.setHeight(holder, dataObject.height);
                if (dataObject.height == 0) {
                    holder.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.setVisibility(View.VISIBLE);
                }
                // The title is localized only when it is non-empty and showTitle is set. Otherwise
                // the text view stays in place but invisible.
                if (sectionName.isEmpty() || !dataObject.showTitle) {
                    textView.setVisibility(View.INVISIBLE);
                }
                else {
                    textView.setText(Localization.localize(sectionName));
                    textView.setVisibility(View.VISIBLE);
                }
                // The section callback runs only for headers that were not collapsed, and it runs
                // after the title has been applied.
                if (dataObject.callback != null) {
                    dataObject.callback.call(holder);
                }
            }
        }

        /**
         * Scans in list order and returns the first match. A null id or a null list gives null,
         * and a null list also logs a warning.
         */
        @Nullable
        private Section findSectionById(@Nullable String id) {
            if (this.dataObject == null) {
                LOG.warn("SectionListAdapter: findSectionById: current dataObject == null");
                return null;
            }
            for (final Section section : this.dataObject) {
                if (section.id.equals(id)) {
                    return section;
                }
            }
            return null;
        }

        /**
         * Every header has the same type here, and the outer adapter adds the section offset to
         * it.
         */
        @Override
        public int getItemViewType(int dividerViewType) {
            return TYPE_SECTION_HEADER;
        }

        /**
         * The listener attached when a header view is inflated; it asks the current activity, if
         * any, to refresh.
         */
        @Override
        public void onClick(View v) {
            final AbstractActivity currentActivity = ProcallApp.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.refresh();
            }
        }

        @Override
        public String getNoDataText() {
            return Localization.localize(R.string.IDS_NO_DATA_AVAILABLE);
        }
    }

}
