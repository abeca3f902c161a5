/*
 * Builds a settings list of the certificates read from Preferences, one row per certificate
 * showing its subject common name and issuer common name. readCerts fills wrapperList, and the
 * adapter is built around that same list, so every reload clears and refills it in place and then
 * notifies the list component. Tapping a row opens CertificateActivity with the certificate in the
 * intent. A long press asks for confirmation, deletes the certificate, rereads the store and
 * refreshes the list. Key store and certificate errors are shown as a Toast, and readCerts must
 * run on the UI thread.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.certificate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.decoration.DividerItemDecoration;
import com.evvenex.apps.android.procallmobileng.model.CertificateWrapper;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateOverviewFragment extends AbstractFragment
{
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(CertificateOverviewFragment.class);

    /**
     * Reusable recycler view component.
     */
    private RecyclerViewComponent                listComponent;
    /**
     * Wrapper list of certificates.
     */
    private ArrayList<CertificateWrapper>        wrapperList;

    /**
     * Returns the list component as the fragment's view, or null when no activity is attached or
     * reading the certificates fails. readCerts runs before the adapter is created because the
     * adapter is given wrapperList, which is still null until the first read.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // Without an activity there is no context for the list, dialogs or Toasts, so no view
            // is built.
            if (null == getFragmentActivity())
            {
                return null;
            }
            // The same helper instance supplies the layout id used in getView and the header and
            // subtext ids used in setDataObject, so inflated rows and bound ids always match.
            final UIHelperMaterialDesign uiHelperMaterialDesign = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.DEFAULT_LIST_ITEM);

            //read certificates
            readCerts();

            //create component
            listComponent = UIHelper.createReusableItemList(new ListItemAdapter<CertificateWrapper>(this.wrapperList)
            {
                // Binds one wrapper to a row: the header shows the subject common name in the tint
                // colour, and the subtext shows the localized issuer label, ": " and the issuer
                // common name, e.g. "<label>: Root CA".
                @Override
                public void setDataObject(@Nonnull View root,
                                          @Nonnull CertificateWrapper op,
                                          @Nonnull CertificateWrapper previousDataObject)
                {
                    final TextView header = root.findViewById(uiHelperMaterialDesign.getHeaderResourceId());
                    header.setTextColor(Constants.TINT);
                    header.setText(op.getSubjectCommonName());
                    uiHelperMaterialDesign.showThisViewForMaterialDesign(header);
                    ((TextView) root.findViewById(uiHelperMaterialDesign.getSubtextResourceId()))
                        .setText(Localization.localize(R.string.IDS_CERT_ISSUER) + ": " + op.getIssuerCommonName());
                }

                @Override
                public View getView(@Nonnull ViewGroup parent, int position)
                {
                    // Inflates with attachToRoot false so the list attaches the row itself; the
                    // layout params make each row full width and only as tall as its content.
                    View result = inflater.inflate(uiHelperMaterialDesign.getLayoutResourceId(), parent, false);
                    result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
                    return result;
                }

                @Override
                public int getItemViewType(int position)
                {
                    // Every row reports the same view type, so all rows share one pool of recycled
                    // views.
                    return 24;
                }
            }, getFragmentActivity());

            // Dividers are added only for the non material design layout.
            if (!FeatureUtils.isMaterialDesignEnabled())
            {
                DividerItemDecoration itemDecorator = new DividerItemDecoration(getFragmentActivity(), 1);
                listComponent.addItemDecoration(itemDecorator);
            }

            listComponent.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, Object modelObject)
                {
                    // The activity may have been detached between building the list and the click,
                    // so the launch is skipped in that case.
                    if (null != getFragmentActivity())
                    {
                        Intent intent = new Intent(getFragmentActivity(), CertificateActivity.class);
                        // The value of getCertificate() is passed under the key "certificateId".
                        intent.putExtra("certificateId", ((CertificateWrapper) modelObject).getCertificate());
                        getFragmentActivity().startActivity(intent);
                    }
                }

                @Override
                public void onItemLongClick(View view, Object modelObject)
                {
                    // The confirmation dialog needs the hosting abstract activity, so a long press
                    // does nothing without one.
                    if (null != getAbstractActivity())
                    {
                        UIHelper.showConfirmationModalDialog(getAbstractActivity(),
                                                             R.string.IDS_DELETE_CERTIFICATE,
                                                             R.string.IDS_OK,
                                                             R.string.IDS_CANCEL,
                                                             new UIHelper.ModalDialogCallableAdapter()
                                                             {
                                                                 @Override
                                                                 public boolean pressed(DialogInterface dialog,
                                                                                        int returnValue)
                                                                 {
                                                                     // Only the positive button deletes; any other button
                                                                     // leaves the store and the list unchanged.
                                                                     if (DialogInterface.BUTTON_POSITIVE == returnValue)
                                                                     {
                                                                         try
                                                                         {
                                                                             // The order matters: delete from the store, reread
                                                                             // so the shared list matches the store, then notify.
                                                                             // Notifying before the reread would leave the
                                                                             // deleted row on screen.
                                                                             Preferences.deleteCertificate((CertificateWrapper) modelObject);
                                                                             readCerts();
                                                                             listComponent.notifyDataSetChanged(true);
                                                                         }
                                                                         catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e)
                                                                         {
                                                                            // If deleting or reloading fails, the failure is
                                                                            // shown to the user and the list is not refreshed.
                                                                            e.printStackTrace();
                                                                            if (null != getFragmentActivity())
                                                                            {
                                                                                Toast.makeText(getFragmentActivity(), e.toString(), Toast.LENGTH_LONG).show();
                                                                            }
                                                                         }
                                                                     }
                                                                     return true;
                                                                 }
                                                             },
                                                             true);
                    }
                }
            });

            // The list component itself is the fragment's root view.
            return listComponent;
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e)
        {
            // On a key store or certificate error, the error is shown and no view is returned.
            e.printStackTrace();
            if (null != getFragmentActivity())
            {
                Toast.makeText(getFragmentActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
            // With no view returned, the fragment shows nothing after a failed read.
            return null;
        }
    }

    /**
     * Reads all certificates.
     */
    private void readCerts() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
    {
        // wrapperList is the list the adapter binds from on the UI thread, so it may only be
        // changed there; the assert stops calls from other threads.
        UniversalAssert.check(UIThread.isRunningInUIThread());

        // The certificates are fetched before the list is cleared, so if reading throws, the rows
        // already shown are kept.
        List<X509Certificate> certificates = Preferences.getStoredCertificates();

        // Create the list once and reuse it, since the adapter holds the same instance.
        if(this.wrapperList == null)
        {
            this.wrapperList = new ArrayList<>();
        }
        else
        {
            this.wrapperList.clear();
        }

        // Each stored certificate becomes one wrapper, in the order the store returns them; an
        // empty store gives an empty list and no rows.
        for (X509Certificate certificate : certificates)
        {
            this.wrapperList.add(new CertificateWrapper(certificate));
        }
    }
}
