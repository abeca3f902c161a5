/*
 * Shows how much data was received from the server for each key of a traffic map, together with
 * the total and each key's share. onCreateView builds a single section whose rows are indices into
 * sorted, then registers a listener on the app connector. Each traffic event copies the map and
 * sorts its keys by size, largest first, with ties in key order. The event then, on the UI thread,
 * replaces the map, the total and the sorted keys, updates the section title and refreshes the
 * list. Rows read both sorted and originalTrafficMap, so the two are always replaced together on
 * the UI thread. The listener is removed in onDestroyView.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.datausage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.adapter.IndexItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.connection.WebServiceConnector.TrafficMetric;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.util.ByteUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUsageFragment extends AbstractFragment
{
    @Nonnull
    private final static Logger LOG = LoggerFactory.getLogger(DataUsageFragment.class);

    /**
     * Component responsible to aggregate and display the data.
     */
    private RecyclerViewComponent             listComponent;

    /**
     * The adapter for the list view.
     */
    private SectionedListAdapter              adapter;

    /**
     * The sorted list that represents the data.
     */
    private ArrayList<String>                 sorted;

    /**
     * The listener for traffic events.
     */
    private WebServiceConnectorListenerAdapter            listener;

    /**
     * The section in the list view that displays the data.
     */
    private SectionedListAdapter.Section      section;

    /**
     * The overall count over all the traffic map data.
     */
    private long                              overallCount;

    /**
     * The unmodified traffic map that represents the data.
     */
    private TreeMap<String, TrafficMetric> originalTrafficMap;

    public DataUsageFragment()
    {
        // Starting with an empty list makes getCount return 0 until the first traffic event.
        // Because of that, setDataObject is never called while originalTrafficMap is still null.
        this.sorted = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        adapter = new SectionedListAdapter();
        final UIHelperMaterialDesign uiHelperMaterialDesign = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.DEFAULT_LIST_ITEM);
        section = adapter.addSection("IDS_DATA_USAGE", true, -2, true, new IndexItemAdapter() {
            @Override
            public void setDataObject(@Nonnull View root,
                                      @Nonnull Integer index,
                                      Integer previousDataObject)
            {
                // The row index selects a key from sorted, and that key looks up its metric in the
                // map captured by the same event.
                final String op = sorted.get(index);

                TrafficMetric x = originalTrafficMap.get(op);
                // If the key or its metric is missing, the error is logged and the row keeps
                // whatever text it had before.
                if (  op != null
                   && x != null)
                {
                    final TextView header = root.findViewById(uiHelperMaterialDesign.getHeaderResourceId());
                    final TextView subtext = root.findViewById(uiHelperMaterialDesign.getSubtextResourceId());

                    uiHelperMaterialDesign.showThisViewForMaterialDesign(header);
                    uiHelperMaterialDesign.RemoveLeftSpace(root);

                    // The header shows the key followed by its metric count, e.g. "key    (3)".
                    header.setText(op + "    (" + x.count + ")");
                    // Converting the size to double makes this floating point division; e.g. size
                    // 250 of a total of 1000 gives 25.0, shown as "25%". Integer division would
                    // give 0 for every key except one holding the whole total.
                    double percentage = Double.valueOf(x.size) / overallCount * 100;
                    int result = (int) Math.round(percentage);
                    String text = ByteUtil.prettyString(x.size) + " (" + result + "%)";
                    subtext.setText(text);
                }
                else
                {
                    LOG.error("DataUsageFragment.setDataObject: op is null.");
                }
            }

            @Override
            public View getView(ViewGroup parent, int position)
            {
                // The row is inflated without a parent, so it gets no layout params from the list.
                final View root = LayoutInflater.from(parent.getContext())
                                                .inflate(uiHelperMaterialDesign.getLayoutResourceId(), null);
                return root;
            }

            @Override
            public int getCount()
            {
                return sorted == null ? 0 : sorted.size();
            }

            @Override
            public int getItemViewType(int position)
            {
                return 24;
            }
        });

        listComponent = UIHelper.createReusableItemList(adapter, container.getContext());

        // Dividers are added only when an activity is attached and the non material design layout
        // is used.
        if (getFragmentActivity() != null && !FeatureUtils.isMaterialDesignEnabled())
        {
            listComponent.addItemDecoration(adapter.getDividerDecoration(getFragmentActivity(), Constants.PADDING_XXS));
        }
        else
        {
            LOG.error(DataUsageFragment.class.getCanonicalName() + ".onCreateView: getFragmentActivity() is null.");
        }

        listener = new WebServiceConnectorListenerAdapter()
        {
            @Override
            public void trafficOccured(TreeMap<String, TrafficMetric> traffic)
            {
                if (null != listComponent)
                {
                    // The event's map is copied, so later changes to the connector's map cannot
                    // affect the sort or the rows that are bound from this copy.
                    TreeMap<String, TrafficMetric> result = new TreeMap<>(traffic);

                    // Sort keys by traffic size descending, ties by key
                    ArrayList<String> sortedKeys = new ArrayList<>(result.keySet());
                    // Keys are sorted by size, largest first, with equal sizes ordered by key;
                    // e.g. sizes a=500, b=900, c=500 sort as b, a, c.
                    Collections.sort(sortedKeys, (lhsKey, rhsKey) ->
                    {
                        TrafficMetric lhsTrafficMetric = result.get(lhsKey);
                        TrafficMetric rhsTrafficMetric = result.get(rhsKey);

                        if (  null != lhsTrafficMetric
                         &&   null != rhsTrafficMetric)
                        {
                            if (0 == (lhsTrafficMetric.size - rhsTrafficMetric.size))
                            {
                                return lhsKey.compareTo(rhsKey);
                            }

                            // Only the sign of the long size difference is used, giving -1 or 1.
                            return ((lhsTrafficMetric.size - rhsTrafficMetric.size) < 0) ? 1 : -1;
                        }
                        else
                        {
                            LOG.error("DataUsageFragment.trafficOccured: lhsTrafficMetric is null. Or rhsTrafficMetric is null.");

                            return -1;
                        }
                    });
                    // Sorting runs on the calling thread, but the fields are replaced on the UI
                    // thread. This satisfies the assert in countOverAllTraffic and keeps row
                    // binding from seeing a half-updated state.
                    UIThread.run(() ->
                    {
                        originalTrafficMap = result;

                        // The total must be updated before the list is notified, because the row
                        // percentages divide by it.
                        countOverAllTraffic(result);
                        sorted = sortedKeys;

                        Date date = ProcallApp.getInstance().getConnector().getLoginDate();
                        String text;
                        // Without a login date, a fixed placeholder is shown instead of a
                        // formatted date.
                        if (null == date)
                        {
                            text = "NOT_CONNECTED";
                        }
                        else
                        {
                           text = DateUtils.DAY_MONTH_YEAR_TIME_FORMATTER.format(date);
                        }
                        // The title shows the formatted total, then fixed German text. That text
                        // says the value covers data received from the server since the login time
                        // shown, and that media data is not included.
                        section.setTitle(ByteUtil.prettyString(overallCount)
                                         + "\n\nDieser Wert umfasst die vom Server über "
                                         + "WLAN oder das Datennetz empfangene und dekomprimierte Datenmenge seit der Anmeldung am "
                                         + text
                                         + "\n\nMediendaten (für Audio/Video oder Softphone) sind in dieser Menge nicht enthalten.");
                        // The list is refreshed only after the map, the total, the keys and the
                        // title have all been replaced.
                        listComponent.notifyDataSetChanged(true);
                    });
                }
            }
        };
        // Registration here is undone in onDestroyView; each new view creates a new listener and
        // stores it in the field.
        ProcallApp.getInstance().getConnector().addListener(listener);

        return listComponent;
    }

    /**
     * Counts up the overall count of traffic data. The UIThread MUST be used!
     * @param treeMap The Treemap that contains all the data we want to get the sum of.
     */
    private void countOverAllTraffic(@Nonnull TreeMap<String, TrafficMetric> treeMap)
    {
        UniversalAssert.check(UIThread.isRunningInUIThread());

        // The total is the sum of all metric sizes, kept in a long; an empty map gives 0.
        long count = 0;
        for (TrafficMetric trafficMetric : treeMap.values())
        {
            count += trafficMetric.size;
        }
        overallCount = count;
    }

    @Override
    public void onDestroyView()
    {
        // The listener is null if a view was never created, so there is nothing to remove.
        if (null != listener)
        {
            ProcallApp.getInstance().getConnector().removeListener(listener);
        }
        super.onDestroyView();
    }
}
