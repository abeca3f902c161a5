package com.evvenex.apps.android.procallmobileng.component.settings.version;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.IndexItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionFragment extends Fragment
{

    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(VersionFragment.class);

    /**
     * Written only by the login callback on the UI thread and read when row 1 is bound; it is null
     * until the first reported login.
     */
    private String serverVersion;

    private RecyclerViewComponent listComponent;
    private WebServiceConnectorListenerAdapter listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        listener = new WebServiceConnectorListenerAdapter()
        {
            @Override
            public void logInSucceeded(final AsnContact contact, final AsnNegotiateServerConnectionResult negotiateServerConnectionResult, @Nullable AsnConfigSTUNandTURNList configSTUNandTURNList, boolean isFirstLogin)
            {
                UIThread.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AsnOptionalParamChoice asnChoice = AsnOptionalParamUtil.getParamValue("serverVersion", negotiateServerConnectionResult.getOptionalParams());
                        // Falls back to the literal "unknown" when the negotiation result carries
                        // no such parameter.
                        serverVersion = asnChoice!=null?asnChoice.getStringdata():"unknown";
                        // The list does not exist yet if the login arrives before onCreateView;
                        // the stored value is then picked up when the rows are first bound.
                        if(listComponent!=null)
                            listComponent.notifyDataSetChanged(true);
                    }
                });
            }
        };
        // Registered here and removed in onDestroy, so the listener lives as long as the fragment,
        // across any recreation of its view.
        ProcallApp.getInstance().addConnectionListener(listener);
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before super so that no further login callbacks reach a destroyed fragment.
        ProcallApp.getInstance().removeConnectionListener(listener);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();

        // Without an attached activity no view is built, and listComponent keeps whatever value it
        // had.
        if(activity==null)
            return null;

        final UIHelperMaterialDesign uiHelperMaterialDesign = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.DEFAULT_LIST_ITEM);

        SectionedListAdapter sectionedAdapter = new SectionedListAdapter();
        // IndexItemAdapter(2) gives two rows, indices 0 and 1, which the switch below fills.
        sectionedAdapter.addSection(Localization.localize(R.string.IDS_VERSION_INFO), true, -2, true, new IndexItemAdapter(2){
            @Override
            public void setDataObject(View layout, Integer index, Integer sectionIndex) {

                TextView header = layout.findViewById(uiHelperMaterialDesign.getHeaderResourceId());
                header.setTextColor(Constants.TINT);
                TextView subtext = layout.findViewById(uiHelperMaterialDesign.getSubtextResourceId());
                uiHelperMaterialDesign.showThisViewForMaterialDesign(header);
                uiHelperMaterialDesign.RemoveLeftSpace(layout);

                switch (index){
                    case 0:
                        header.setText(Localization.localize(R.string.IDS_APP_VERSION));
                        try {
                            // The version name comes from the package manager for the app's own
                            // package; on NameNotFoundException the subtext is left as it was.
                            subtext.setText(ProcallApp.getInstance().getPackageManager().getPackageInfo(ProcallApp.getInstance().getPackageName(), 0).versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        break;
                    case 1:
                        header.setText(Localization.localize(R.string.IDS_ACTUAL_UC_VERSION));
                        // Read at bind time, so each notifyDataSetChanged from the login callback
                        // shows the latest value.
                        subtext.setText(VersionFragment.this.serverVersion);
                        break;
                }
            }

            @Override
            public View getView(ViewGroup parent, int viewType) {
                // Inflated with a null parent, so layout params from the RecyclerView are not
                // applied at inflation.
                return LayoutInflater.from(parent.getContext()).inflate(uiHelperMaterialDesign.getLayoutResourceId(), null);
            }

            @Override
            public int getItemViewType(int index) {
                // Both rows report the same view type, so they share one layout and can reuse each
                // other's views.
                return 24;
            }

        });
        // The footer joins two localized strings with a newline.
        sectionedAdapter.addFooter(Localization.localize(R.string.IDS_COPYRIGHT_NOTICE) + "\n" + Localization.localize(R.string.IDS_DEVELOPED_BY_ESTOS_WITHOUT_PLACEHOLDER), true, -2, true);
        listComponent = UIHelper.createReusableItemList(sectionedAdapter, activity);
        // A divider decoration is added only when material design is off.
        if(!FeatureUtils.isMaterialDesignEnabled())
            listComponent.addItemDecoration(sectionedAdapter.getDividerDecoration(activity, 0));
        return listComponent;
    }
}
