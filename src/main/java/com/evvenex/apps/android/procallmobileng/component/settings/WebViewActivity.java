/*
 * Supplies a WebViewFragment through createFragment and passes it no extra arguments.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

public class WebViewActivity extends AbstractActivity {


    @Override
    protected Fragment createFragment() {
        return new WebViewFragment();
    }

    @Override
    protected void putExtraArgs(final Bundle args) {}

}
