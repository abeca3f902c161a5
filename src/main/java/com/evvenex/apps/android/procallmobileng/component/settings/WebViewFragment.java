/*
 * Shows a license information page bundled in the app's assets, in a WebView that is built in
 * code, added to a layout and destroyed along with the view.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;

import javax.annotation.Nullable;

public class WebViewFragment extends Fragment {

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.web_view, null);
        final LinearLayout webViewLayout = (LinearLayout) rootView.findViewById(R.id.webViewLayout);

        // Built with the application instance as its context and added in code, so onDestroyView
        // can detach it and destroy it.
        webView = new WebView(ProcallApp.getInstance());
        webView.loadUrl("file:///android_asset/procall_mobile_licenseinfo.html");
        webViewLayout.addView(webView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is taken out of its parent before it is destroyed. Setting the field to null
        // lets a later onCreateView build a fresh one, and the null check skips the cleanup when
        // none exists.
        if (webView != null) {
            final ViewGroup viewGroup = (ViewGroup) webView.getParent();
            viewGroup.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
