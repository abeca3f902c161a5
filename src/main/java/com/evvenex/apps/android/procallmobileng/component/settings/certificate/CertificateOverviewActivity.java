/*
 * Screen that hosts a new CertificateOverviewFragment, created on each createFragment call; it
 * adds no fragment arguments.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.certificate;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

public class CertificateOverviewActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new CertificateOverviewFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
