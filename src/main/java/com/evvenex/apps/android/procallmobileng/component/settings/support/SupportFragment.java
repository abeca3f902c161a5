/*
 * Shows the static support layout. The inflated view is kept in a field and returned again on
 * later onCreateView calls instead of being inflated anew.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.R;

import javax.annotation.Nullable;

public class SupportFragment extends Fragment {

    private View view;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstance) {
        if (view == null)
            view = inflator.inflate(R.layout.settings_support, null);
        return view;
    }

}
