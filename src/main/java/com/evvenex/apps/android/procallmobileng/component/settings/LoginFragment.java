/*
 * Shows a login form as a sectioned list and starts a server login with what the user entered.
 * Login parameters are read from Preferences on construction and again on each resume; they
 * prefill the user name, the mode switch and the connect field as rows are bound.
 * createLoginParameters writes the views back into them before login() saves them and hands them
 * to the app, and the same happens when the view is destroyed while logged out. Between
 * onCreateView and onDestroyView the fragment is a connection listener and rebinds the list on
 * connection events, so the button state and the configuration section follow the connector. While
 * resumed, accelerometer readings feed a shake detector that offers a feedback dialog sending
 * zipped logs.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.IndexItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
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
import com.evvenex.asnconnector.util.UniversalAssert;

import java.net.MalformedURLException;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Fragment to login at the server.
 * </p>
 */
public class LoginFragment extends AbstractFragment implements WebServiceConnectorListener, SensorEventListener {

    // ------------------------- private static attributes ---------------------------------

    /**
     * Interface to log messages from this class.
     */
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(LoginFragment.class);

    /**
     * The input field of the user name.
     */
    private transient @Nullable EditText userNameView;

    /**
     * The input field of the password.
     */
    private transient @Nullable EditText passwordView;

    /**
     * The uc connect switch view.
     */
    private @Nullable Switch ucConnectSwitch;

    /**
     * The input field of the UC connect id or the server address.
     */
    private @Nullable EditText connectIdView;

    /**
     * Holds the login parameters.
     */
    private @Nullable WebserviceLoginParameters loginParameters;

    /**
     * The login button.
     */
    private @Nullable Button loginButton;

    // Holds the recycler view reference for update calls
    private @Nullable RecyclerViewComponent recyclerViewComponent;

    /**
     * Set by logInFailed and by toggling the mode switch, and by login() from the
     * createLoginParameters result, so an attempt with a user name clears it. While true, the
     * configuration section stays listed even when the saved setup is complete.
     */
    private boolean loginFailed = false;

    /**
     * Obtained in onCreateView, listened to only between onResume and onPause, and dropped in
     * onDestroy. Stays null when no activity was attached at view creation, and every use checks
     * for that.
     */
    private @Nullable SensorManager sensorMgr;

    /**
     * Smoothed change of the acceleration magnitude. Each reading multiplies it by 0.9 and adds
     * the newest change, and a value above 19 opens the feedback dialog.
     */
    private float acceleration;
    /**
     * Magnitude of the latest accelerometer vector in m/s².
     */
    private float currentAcceleration;
    /**
     * Magnitude of the reading before the latest, used to get the change between consecutive
     * events.
     */
    private float lastSavedAcceleration;
    /**
     * True while a feedback dialog is open, so continued shaking does not stack more dialogs. The
     * OK, Cancel and dismiss paths each reset it.
     */
    private boolean dialogActivated;

    // ------------------------- public methods --------------------------------------------

    /**
     * Creates a new LoginFragment
     */
    public LoginFragment() {
        super();
        // Read early so the first row binding has values. onResume reads them again, which
        // replaces this object together with any unsaved edits the switch listener stored in it.
        loginParameters = Preferences.readLoginParameters();
    }

    // ------------------------------------------------------ AbstractFragment Overrides --------------------------------------------------------------------

    @Override
    public @Nullable View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with removeConnectionListener in onDestroyView, so each created view registers
        // exactly once.
        ProcallApp.getInstance().addConnectionListener(this);
        // Create the section adapter and disable the default empty section
        SectionedListAdapter adapter = new SectionedListAdapter();
        adapter.setShowEmptySection(false);

        // Get the sensor manager for shake detection
        if (getAbstractActivity() != null) {
            sensorMgr = (SensorManager) getAbstractActivity().getSystemService(Context.SENSOR_SERVICE);
        }

        // Reset sensor values
        acceleration = 0.00f;
        // Starting both magnitudes at standard gravity gives a resting device a first change near
        // zero, instead of a jump of about 9.81 from zero.
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        lastSavedAcceleration = SensorManager.GRAVITY_EARTH;

        // A freshly created view starts with no feedback dialog counted as open.
        dialogActivated = false;

        // Add section 1 - Login account settings
        adapter.addSection(Localization.localize(R.string.IDS_LOGIN_ACCOUNT), 40, new IndexItemAdapter<Integer>(2) {
            // Binds one account row: position 0 is the user name and position 1 the password. The
            // views are kept in fields because createLoginParameters and the switch listener read
            // them later.
            @Override
            public void setDataObject(View view, Integer position, Integer imageSource) {
                TextView label = view.findViewById(R.id.label);
                if (label != null) {
                    label.setFocusable(false);
                }
                switch (position) {
                    case 0:
                        if (label != null) {
                            label.setText(Localization.localize(R.string.IDS_USERID));
                        }
                        // Only the user name is prefilled from loginParameters; the password field
                        // gets no text here.
                        userNameView = (EditText) view.findViewById(R.id.editText);
                        if (userNameView != null) {
                            if (loginParameters != null && loginParameters.getUserName() != null) {
                                userNameView.setText(loginParameters.getUserName());
                            }
                            userNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            userNameView.setHint(R.string.IDS_USERID_HINT_MOBILE);
                            userNameView.setFocusable(true);
                            // Gives the user name the focus and puts the cursor after any
                            // prefilled text.
                            userNameView.requestFocus();
                            userNameView.setSelection(userNameView.getText().length());
                            userNameView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        }
                        break;
                    case 1:
                        if (label != null) {
                            label.setText(Localization.localize(R.string.IDS_PASSWORD));
                        }
                        passwordView = (EditText) view.findViewById(R.id.editText);
                        if (passwordView != null) {
                            passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                                    // Both Done and an unspecified action start the login.
                                    // Returning true marks the event as handled; other actions
                                    // fall through to the default handling.
                                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                                        login();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordView.setHint(R.string.IDS_PASSWORD);
                            passwordView.setFocusable(true);
                            // The switch field is only set once the configuration section binds
                            // its first row, so before that, or while that section is hidden, the
                            // password gets Done and submits. Binding the connect field sets Next
                            // again afterwards.
                            if (ucConnectSwitch != null && ucConnectSwitch.getVisibility() == View.VISIBLE) {
                                passwordView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            } else {
                                passwordView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            }
                        }
                        break;
                }
                LayoutHelper.setPadding(view, Constants.PADDING_XXS);
            }

            @Override
            public @Nullable View getView(ViewGroup parent, int type) {
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_labeled_input, null);
            }

            @Override
            public int getItemViewType(int i) {
                // One fixed type for every account row, distinct from the 20, 30, 31 and 32 used
                // by the other sections.
                return 33;
            }
        });

        // Add section 2 - Configuration data
        adapter.addSection(Localization.localize(R.string.IDS_CONFIGURATION), 40, new IndexItemAdapter<Integer>(2) {
            @Override
            public void setDataObject(View view, Integer position, Integer itemViewType) {
                // Binds one configuration row: position 0 is the UC connect switch and position 1
                // the connect field, whose meaning follows the selected mode.
                switch (position) {
                    case 0:
                        TextView tv = (TextView) view.findViewById(R.id.text);
                        int stringId = R.string.IDS_ENABLE_UCCONNECT;
                        if (tv != null) {
                            tv.setText(Localization.localize(stringId));
                            tv.setFocusable(false);
                        }

                        ucConnectSwitch = (Switch) view.findViewById(R.id.stateSwitch);
                        if (ucConnectSwitch != null) {
                            ucConnectSwitch.setFocusable(false);
                            ucConnectSwitch.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            // The listener is detached before setChecked, so restoring the saved
                            // state during a rebind does not run the toggle handling below.
                            ucConnectSwitch.setOnCheckedChangeListener(null);
                            ucConnectSwitch.setChecked(loginParameters != null ? loginParameters.isUcconnect() : false);
                            ucConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean useUCConnect) {
                                    // Toggling copies the current entries into loginParameters
                                    // before refresh rebinds the rows. Without this, the rebind
                                    // would refill the user name and connect field from the stale
                                    // saved values.
                                    if (userNameView != null && passwordView != null) {
                                        // step cursor to the password edit field
                                        passwordView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                                        // save currently entered credentials
                                        if (connectIdView != null) {
                                            loginParameters.setUserName(userNameView.getText().toString());
                                            loginParameters.setPassword(passwordView.getText().toString());

                                            // The connect field still holds the value of the mode
                                            // being left. Turning the switch on means it showed a
                                            // server address, and turning it off means it showed a
                                            // UC connect id, so each value is stored under the old
                                            // mode.
                                            if (useUCConnect) {
                                                loginParameters.setServerUrl(connectIdView.getText().toString());
                                            } else {
                                                loginParameters.setUcconnectId(connectIdView.getText().toString());
                                            }
                                        }

                                        loginParameters.setUcconnect(useUCConnect);
                                        loginFailed = true; // keeps the configuration section visible

                                        // refresh recycler view to change UI depending on useUCConnect
                                        refresh();
                                    }
                                }
                            });
                        }
                        break;
                    case 1:
                        TextView label = (TextView) view.findViewById(R.id.label);
                        if (label != null) {
                            // Label and hint name the UC connect id in UC connect mode and the
                            // server otherwise, matching the value placed in the field below.
                            label.setText(loginParameters != null && loginParameters.isUcconnect() ? R.string.IDS_UCCONNECT_ID : R.string.IDS_SERVER);
                            label.setFocusable(false);
                        }
                        connectIdView = (EditText) view.findViewById(R.id.editText);
                        if (connectIdView != null) {
                            connectIdView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            if (passwordView != null) {
                                passwordView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            }
                            connectIdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            if (loginParameters != null) {
                                // Shows the stored value of the saved mode. createLoginParameters
                                // later reads this same field as an id or a URL, depending on the
                                // switch.
                                connectIdView.setText(loginParameters.isUcconnect() ? loginParameters.getUcconnectId() : loginParameters.getServerUrl());
                            } else {
                                LOG.error(LoginFragment.class.getCanonicalName() + ".setDataObject: loginParameters is null.");
                            }
                            connectIdView.setHint(loginParameters != null && loginParameters.isUcconnect() ? R.string.IDS_UCCONNECT_ID : R.string.IDS_SERVER);
                            connectIdView.setFocusable(true);
                            connectIdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                                    // Done or an unspecified action on the last field submits,
                                    // like the password field does.
                                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                                        login();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                        break;
                }
                LayoutHelper.setPadding(view, Constants.PADDING_XXS);
            }

            @Override
            public int getCount() {
                // Reports zero rows to hide the section once the saved setup is complete, until a
                // login fails or the mode is toggled. Example: UC connect off, server URL
                // non-empty and loginFailed false gives 0 rows; an empty URL gives the full count.
                if (isCleanLogin() || loginFailed) {
                    return super.getCount();
                } else {
                    return 0;
                }
            }

            @Override
            public @Nullable View getView(ViewGroup parent, int type) {
                // Type 20 is what getItemViewType returns for position 0, the switch row; every
                // other row uses the labeled input layout.
                if (type == 20) {
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_switch, null);
                } else {
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_labeled_input, null);
                }
            }

            @Override
            public int getItemViewType(int i) {
                if (i == 0) {
                    return 20;
                }
                return 30;
            }
        });

        // Add section 3 - Login button
        adapter.addSection(Localization.localize(R.string.IDS_LOGIN), 0, new IndexItemAdapter<Integer>(2) {
            @Override
            public void setDataObject(View view, Integer position, Integer itemCount) {
                // Position 0 is the login button and later positions show the login data hint.
                if (position == 0) {
                    loginButton = (Button) view.findViewById(R.id.button);
                    if (loginButton != null) {
                        loginButton.setText(R.string.IDS_LOGIN);
                        // Disabled while the connector is connecting. tryingToConnect, loggedOut
                        // and failed logins rebind the list, so this check runs again each time.
                        loginButton.setEnabled(!ProcallApp.getInstance().getConnector().isConnecting());
                        loginButton.setFocusable(false);
                        loginButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // Clicking goes through the same login() path as the keyboard Done
                        // actions.
                        loginButton.setOnClickListener(buttonView -> login());
                    } else {
                        LOG.error("LoginFragment.setDataObject: loginButton is null.");
                    }
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.textView);
                    tv.setText(R.string.IDS_LOGIN_DATA_HINT);
                    tv.setFocusable(false);
                }

            }

            @Override
            public @Nullable View getView(ViewGroup parent, int type) {
                View buttonView;
                // Type 31 belongs to the rows after the first, the hint text; the button row gets
                // 32.
                if (type == 31) {
                    buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multilinetext_listitem, null);
                } else {
                    buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.button, null);
                }
                LayoutHelper.setPadding(buttonView, Constants.PADDING_XXS);
                return buttonView;
            }

            @Override
            public int getItemViewType(int i) {
                if (i > 0) {
                    return 31;
                }
                return 32;
            }
        });

        if (getFragmentActivity() != null) {
            recyclerViewComponent = UIHelper.createReusableItemList(adapter, getFragmentActivity());
            // Add divider lines
            recyclerViewComponent.addItemDecoration(adapter.getDividerDecoration(getFragmentActivity(), 0));
        } else {
            LOG.error(LoginFragment.class.getCanonicalName() + ".onCreateView: getFragmentActivity() is null.");
        }

        return recyclerViewComponent;
    }


    /**
     * True when there is nothing to connect to yet: no parameters, or an empty UC connect id in UC
     * connect mode, or an empty server URL otherwise. The user name plays no part. It drives
     * whether the configuration section is listed.
     */
    private boolean isCleanLogin() {
        UniversalAssert.check(UIThread.isRunningInUIThread());
        if (loginParameters == null) {
            return true;
        }
        if (loginParameters.isUcconnect()) {
            if (TextUtils.isEmpty(loginParameters.getUcconnectId())) {
                return true;
            }
        } else {
            if (TextUtils.isEmpty(loginParameters.getServerUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * collects the user input from the UI and creates login parameters
     */
    private boolean createLoginParameters() {
        // Missing views or texts count as empty strings. Only the address of the selected mode is
        // written, so the other mode's stored address is kept. The result is true exactly when the
        // user name is empty. Example: user "" with a filled server URL returns true, and login()
        // stops.
        UniversalAssert.check(UIThread.isRunningInUIThread());
        String userName = "";
        String password = "";
        String ucConnectId = "";

        String serverUrl = "";
        boolean useUCConnect = false;

        if (userNameView != null && userNameView.getText() != null) {
            userName = userNameView.getText().toString();
        }
        if (passwordView != null && passwordView.getText() != null) {
            password = passwordView.getText().toString();
        }

        if (ucConnectSwitch != null && ucConnectSwitch.isChecked()) {
            useUCConnect = true;
        }
        if (useUCConnect) {
            if (connectIdView != null && connectIdView.getText() != null) {
                ucConnectId = connectIdView.getText().toString();
            }
        } else {
            if (connectIdView != null && connectIdView.getText() != null) {
                serverUrl = connectIdView.getText().toString();
            }
        }

        if (loginParameters != null) {
            loginParameters.setUserName(userName);
            loginParameters.setPassword(password);
            loginParameters.setUcconnect(useUCConnect);
            // The softphone flag comes from the app, not from the form.
            loginParameters.setSoftphoneDevice(ProcallApp.getInstance().isSoftphoneDevice());
            if (useUCConnect) {
                loginParameters.setUcconnectId(ucConnectId);
            } else {
                loginParameters.setServerUrl(serverUrl);
            }
        } else {
            LOG.error(LoginFragment.class.getCanonicalName() + ".createLoginParameters: loginParameters is null.");
        }

        return userName.isEmpty();
    }

    /**
     * shows the correct hint for login parameters that cannot be logged in.
     */
    private void showInvalidInputErrors(boolean logInAllowed) {
        // With logInAllowed false, as login() passes it, only the empty user name check can report
        // an error, because the host checks run only when it is true. The password is never
        // checked.
        UniversalAssert.check(UIThread.isRunningInUIThread());
        if (loginParameters != null && TextUtils.isEmpty(loginParameters.getUserName())) {
            error(R.string.IDS_USERUNKNOWN);
        }

        if (loginParameters != null && logInAllowed) {
            if (loginParameters.isUcconnect()) {
                if (TextUtils.isEmpty(loginParameters.getUcconnectId())) {
                    error(R.string.IDS_ERROR_LOGIN_MISSING_HOST);
                }
            } else {
                if (TextUtils.isEmpty(loginParameters.getServerUrl())) {
                    error(R.string.IDS_ERROR_LOGIN_MISSING_HOST);
                }
            }
        }
        // password is not necessary for login

        setBusyOverlayVisibility();
    }

    @Override
    public void logInSucceeded(AsnContact contact, AsnNegotiateServerConnectionResult negotiationDetails,
                               @Nullable AsnConfigSTUNandTURNList serversConfig, boolean requestRegistrationsByPresencePublish) {
        // Matches the busy overlay to the connector state; the list is not rebound here.
        setBusyOverlayVisibility();
    }

    @Override
    public void onDestroyView() {
        // Only while logged out are the current entries collected and saved, so they come back on
        // the next visit. The createLoginParameters result is ignored, so an empty user name is
        // saved as well.
        if (ProcallApp.getInstance().getConnector().getConnectionState() == WebServiceConnector.ConnectionState.LoggedOut) {
            try {
                createLoginParameters();
                Preferences.savePreferredLoginParameters(loginParameters);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // Unregistered before the base teardown, matching the registration in onCreateView.
        ProcallApp.getInstance().removeConnectionListener(this);
        super.onDestroyView();
    }

    private void refresh() {
        // Does nothing when no list was created. Otherwise every row is rebound, which recomputes
        // the configuration row count, the button state and the fields.
        if (recyclerViewComponent != null) {
            recyclerViewComponent.notifyDataSetChanged(true);
        }
    }

    @Override
    public void logInFailed(@Nonnull WebServiceConnector.ConnectionError error, @Nonnull String message) {
        loginFailed = true; // keeps the configuration section visible
        setBusyOverlayVisibility();
        // Rebinds only while visible; a hidden fragment picks up the state the next time its rows
        // bind.
        if (isVisible()) {
            refresh();
        }
    }

    @Override
    public void tryingToConnect() {
        // Rebinds the list, i.e. the login button is disabled while connecting
        refresh();
    }

    @Override
    public void loggedOut(boolean loggedOut) {
        setBusyOverlayVisibility();
        refresh();
    }

    /**
     * Updates the visibility of the busy overlay.
     */
    private void setBusyOverlayVisibility() {
        // The overlay is shown exactly while the connector reports that it is connecting.
        setBusyOverlayVisibility(ProcallApp.getInstance().getConnector().isConnecting());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so parameters saved elsewhere are used, replacing the object
        // that the rows bound to earlier.
        loginParameters = Preferences.readLoginParameters();
        if (sensorMgr != null) {
            // Listening starts only while resumed and stops in onPause, so no readings arrive in
            // the background.
            sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        setBusyOverlayVisibility();
        setTitle(R.string.IDS_OEM_PN_CLIENTMOBILEAPPSTORENAME_SHORT);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Dropping the manager means a later onResume on this instance registers nothing until
        // onCreateView obtains it again.
        sensorMgr = null;
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Shake detection: a strong movement opens the feedback dialog
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        lastSavedAcceleration = currentAcceleration;
        // Magnitude of the acceleration vector. Example: (0, 0, 9.81) at rest gives 9.81.
        currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = currentAcceleration - lastSavedAcceleration;
        // Exponential smoothing of the change. Example: from rest at 9.81 with acceleration 0, a
        // reading of magnitude 30 gives a delta of 20.19, so acceleration becomes 20.19 and
        // exceeds 19.
        acceleration = acceleration * 0.9f + delta;
        // The threshold is compared with the smoothed value, so one small jolt decays away. The
        // flag keeps a second dialog from opening while one is shown.
        if (acceleration > 19 && !dialogActivated) {
            showFeedBackDialog();
        }
    }

    private void showFeedBackDialog() {
        // Without an activity no dialog can be built, and the flag stays false, so a later shake
        // can try again.
        if (getFragmentActivity() == null) {
            return;
        }
        // Set before the dialog is built, so readings arriving meanwhile do not start a second
        // one.
        dialogActivated = true;

        AlertDialog dialog = new AlertDialog.Builder(getFragmentActivity())
                .setMessage(Localization.localize(R.string.IDS_SEND_FEEDBACK) + "")
                .setPositiveButton(Localization.localize(R.string.IDS_OK), (okDialog, which) -> {
                    dialogActivated = false;
                    // OK sends a problem report built from zipped logs through the abstract
                    // activity.
                    Communication.sendProblemReport(getAbstractActivity(), "", true, LogUtils.zipLogs(true));
                })
                .setNegativeButton(Localization.localize(R.string.IDS_CANCEL), (cancelDialog, which) -> dialogActivated = false)
                .create();
        // Covers dismissals without a button, such as back or a touch outside, which neither
        // button handler sees.
        dialog.setOnDismissListener(dismissedDialog -> dialogActivated = false);
        dialog.show();
    }

    /**
     * gets the user input from the UI, and tries to log in.
     */
    private void login() {
        // The order matters: the keyboard is hidden and the overlay shown first, then the saved
        // app state is cleared. The entries are collected and saved next, and only then does the
        // login start or the errors show.
        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }

        setBusyOverlayVisibility(true);
        ProcallApp.getInstance().clearApplicationSavedState();

        // An empty user name sets the flag, and any other input clears it before the attempt.
        loginFailed = createLoginParameters();
        try {
            // The entries are saved even when the input is rejected, so they are kept for the next
            // attempt.
            Preferences.savePreferredLoginParameters(loginParameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (!loginFailed) {
            if (loginButton != null) {
                // Disabled right away; later rebinds keep it disabled while the connector is
                // connecting.
                loginButton.setEnabled(false);
            } else {
                LOG.error("LoginFragment.login: loginButton is null.");
            }
            // The outcome comes back through logInSucceeded or logInFailed.
            ProcallApp.getInstance().login(loginParameters);
        } else {
            // Also resets the overlay to the connector state, which undoes the overlay shown
            // above. The refresh then lists the configuration section, because the flag is now
            // true.
            showInvalidInputErrors(false);
            refresh();
        }
    }

    // Unused callbacks
    @Override
    public void connectionLost() {
    }

    @Override
    public void requestFinished(AbstractAsnOperation<?, ?, ?> operation, Exception exception) {
    }

    @Override
    public void requestStarted(AbstractAsnOperation<?, ?, ?> operation) {
    }

    @Override
    public void trafficOccured(TreeMap<String, WebServiceConnector.TrafficMetric> trafficMetrics) {
    }

    @Override
    public void userWasLoggedInFlagChanged(boolean override) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
