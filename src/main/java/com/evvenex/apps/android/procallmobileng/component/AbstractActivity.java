package com.evvenex.apps.android.procallmobileng.component;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asnconnector.event.Callback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every activity: the layout "activity" (toolbar, content_frame, FAB, bottom navigation)
 * with the fragment of createFragment(), messages and dialogs, permission requests with callbacks.
 */
public abstract class AbstractActivity extends AppCompatActivity
{
	public enum MessageType
	{
		Error,
		Info
	}

	private static final Logger LOG = LoggerFactory.getLogger(AbstractActivity.class);

	@Nonnull
	private final SparseArray<Callback<Boolean>> permissionCallbacks = new SparseArray<>();
	private int lastPermissionRequest = 0;
	private boolean scrollingToolbar = false;
	@Nullable
	private Fragment fabOwner;
	@Nonnull
	private CharSequence subtitle = "";
	@Nullable
	private String connectionInfo;

	/** The fragment shown in content_frame; null for none. */
	@Nullable
	protected abstract Fragment createFragment();

	/** Copies what the fragment needs of the intent into its arguments. */
	protected abstract void putExtraArgs(Bundle fragmentArgs);

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!willManageCustomLayoutContent())
		{
			setContentView(R.layout.activity);
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayShowTitleEnabled(!willManageCustomTitleSubtitleArea());
			findViewById(R.id.toolbarTitleSubtitle).setVisibility(willManageCustomTitleSubtitleArea() ? View.VISIBLE : View.GONE);
			fillActivityContent();
		}
	}

	/** Puts the fragment of createFragment() into content_frame, unless one is there (recreation). */
	protected void fillActivityContent()
	{
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null)
		{
			return;
		}
		final Fragment fragment = createFragment();
		if (fragment != null)
		{
			final Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
			putExtraArgs(arguments);
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
	}

	/** True: the activity sets its layout itself, onCreate leaves it alone. */
	protected boolean willManageCustomLayoutContent()
	{
		return false;
	}

	/** True: the activity's fragment shows its own title and subtitle. */
	protected boolean willManageCustomTitleSubtitleArea()
	{
		return false;
	}

	protected boolean canDisplayPermissionDialog()
	{
		return !isFinishing();
	}

	/** MainActivity handles events of its own; others ignore them. */
	public void event(Object object)
	{
	}

	/** Redraws the shown content (a fragment that is an OnRefreshListener reloads). */
	public void refresh()
	{
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof OnRefreshListener)
		{
			((OnRefreshListener) fragment).onRefresh();
		}
	}

	public void onDidEnterForeground()
	{
	}

	public void onDidEnterBackground()
	{
	}

	/* toolbar */

	protected void enableScrollingToolbar(boolean enable)
	{
		scrollingToolbar = enable;
		final View toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && toolbar.getLayoutParams() instanceof AppBarLayout.LayoutParams)
		{
			((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(enable ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
		}
	}

	public boolean scrollingToolbarEnabled()
	{
		return scrollingToolbar;
	}

	public void setSubtitle(@Nonnull CharSequence subtitle)
	{
		this.subtitle = subtitle;
		showSubtitle();
	}

	/** Connection trouble shows in place of the subtitle until it is cleared. */
	public void setConnectionInfoInSubtitleArea(@Nullable String connectionInfo)
	{
		this.connectionInfo = connectionInfo;
		showSubtitle();
	}

	public void clearConnectionInfoInSubtitleArea()
	{
		setConnectionInfoInSubtitleArea(null);
	}

	/** An activity that manages its title area shows its title there. */
	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		if (willManageCustomTitleSubtitleArea() && findViewById(R.id.toolbarTitle) != null)
		{
			((TextView) findViewById(R.id.toolbarTitle)).setText(title);
		}
	}

	private void showSubtitle()
	{
		final CharSequence shown = connectionInfo != null ? connectionInfo : subtitle;
		if (willManageCustomTitleSubtitleArea())
		{
			final TextView area = findViewById(R.id.toolbarSubtitle);
			if (area != null)
			{
				area.setText(shown);
				area.setVisibility(shown.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
		else if (getSupportActionBar() != null)
		{
			getSupportActionBar().setSubtitle(shown);
		}
	}

	/* messages */

	/** A dialog with the message; closed is called when it closes. */
	public void showMessageToUser(@Nonnull MessageType type, @Nonnull String message, @Nullable Callback<Void> closed)
	{
		UIThread.runImmediately(() -> {
			if (isFinishing() || isDestroyed())
			{
				LOG.warn(type + " not shown, the activity is closing: " + message);
				if (closed != null)
				{
					closed.call(null);
				}
				return;
			}
			final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.IDS_OK, null).create();
			dialog.setOnDismissListener(closedDialog -> {
				if (closed != null)
				{
					closed.call(null);
				}
			});
			dialog.show();
		});
	}

	public void showError(@Nonnull String message, @Nullable Callback<Void> closed)
	{
		showMessageToUser(MessageType.Error, message, closed);
	}

	public void showConnectionError(@Nonnull String message, @Nullable Callback<Void> closed, @Nullable Exception exception)
	{
		if (exception != null)
		{
			LOG.warn("Connection error: " + message, exception);
		}
		showError(message, closed);
	}

	/**
	 * Shows the error of a request: the server's error text, else the exception's message.
	 *
	 * @return whether there was an error to show
	 */
	public boolean error(@Nullable AsnRequestError error, @Nullable Exception exception)
	{
		if (error == null && exception == null)
		{
			return false;
		}
		String message = error != null ? error.getU8sErrorString() : exception.getMessage();
		if (message == null || message.isEmpty())
		{
			message = Localization.localize(R.string.IDS_ERROR_SUFFIX_GENERAL_SERVER_ERROR);
		}
		showError(message, null);
		return true;
	}

	/* dialogs */

	/**
	 * Asks whether to trust the server's certificate (yes, no, details). Called off the UI thread,
	 * it returns only when the dialog has closed, so the caller reads the decision right after.
	 */
	public void showCertificateModalDialog(@Nonnull UIHelper.ModalDialogCallable callable)
	{
		final CountDownLatch closed = new CountDownLatch(1);
		UIHelper.showModalDialog(this, Localization.localize(R.string.certificate_trust_question), R.string.IDS_YES, R.string.IDS_NO, R.string.certificate_details, callable, false, closed::countDown);
		if (!UIThread.isRunningInUIThread())
		{
			try
			{
				closed.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Offers the system's calling accounts screen to enable the phone account; notConnected is
	 * called when the user declines.
	 */
	public void showPhoneAccountSettingModelDialog(@Nullable Callback<Boolean> notConnected, @Nullable Callback<Boolean> connected)
	{
		UIHelper.showModalDialog(this, Localization.localize(R.string.phone_account_question), R.string.IDS_OK, R.string.IDS_CANCEL, 0, new UIHelper.ModalDialogCallableAdapter()
		{
			@Override
			public boolean pressed(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					ProcallApp.getInstance().showPhoneAccountsSystemSettingsActivity();
				}
				else if (notConnected != null)
				{
					notConnected.call(true);
				}
				return true;
			}
		}, true, null);
	}

	/* floating action button */

	@Nullable
	public FloatingActionButton getFab()
	{
		return findViewById(R.id.fab);
	}

	/** The owner fragment's icon and action on the FAB; the owner shows and hides it. */
	public void setFab(@Nonnull Fragment owner, @DrawableRes int icon, @Nonnull View.OnClickListener listener)
	{
		final FloatingActionButton fab = getFab();
		if (fab != null)
		{
			fabOwner = owner;
			fab.setImageResource(icon);
			fab.setOnClickListener(listener);
		}
	}

	public void setFabVisibility(@Nonnull Fragment owner, boolean visible)
	{
		final FloatingActionButton fab = getFab();
		if (fab != null && owner == fabOwner)
		{
			fab.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/* permissions: the callback gets whether all of them are granted */

	public void requestSoftphoneCallPermission(@Nonnull Callback<Boolean> callback)
	{
		requestPermissions(callback, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
	}

	public void requestFilePermission(@Nonnull Callback<Boolean> callback)
	{
		requestPermissions(callback, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void requestCameraAndMicrophonePermission(@Nonnull Callback<Boolean> callback)
	{
		requestPermissions(callback, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public void requestMicrophonePermission(@Nonnull Callback<Boolean> callback)
	{
		requestPermissions(callback, Manifest.permission.RECORD_AUDIO);
	}

	public void requestContactPermission(@Nonnull Callback<Boolean> callback)
	{
		requestPermissions(callback, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	private void requestPermissions(@Nonnull Callback<Boolean> callback, @Nonnull String... permissions)
	{
		boolean granted = true;
		for (String permission : permissions)
		{
			granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted || !canDisplayPermissionDialog())
		{
			callback.call(granted);
			return;
		}
		lastPermissionRequest = lastPermissionRequest % 200 + 1;
		permissionCallbacks.put(lastPermissionRequest, callback);
		ActivityCompat.requestPermissions(this, permissions, lastPermissionRequest);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		final Callback<Boolean> callback = permissionCallbacks.get(requestCode);
		if (callback != null)
		{
			permissionCallbacks.remove(requestCode);
			boolean granted = grantResults.length > 0;
			for (int result : grantResults)
			{
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			callback.call(granted);
		}
	}
}
