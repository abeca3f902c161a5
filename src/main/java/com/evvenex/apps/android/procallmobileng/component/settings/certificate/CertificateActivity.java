/*
 * Displays an X.509 certificate passed as a serializable intent extra, in three sections: subject
 * fields, issuer fields and details. The page is built in onCreate from a SectionedListAdapter
 * whose sections are Rows adapters of label and value pairs, and it is added straight to the
 * content frame. createFragment gives no fragment.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.certificate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.model.CertificateWrapper;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelperMaterialDesign;
import com.evvenex.asnconnector.util.DateUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the subject, the issuer and the details of the certificate in the extra "certificateId".
 */
public class CertificateActivity extends AbstractActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The extra must hold an X509Certificate, or the cast throws ClassCastException.
		final CertificateWrapper certificate = new CertificateWrapper((X509Certificate) getIntent().getSerializableExtra("certificateId"));
		final X509Certificate x509 = certificate.getCertificate();
		final SectionedListAdapter adapter = new SectionedListAdapter();
		// The labels are the standard X.500 attribute short names: common name, organization,
		// organizational unit, locality, state or province, country and email.
		adapter.addSection(Localization.localize(R.string.settings_cert_subject), new Rows("CN", certificate.getSubjectCommonName(), "O", certificate.getSubjectCompany(),
				"OU", certificate.getSubjectDepartment(), "L", certificate.getSubjectCity(), "ST", certificate.getSubjectProvince(), "C", certificate.getSubjectCountry(),
				"E", certificate.getSubjectEmail()));
		adapter.addSection(Localization.localize(R.string.IDS_CERT_ISSUER), new Rows("CN", certificate.getIssuerCommonName(), "O", certificate.getIssuerCompany(),
				"OU", certificate.getIssuerDepartment(), "L", certificate.getIssuerCity(), "ST", certificate.getIssuerProvince(), "C", certificate.getIssuerCountry(),
				"E", certificate.getIssuerEmail()));
		// Detail rows; null or empty values are dropped by Rows.
		adapter.addSection(Localization.localize(R.string.settings_cert_details), new Rows(
				Localization.localize(R.string.settings_cert_fingerprint), certificate.getFingerPrint(),
				Localization.localize(R.string.settings_cert_valid_from), DateUtils.DAY_MONTH_YEAR_TIME_FORMATTER.format(x509.getNotBefore()),
				Localization.localize(R.string.settings_cert_valid_until), DateUtils.DAY_MONTH_YEAR_TIME_FORMATTER.format(x509.getNotAfter()),
				Localization.localize(R.string.settings_cert_serial), x509.getSerialNumber().toString(16).toUpperCase(),
				Localization.localize(R.string.settings_cert_public_key), certificate.getPublicKey(),
				Localization.localize(R.string.settings_cert_signature), x509.getSigAlgName() + "\n" + certificate.getSignature(),
				Localization.localize(R.string.settings_cert_signature_parameters), x509.getSigAlgParams() != null ? certificate.getSignatureAlgParams() : null));
		((FrameLayout) findViewById(R.id.content_frame)).addView(UIHelper.createReusableItemList(adapter, this));
	}

	@Override
	protected Fragment createFragment()
	{
		return null;
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}

	/** Label and value pairs; pairs without a value are left out. */
	private static class Rows extends ListItemAdapter<String[]>
	{
		private final UIHelperMaterialDesign design = new UIHelperMaterialDesign(UIHelperMaterialDesign.TypeOfLayout.DEFAULT_LIST_ITEM);

		/**
		 * Takes labels and values alternately, so each label sits at an even index and its value
		 * right after it.
		 */
		Rows(String... labelsAndValues)
		{
			super(new ArrayList<>());
			final List<String[]> rows = getModel();
			for (int i = 0; i < labelsAndValues.length; i += 2)
			{
				// Example: ("CN", "host", "O", null) keeps one row, {"CN", "host"}.
				if (labelsAndValues[i + 1] != null && !labelsAndValues[i + 1].isEmpty())
				{
					rows.add(new String[] {labelsAndValues[i], labelsAndValues[i + 1]});
				}
			}
		}

		@Override
		public View getView(ViewGroup parent, int viewType)
		{
			return LayoutInflater.from(parent.getContext()).inflate(design.getLayoutResourceId(), parent, false);
		}

		@Override
		public void setDataObject(View view, String[] row, String[] previousRow)
		{
			final TextView header = view.findViewById(design.getHeaderResourceId());
			design.showThisViewForMaterialDesign(header);
			design.RemoveLeftSpace(view);
			// row[0] is the label shown as the header, and row[1] is the value shown as the
			// subtext.
			header.setText(row[0]);
			((TextView) view.findViewById(design.getSubtextResourceId())).setText(row[1]);
		}
	}
}
