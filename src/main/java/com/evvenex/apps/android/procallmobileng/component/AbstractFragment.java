package com.evvenex.apps.android.procallmobileng.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnRequestError;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for every Fragment used to display something to the user.
 * Should be used instead of the basic Fragment implementation (except when the fragment is only used internally for backend logic.).
 */
public abstract class AbstractFragment extends Fragment {

	@Nonnull
	protected final static Logger LOG = LoggerFactory.getLogger(AbstractFragment.class);
	@Nullable
	private FragmentActivity fragmentActivity = null;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		// Clears the cached activity so that the first getFragmentActivity() call after creation
		// reads getActivity() again.
		fragmentActivity = null;
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes. This is why the activity is
		// cached in a field instead of being stored once.
		setRetainInstance(true);
	}

	/**
	 * Shows a standard error.
	 * @param pError If not null, the error message is taken from this parameter. Overwrites the pE paramter.
	 * @param pE If pError is null and this is not null the messate of this exception is used as error message.
	 * @return If an error was shown, which means pError or pE are not null.
	 */
	public boolean error(@Nullable final AsnRequestError pError, @Nullable final Exception pE) {
		if (getAbstractActivity() != null) {
			return getAbstractActivity().error(pError, pE);
		}
		else {
			// Returns true whenever either argument is non-null, even though without an activity
			// the error only reaches the log.
			final boolean errorShown = pError != null || pE != null;
			if (errorShown) {
				String text = "";
				if (pError != null) {
					text += pError;
				}
				else {
					// pE is non-null here because errorShown is true and pError is null.
					text += pE.getMessage();
				}
				LOG.warn("Cannot show error to user, because the activity has already been finished. " + text);
			}
			return errorShown;
		}
	}

	/**
	 * Shows a standard error.
	 */
	public void error(final int pStringResourceMsg) {
		if (getAbstractActivity() != null) {
			getAbstractActivity().showError(Localization.localize(pStringResourceMsg), null);
		}
	}

	/** Shows a standard error regarding an operation. */
	public boolean generalServerError(final AbstractAsnOperation pOp, final Exception pE) {
		// An ASN error on the operation takes precedence over the exception. Returns false only
		// when neither one is present.
		if (pOp != null && pOp.getAsnError() != null) {
			error(R.string.IDS_ERROR_SUFFIX_GENERAL_SERVER_ERROR);
			return true;
		} else if (pE != null) {
			error(null, pE);
			return true;
		}
		return false;
	}

	/**
	 * Forwards the runnable to {@link UIThread#runImmediately(Runnable)}.
	 */
	protected void runOnUiThread(@Nonnull final Runnable pRunnable) {
		UIThread.runImmediately(pRunnable);
	}

	@Nullable
	public AbstractActivity getAbstractActivity() {
		// Null both when no activity is attached and when the activity is not an AbstractActivity.
		return getFragmentActivity() != null && getFragmentActivity() instanceof AbstractActivity ? (AbstractActivity) getFragmentActivity() : null;
	}

	/**
	 * Always use this method instead of getActivity(); the last attached activity is kept for calls made after detaching.
	 */
	@Nullable
    public FragmentActivity getFragmentActivity() {
		// The attached activity wins, so a retained fragment follows the activity recreated
		// after a configuration change.
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			fragmentActivity = activity;
		}
		return fragmentActivity;
	}

    /**
     * Performs a backwards transition.
     */
    public void back() {
		if (getFragmentActivity() != null) {
			if (getFragmentActivity().isFinishing() || getFragmentActivity().isDestroyed()) {
				LOG.error("No activity, activity may already be finished or being finished");
			} else {
				getFragmentActivity().onBackPressed();
			}
		} else {
			LOG.error("No activity, activity may already be closed for this fragment");
		}
	}

	/**
	 * Only called by classes extending AbstractFragment.
	 */
	protected void setFabVisibility(boolean pVisible) {
		if(getAbstractActivity() != null) {
			getAbstractActivity().setFabVisibility(this, pVisible);
		}
	}

	/** Shows or hides a click-blocking overlay on top of the root activity's window. */
	protected void setBusyOverlayVisibility(final boolean pVisible) {
		// The overlay touches views, so the work goes through the UI thread.
		UIThread.runImmediately(() -> {
			AbstractFragment.this.getView();

			// The overlay goes onto the app's root activity window, which need not be this
			// fragment's activity.
			final Activity focusedActivity = ProcallApp.getInstance().getRootActivity();
			if (focusedActivity != null) {
				final ViewGroup windowDecorView = (ViewGroup) focusedActivity.getWindow().getDecorView();
				// It is looked up by id so each window gets at most one overlay, and later calls
				// reuse it.
				View busyOverlay = windowDecorView.findViewById(R.id.busyOverlay);
				if (busyOverlay == null) {
					// Create the overlay on first use.
					final LayoutInflater layoutInflater = LayoutInflater.from(ProcallApp.getInstance().getApplicationContext());
					busyOverlay = layoutInflater.inflate(R.layout.busy_overlay, null);
					// Being clickable lets the overlay consume touches so views beneath it cannot
					// receive them.
					busyOverlay.setClickable(true);

					windowDecorView.addView(busyOverlay);
				}
				// The visibility checks turn repeated calls with the same value into no-ops.
				if (pVisible && busyOverlay.getVisibility() != View.VISIBLE) {
					busyOverlay.setVisibility(View.VISIBLE);

					focusedActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
				if (!pVisible && busyOverlay.getVisibility() != View.GONE) {
					busyOverlay.setVisibility(View.GONE);

					focusedActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
			}
		});
	}

	public void finishActivityWithResult(int pResultCode, Intent pResult) {
		if (getFragmentActivity() != null) {
			getFragmentActivity().setResult(pResultCode, pResult);
		}

		// Runs even when no activity was found. finishActivity then only logs.
		finishActivity();
	}

	public void finishActivity() {
		if (getFragmentActivity() != null) {
			if (getFragmentActivity().isFinishing() || getFragmentActivity().isDestroyed()) {
				LOG.warn("finish() is already called for this activity!");
			}
			else {
				getFragmentActivity().finish();
			}
		}
		else {
			LOG.warn("No activity found for this fragment!");
		}
	}

	public void setTitle(@Nullable final CharSequence pTitle) {
		if (getFragmentActivity() != null) {
			// A null title becomes an empty string.
			getFragmentActivity().setTitle(pTitle != null ? pTitle : "");
		}
	}

	public void setTitle(final int pTitle) {
		if (getFragmentActivity() != null) {
			getFragmentActivity().setTitle(pTitle);
		}
	}

	/**
	 * Sets an optional subtitle on the activity.
	 */
	public void setSubtitle(@Nullable final CharSequence pSubtitle) {
		if (getAbstractActivity() != null) {
			getAbstractActivity().setSubtitle(pSubtitle != null ? pSubtitle : "");
		}
	}

	/**
	 * Any Fragment may switch to a new Fragment via this method (using current fragments FragmentManager).
	 * @param pNewFragment The fragment in which to switch
	 */
	public void openThisFragment(@Nonnull final Fragment pNewFragment) {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content_frame, pNewFragment, pNewFragment.toString());
			// Added to the back stack so back() returns to the replaced fragment.
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			LOG.debug("Could not switch fragment because no FragmentManager or no " + "Fragment was available.");
		}
	}

}
