/*
 * Hosts one of two screens in the content frame, a login page or the main tabbed page. It picks
 * one at creation from the stored logged-in flag and moves to the main page later through
 * activateMainFragment. Before the base setup runs, the launch intent's URI is read: a URI with a
 * query string is parsed into login parameters and saved to preferences. The connector is then
 * told either to log in automatically or just to take the new parameters, and the login page is
 * opened; the same URI's scheme or host prefix can also switch beta mode on or off. Error display,
 * the subtitle and permission prompts depend on which of the two pages is currently shown.
 */
package com.evvenex.apps.android.procallmobileng.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.settings.LoginFragment;
import com.evvenex.apps.android.procallmobileng.component.settings.LoginFragmentMaterialDesign;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;
import com.evvenex.asnconnector.event.Callback;

import java.net.URL;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AbstractActivity {
    private final static Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    private boolean loginParamsFromURLFailed;

    @Override
    protected void putExtraArgs(Bundle bundle) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated by the base setup
        // already use it.
        setTheme(R.style.AppTheme);

        // Runs before super.onCreate so that login parameters and the beta flag taken from the
        // launch URI are stored before the base class builds its screen.
        checkForNewLoginData();

        super.onCreate(savedInstanceState);
    }

    /**
     * Toolbar scrolling is turned off for the login page only when material design is on; which
     * login variant is built depends on a separate feature switch.
     */
    private Fragment createLoginFragment() {
        enableScrollingToolbar(!FeatureUtils.isMaterialDesignEnabled());

        return FeatureUtils.isNewLoginPageEnabled()?new LoginFragmentMaterialDesign():new LoginFragment();
    }

    private Fragment createMainFragment() {
        enableScrollingToolbar(true);

        return FeatureUtils.isMaterialDesignEnabled() ? new BottomNavigationFragment() : new TabHostFragment();
    }

    /**
     * Null when nothing is attached to the content frame yet, in which case neither this check nor
     * isDisplayingMainFragment reports true.
     */
    public boolean isDisplayingLoginFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return currentFragment != null && (currentFragment instanceof LoginFragment || currentFragment instanceof LoginFragmentMaterialDesign);
    }

    public boolean isDisplayingMainFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return currentFragment != null && (currentFragment instanceof BottomNavigationFragment || currentFragment instanceof TabHostFragment);
    }

    @Override
    protected Fragment createFragment() {
        Fragment connectFragment;

        // The stored logged-in flag decides whether a returning user goes straight to the main
        // page.
        if (Preferences.readUserWasLoggedInFlag()) {
            connectFragment = createMainFragment();
        } else {
            connectFragment = createLoginFragment();
        }

        // Every fragment gets an empty argument bundle, so its arguments are non-null even though
        // nothing is put in them.
        connectFragment.setArguments(new Bundle());
        return connectFragment;
    }

    public void activateMainFragment() {
        if (!isDisplayingMainFragment()) {
            // Replacing only when the main page is absent avoids rebuilding the tabs on repeated
            // calls; commitAllowingStateLoss lets the switch happen even after the activity's
            // state has been saved, though the change is then lost if that state is restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createMainFragment()).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this activity adds no menu entries of its own.
        return true;
    }

    @Override
    protected boolean canDisplayPermissionDialog() {
        // Permission prompts are held back while the login page is on screen, whatever the base
        // class would allow.
        return !isDisplayingLoginFragment() && super.canDisplayPermissionDialog();
    }

    @Override
    public void event(Object obj) {
    }

    /**
     * For a URI with a query there are three outcomes. If the parameters are saved and the
     * autologin name is present, login is automatic. If they are saved without it, the connector
     * only receives the parameters. If parsing fails, loginParamsFromURLFailed is set and no login
     * action follows. A URI without a question mark skips login handling and only the beta check
     * below applies.
     */
    private void checkForNewLoginData() {
        Boolean newLoginParametersReceived = false;
        final Uri data = getIntent().getData();
        Boolean autoLogin = true;
        if (data != null) {
            if (data.toString().contains("?")) {
                if (saveLoginParamsFromURL(data)) {
                    newLoginParametersReceived = true;
                } else if (!loginParamsFromURLFailed) {
                    autoLogin = false;
                    newLoginParametersReceived = true;
                }
            }
        }

        if (newLoginParametersReceived) {
            if (autoLogin) {
                ProcallApp.getInstance().getConnector().autoLoginWithNewLoginParameters();
            } else {
                ProcallApp.getInstance().getConnector().newLoginParametersReceived();
            }

            // The login page is opened in both branches, after the connector has been told how to
            // use the new parameters.
            ProcallApp.getInstance().openLoginFragment();
        }

        // The beta toggle is checked independently of the login handling, so one URI can carry
        // both.
        if (data != null) {
            final String scheme = data.getScheme();
            final String host = data.getHost();

            if (scheme != null && host != null) {
                // A scheme of beta, or a host such as beta.server, enables beta mode, and
                // disablebeta in the same positions turns it off. Any other scheme and host leaves
                // the setting unchanged.
                if (scheme.equals("beta") || host.startsWith("beta.")) {
                    Preferences.setBetaEnabled(true);

                    Toast.makeText(this, "Beta mode enabled", Toast.LENGTH_LONG).show();
                } else if (scheme.equals("disablebeta") || host.startsWith("disablebeta.")) {
                    Preferences.setBetaEnabled(false);

                    Toast t = new Toast(this);
                    Toast.makeText(this, "Beta mode disabled", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void showError(String message, Callback<Void> finishedCallback) {
        Fragment connectFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only the material-design login page shows errors itself; every other page, including the
        // older login page, falls back to the base class.
        if (connectFragment != null && connectFragment instanceof LoginFragmentMaterialDesign) {
            ((LoginFragmentMaterialDesign) connectFragment).showError(message, finishedCallback);
        } else {
            super.showError(message, finishedCallback);
        }
    }

    @Override
    public void showConnectionError(String message, Callback<Void> finishedCallback, Exception e) {
        Fragment connectFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // On the material-design login page a connection error is shown like a plain error, so the
        // exception is not passed on.
        if (connectFragment != null && connectFragment instanceof LoginFragmentMaterialDesign) {
            ((LoginFragmentMaterialDesign) connectFragment).showError(message, finishedCallback);
        } else {
            super.showConnectionError(message, finishedCallback, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Results for request code 1001 end here and never reach the base class.
            case 1001:
                return;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setSubtitle(final @Nonnull CharSequence subtitle) {
        // The subtitle is blanked while the login page is shown and passed through unchanged
        // otherwise.
        CharSequence ownSubtitle = !isDisplayingLoginFragment() ? subtitle : "";

        super.setSubtitle(ownSubtitle);
    }

    private boolean saveLoginParamsFromURL(@Nonnull final Uri data) {
        boolean newLoginParametersReceived;

        try {
            WebserviceLoginParameters newParams = new WebserviceLoginParameters();

            // The query may carry the password, so it is not logged
            LOG.info("saveParamsIfDifferent: " + data.buildUpon().clearQuery().build());
            final String host = data.getHost();
            String attributeHost = data.getQueryParameter("host");
            LOG.info("saveParamsIfDifferent - host: " + attributeHost + " attributeHost:" + attributeHost);
            // The host query parameter takes precedence over the URI's own host.
            if (attributeHost == null) {
                attributeHost = host;
            }

            // getPort gives -1 when the URI has no port, which the URL constructor treats as the
            // scheme's default port. A port query parameter overrides it, and a non-numeric one
            // throws into the catch below.
            int serverPort = data.getPort();
            final String attributePort = data.getQueryParameter("port");
            LOG.info("saveParamsIfDifferent - serverPort: " + serverPort + " attributePort:" + attributePort);
            if (attributePort != null) {
                serverPort = Integer.parseInt(attributePort);
            }

            String username = data.getQueryParameter("user");
            if (username == null) {
                username = "";
            }
            final String ssl = data.getQueryParameter("ssl");
            final String ucsid = data.getQueryParameter("ucsid");
            final String controller = data.getQueryParameter("c");
            String password = data.getQueryParameter("pass");
            // Only the presence of the autologin name counts; its value is ignored.
            boolean autoLogin = data.getQueryParameterNames().contains("autologin");

            boolean serverIsController = "1".equals(controller);

            LOG.info("saveParamsIfDifferent - username: " + username + " ssl:" + ssl + " host:" + attributeHost + " ucsid:" + ucsid + " controller:" + controller + " serverIsController:" + serverIsController);

            // Only ssl=0 selects http; a missing or any other value gives https.
            String urlscheme = "0".equals(ssl) ? "http" : "https";
            // Without a ucsid the URL uses the resolved host. With one, a controller setup points
            // the URL at the URI's own host, while the resolved host becomes the controller.
            URL serverUrl = ucsid == null ? new URL(urlscheme, attributeHost, serverPort, "") : new URL(urlscheme, serverIsController ? host : attributeHost, serverPort, "");

            newParams.setServerUrl(serverUrl.toString());
            newParams.setUserName(username);
            newParams.setController(serverIsController ? attributeHost : null);
            newParams.setUcconnectId(ucsid);
            // Ucconnect mode is on for a controller setup or for any non-empty ucsid.
            newParams.setUcconnect(serverIsController || !TextUtils.isEmpty(ucsid));
            newParams.setPassword(password != null ? password : "");

            newLoginParametersReceived = autoLogin;

            // Parameters are saved whether or not autologin was requested.
            Preferences.savePreferredLoginParameters(newParams);
        } catch (Exception e) {
            e.printStackTrace();
            loginParamsFromURLFailed = true;
            newLoginParametersReceived = false;
        }

        return newLoginParametersReceived;
    }
}
