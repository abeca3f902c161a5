/*
 * Runs the login screen: a user name, a password, and one shared text field that holds a server
 * address or a UC connect ID depending on a switch. Preferences feed loginParameters, which fill
 * the fields in refreshInputFields. createLoginParameters copies the fields back into that object,
 * and it is saved on login, on clearing credentials and in onStop. A connection listener is added
 * in onCreateView and removed in onDestroyView. On a failed login it unlocks the form and opens
 * the server panel. The screen stays in portrait until a login succeeds.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListener;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.MalformedURLException;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragmentMaterialDesign extends AbstractFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(LoginFragmentMaterialDesign.class);
    private Button loginBtn;
    private TextInputEditText userNameEditText;
    private TextInputEditText passwordEditText;
    private ProgressBar progressBar;
    /**
     * Receives connection events from the application while the view exists, and drives the form's
     * state after a login attempt.
     */
    private WebServiceConnectorListenerImpl webServiceConnectorListenerImpl = new WebServiceConnectorListenerImpl();
    /**
     * The form's working copy of the login data; refreshInputFields replaces it as soon as the
     * views are bound.
     */
    private WebserviceLoginParameters loginParameters = Preferences.readLoginParameters();
    private Switch ucConnectSwitch;
    private TextInputEditText serverIpInputField;
    private RelativeLayout configurationView;
    TextInputLayout serverIpInputFieldLayout;
    private View rootview;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait; logInSucceeded releases the lock.
        if (getFragmentActivity() != null)
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nonnull
    @Override
    public View onCreateView(@Nonnull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.login_screen_material_design, container, false);

        // All view references must be set before anything else touches them, because
        // refreshInputFields at the end of this step writes into them.
        initializeViewsAndSetClickListeners(rootview);

        // Paired with removeConnectionListener in onDestroyView, so the listener's callbacks stay
        // tied to the lifetime of the views they change.
        ProcallApp.getInstance().addConnectionListener(webServiceConnectorListenerImpl);

        return rootview;
    }

    private void initializeViewsAndSetClickListeners(@Nonnull final View view) {
        loginBtn = (Button) view.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);
        userNameEditText = (TextInputEditText) view.findViewById(R.id.editTextUsername);
        passwordEditText = (TextInputEditText) view.findViewById(R.id.passwordTextInputEditText);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        serverIpInputField = (TextInputEditText) view.findViewById(R.id.serverIpInputField);
        serverIpInputFieldLayout = (TextInputLayout) view.findViewById(R.id.serverIpInputFieldLayout);
        configurationView = (RelativeLayout) view.findViewById(R.id.transitions_container);
        ucConnectSwitch = (Switch) view.findViewById(R.id.ucConnectSwitch);
        // Runs last, since it needs the switch, the server field and its layout found above.
        refreshInputFields();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.loginBtn)
            login();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.login_screen_overflow_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The check mark follows the panel's real visibility, so reopening the menu shows whether
        // the panel is open.
        menu.findItem(R.id.showConfigurationMenuItem).setChecked(configurationView.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sendFeedbackMenuItem: {
                // Attaches zipped logs to a problem report.
                Communication.sendProblemReport(getFragmentActivity(), "", true, LogUtils.zipLogs(true));
                return true;
            }
            case R.id.deleteUserCredentials: {
                // Credentials are only removed once the user confirms in the dialog.
                askUserIfHeWantsToDeleteHisCredentials();
                return true;
            }
            case R.id.showConfigurationMenuItem: {
                // Flips the check state first and then shows or hides the panel from the new
                // value, so an unchecked item opens the panel.
                item.setChecked(!item.isChecked());
                showServerConfigurationWithAnimation(item.isChecked());
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void askUserIfHeWantsToDeleteHisCredentials() {

        // Without an attached activity no dialog is shown and nothing is cleared.
        if (getFragmentActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
            builder.setTitle(R.string.IDS_REMOVE_LOGIN_DATA_TITLE);
            builder.setMessage(R.string.IDS_REMOVE_LOGIN_DATA_CONFIRMATION_DIALOG)
                    .setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cleanUserInput();
                        }
                    })
                    .setNegativeButton(R.string.IDS_NO, new DialogInterface.OnClickListener() {
                        // No action is needed here; the dialog closes on its own.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Empties the three text fields and then rebuilds loginParameters from them. The saved data
     * ends up with an empty name and password, and an empty server URL or UC connect ID, whichever
     * the switch selects. The switch state itself is kept.
     */
    private void cleanUserInput() {
        userNameEditText.setText("");
        passwordEditText.setText("");
        serverIpInputField.setText("");
        createLoginParameters();
        try {
            Preferences.savePreferredLoginParameters(loginParameters);
        } catch (MalformedURLException e) {
            // A failed save is only printed; the fields stay cleared.
            e.printStackTrace();
        }
    }

    private void showServerConfigurationWithAnimation(boolean checked) {
        // The transition must begin before the visibility change, or the change would not be
        // animated.
        TransitionManager.beginDelayedTransition((ViewGroup) rootview.findViewById(R.id.transitions_container));

        configurationView.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (configurationView.getVisibility() == View.VISIBLE) {

            // The switch is set before the listener is attached, so the first sync does not
            // trigger onCheckedChanged.
            ucConnectSwitch.setChecked(loginParameters.isUcconnect());
            ucConnectSwitch.setOnCheckedChangeListener(this);
            ucConnectSwitch.setImeOptions(EditorInfo.IME_ACTION_DONE);
            serverIpInputFieldLayout.setHint(Localization.localize(loginParameters.isUcconnect() ? R.string.IDS_UCCONNECT_ID : R.string.IDS_SERVER));
            // The field shows the stored ID in UC connect mode and the stored server URL
            // otherwise, to match the hint set above.
            serverIpInputField.setText(loginParameters.isUcconnect() ? loginParameters.getUcconnectId() : loginParameters.getServerUrl());
            serverIpInputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            serverIpInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both the Done action and IME_NULL, which comes from a hardware Enter key,
                    // submit the form.
                    if (actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        LoginFragmentMaterialDesign.this.login();
                        return true;
                    }
                    return false;
                }

            });
        }
    }

    private void login() {
        // Clears the previous error and brings back the logo before a new attempt.
        setErrorMessageLayoutVisible(false);

        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }

        // Drops any saved application state before the new login.
        ProcallApp.getInstance().clearApplicationSavedState();

        // True when the user name is empty, which blocks the network login below.
        boolean inputValuesAreInvalid = createLoginParameters();

        try {
            // The form is saved even when it is invalid, so the values the user typed survive.
            Preferences.savePreferredLoginParameters(loginParameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (inputValuesAreInvalid) {
            // An empty user name only shows an error; no login request is made.
            showInvalidInputErrors(false);
        } else {
            if (loginBtn != null) {
                // Locks the inputs and shows the spinner; logInFailed unlocks them again.
                enableOrDisableButtonAndShowProgressBar(false);
            } else {
                LOG.error("LoginFragment.login: loginButton is null.");
            }

            ProcallApp.getInstance().login(loginParameters);

        }
    }

    /**
     * Passing true restores the form and the button label. Passing false disables every input,
     * blanks the label and shows the progress bar in its place.
     */
    private void enableOrDisableButtonAndShowProgressBar(boolean enable) {
        loginBtn.setEnabled(enable);
        loginBtn.setText(enable ? Localization.localize(R.string.IDS_LOGIN) : "");
        progressBar.setVisibility(enable ? View.GONE : View.VISIBLE);
        userNameEditText.setEnabled(enable);
        passwordEditText.setEnabled(enable);
        serverIpInputField.setEnabled(enable);
        ucConnectSwitch.setEnabled(enable);
    }

    /**
     * Must run on the UI thread. The callback is invoked before the message is set. If the layout
     * has no error view, nothing is shown but the callback has still been called.
     */
    public void showError(final String errorMessage, final Callback<Void> errorShownCallback) {
        UniversalAssert.check(UIThread.isRunningInUIThread());

        if (errorShownCallback != null) {
            errorShownCallback.call(null);
        }

        TextView errorTextView = (TextView) rootview.findViewById(R.id.errorMessage);

        if (errorTextView != null) {
            errorTextView.setText(errorMessage);
            setErrorMessageLayoutVisible(true);
        }
    }

    private void setErrorMessageLayoutVisible(boolean visible) {
        // The error layout and the logo take turns: showing one makes the other INVISIBLE, so the
        // layout keeps its space and nothing shifts.
        View errorMessageLayout = rootview.findViewById(R.id.errorMessageLayout);
        View logoView = rootview.findViewById(R.id.logoImage);

        if (errorMessageLayout != null && logoView != null) {
            errorMessageLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            logoView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void showInvalidInputErrors(boolean showErrorField) {
        UniversalAssert.check(UIThread.isRunningInUIThread());
        // Only an empty user name is reported here; the password and the server field are not
        // checked.
        if (TextUtils.isEmpty(loginParameters.getUserName())) {
            error(R.string.IDS_USERUNKNOWN);
        }
    }

    /**
     * Copies the form into loginParameters. Missing widgets or text count as an empty string, and
     * a missing switch counts as false. The shared field's text goes only to the value for the
     * current mode: with the switch on it becomes the UC connect ID, and the server URL keeps its
     * earlier value. Returns whether the user name is empty, with no trimming: "" gives true and "
     * " gives false.
     */
    private boolean createLoginParameters() {
        UniversalAssert.check(UIThread.isRunningInUIThread());

        String userName = userNameEditText != null && userNameEditText.getText() != null ?
                userNameEditText.getText().toString() : "";
        String password = passwordEditText != null && passwordEditText.getText() != null ?
                passwordEditText.getText().toString() : "";
        boolean enableUcconnect = ucConnectSwitch != null && ucConnectSwitch.isChecked();

        loginParameters.setUserName(userName);
        loginParameters.setPassword(password);
        loginParameters.setUcconnect(enableUcconnect);
        // The softphone flag comes from the application, not from the form.
        loginParameters.setSoftphoneDevice(ProcallApp.getInstance().isSoftphoneDevice());

        if (enableUcconnect) {
            String ucconnectId = serverIpInputField != null && serverIpInputField.getText() != null ?
                    serverIpInputField.getText().toString() : "";
            loginParameters.setUcconnectId(ucconnectId);
        } else {
            String serverUrl = serverIpInputField != null && serverIpInputField.getText() != null ?
                    serverIpInputField.getText().toString() : "";
            loginParameters.setServerUrl(serverUrl);
        }

        return userName.isEmpty();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the views go away, so no further callback updates a destroyed layout.
        ProcallApp.getInstance().removeConnectionListener(webServiceConnectorListenerImpl);
        super.onDestroyView();
    }

    /**
     * Reloads from Preferences. If nothing readable is stored, the fields are left as they are and
     * empty parameters take the form's values. The user name field is only overwritten when a
     * name is stored.
     */
    public void refreshInputFields() {
        loginParameters = Preferences.readLoginParameters();

        if (loginParameters == null) {
            loginParameters = new WebserviceLoginParameters();
            return;
        }

        if (loginParameters.getUserName() != null) {
            userNameEditText.setText(loginParameters.getUserName());
        }
        // Sets the switch first so that the hint and the text below match the stored mode.
        ucConnectSwitch.setChecked(loginParameters.isUcconnect());
        serverIpInputFieldLayout.setHint(Localization.localize(loginParameters.isUcconnect() ? R.string.IDS_UCCONNECT_ID : R.string.IDS_SERVER));
        serverIpInputField.setText(loginParameters.isUcconnect() ? loginParameters.getUcconnectId() : loginParameters.getServerUrl());
    }

    @Override
    public void onCheckedChanged(CompoundButton switchWidget, boolean isChecked) {
        // Switching modes changes the hint and loads the stored value for the new mode. If that
        // stored value is empty, the field keeps the text from the old mode. For example, turning
        // on UC connect with no stored ID leaves the server URL in the field, and
        // createLoginParameters would then take it as the ID.
        loginParameters.setUcconnect(isChecked);
        serverIpInputFieldLayout.setHint(Localization.localize(loginParameters.isUcconnect() ? R.string.IDS_UCCONNECT_ID : R.string.IDS_SERVER));
        String uri = loginParameters.isUcconnect() ? loginParameters.getUcconnectId() : loginParameters.getServerUrl();
        if (!StringUtils.isNullOrEmpty(uri)) {
            serverIpInputField.setText(uri);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.IDS_OEM_PN_CLIENTMOBILEAPPSTORENAME_SHORT);
        // Clears any error left from before, so the logo shows whenever the screen starts.
        setErrorMessageLayoutVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Saves the current form whenever the screen stops, so the input survives leaving it;
            // a save failure is only printed.
            createLoginParameters();
            Preferences.savePreferredLoginParameters(loginParameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the login success and login failure callbacks act; the others are left empty.
     */
    class WebServiceConnectorListenerImpl implements WebServiceConnectorListener {


        /**
         * The screen ignores request progress, traffic, connection and logout events.
         */
        @Override
        public void requestStarted(final AbstractAsnOperation<?, ?, ?> abstractAsnOperation) {

        }

        @Override
        public void requestFinished(final AbstractAsnOperation<?, ?, ?> abstractAsnOperation, final Exception e) {

        }

        @Override
        public void logInSucceeded(final AsnContact asnContact, final AsnNegotiateServerConnectionResult asnNegotiateServerConnectionResult, @Nullable final AsnConfigSTUNandTURNList asnConfigSTUNandTURNList, final boolean useSameMediapaths) {
            // Releases the portrait lock set in onCreate once the login has succeeded.
            if (getFragmentActivity() != null)
                getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }

        @Override
        public void logInFailed(@Nonnull WebServiceConnector.ConnectionError exception, @Nonnull String webServiceAddress) {
            // Both steps change views, so they go through UIThread.run. They unlock the form and
            // open the server panel so the address can be corrected.
            UIThread.run(new Runnable() {
                @Override
                public void run() {
                    enableOrDisableButtonAndShowProgressBar(true);
                    showServerConfigurationWithAnimation(true);
                }
            });
        }

        @Override
        public void trafficOccured(final TreeMap<String, WebServiceConnector.TrafficMetric> trafficMetricTreeMap) {

        }

        @Override
        public void tryingToConnect() {

        }

        @Override
        public void connectionLost() {

        }

        @Override
        public void loggedOut(final boolean b) {

        }

        @Override
        public void userWasLoggedInFlagChanged(final boolean b) {

        }
    }
}
