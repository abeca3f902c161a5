/*
 * Static helpers for Android UI work: list views over a reusable-item adapter, toasts, hiding the
 * soft keyboard, modal and confirmation dialogs, a journal-entry action dialog, and screen size,
 * rotation and aspect ratio. Code that touches views goes through UIThread.runImmediately, so
 * callers may use these from any thread. On the UI thread the work finishes before the method
 * returns; elsewhere it is posted and the method returns at once. The confirmation overloads all
 * end in showModalDialog. The journal dialog sends its requests through the app's JournalManager
 * and routes their outcome through showErrorOf to AbstractActivity.error.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.AspectRatio;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.procallclient.util.JournalUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UIHelper
{
	/** The buttons of a modal dialog. */
	public interface ModalDialogCallable
	{
		/** A button was pressed (DialogInterface.BUTTON_*); true closes the dialog. */
		boolean pressed(DialogInterface dialog, int which);

		/**
		 * Runs from the dialog's dismiss listener on every close: a button whose pressed returned
		 * true, a cancel while cancelable, or a direct dismiss. It runs before showModalDialog's
		 * onClosed.
		 */
		void dismissed(DialogInterface dialog);
	}

	/**
	 * Callers who need only pressed extend this; dismissed does nothing.
	 */
	public abstract static class ModalDialogCallableAdapter implements ModalDialogCallable
	{
		@Override
		public void dismissed(DialogInterface dialog)
		{
		}
	}

	/**
	 * Holds static members only, so it is never instantiated.
	 */
	private UIHelper()
	{
	}

	@Nonnull
	public static RecyclerViewComponent createReusableItemList(@Nonnull ReusableViewItemAdapter adapter, @Nonnull Context context)
	{
		// Same as the three-argument overload with a vertical layout.
		return createReusableItemList(adapter, LinearLayoutManager.VERTICAL, context);
	}

	@Nonnull
	public static RecyclerViewComponent createReusableItemList(@Nonnull ReusableViewItemAdapter adapter, int orientation, @Nonnull Context context)
	{
		// With a null parent the inflated root comes back unattached, and its XML layout params
		// are not applied. The cast throws ClassCastException unless the layout's root is a
		// RecyclerViewComponent.
		final RecyclerViewComponent component = (RecyclerViewComponent) LayoutInflater.from(context).inflate(R.layout.reusable_item_list, null);
		// reverseLayout false, so the first item sits at the top, or at the left when horizontal.
		component.setLayoutManager(new LinearLayoutManager(context, orientation, false));
		// Each call wraps the given adapter in a new RecyclerViewAdapter.
		component.setAdapter(new RecyclerViewAdapter(adapter));
		return component;
	}

	public static void showToast(@Nonnull String message, int duration)
	{
		// The application context keeps the toast independent of any activity; duration is
		// normally Toast.LENGTH_SHORT or LENGTH_LONG.
		UIThread.runImmediately(() -> Toast.makeText(ProcallApp.getInstance(), message, duration).show());
	}

	public static void hideKeyBoard(@Nonnull Activity activity)
	{
		final View focus = activity.getCurrentFocus();
		final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			// hideSoftInputFromWindow needs a window token, so the decor view stands in when no
			// view has focus; flags 0.
			inputMethodManager.hideSoftInputFromWindow((focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken(), 0);
		}
	}

	public static void showConfirmationModalDialog(@Nonnull AbstractActivity activity, int messageId, @Nonnull ModalDialogCallable callable, boolean cancelable)
	{
		// Defaults to OK and Cancel buttons.
		showConfirmationModalDialog(activity, messageId, R.string.IDS_OK, R.string.IDS_CANCEL, callable, cancelable);
	}

	public static void showConfirmationModalDialog(@Nonnull AbstractActivity activity, int messageId, int positiveId, int negativeId, @Nonnull ModalDialogCallable callable, boolean cancelable)
	{
		// The message id is resolved to text here, before the dialog is built.
		showConfirmationModalDialog(activity, Localization.localize(messageId), positiveId, negativeId, callable, cancelable);
	}

	public static void showConfirmationModalDialog(@Nonnull AbstractActivity activity, @Nonnull String message, int positiveId, int negativeId, @Nonnull ModalDialogCallable callable, boolean cancelable)
	{
		// A neutral id of 0 leaves that button out, and there is no onClosed.
		showModalDialog(activity, message, positiveId, negativeId, 0, callable, cancelable, null);
	}

	/**
	 * Shows a dialog with up to three buttons (a 0 id leaves one out). A button closes it only when
	 * callable.pressed returns true; onClosed runs after callable.dismissed.
	 */
	public static void showModalDialog(@Nonnull Activity activity, @Nonnull String message, int positiveId, int negativeId, int neutralId, @Nonnull ModalDialogCallable callable, boolean cancelable, @Nullable Runnable onClosed)
	{
		UIThread.runImmediately(() -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable);
			if (positiveId != 0)
			{
				// Listeners stay null here because the builder's own click handling always
				// dismisses the dialog. The real listeners are set after show so that pressed
				// decides.
				builder.setPositiveButton(positiveId, null);
			}
			if (negativeId != 0)
			{
				builder.setNegativeButton(negativeId, null);
			}
			if (neutralId != 0)
			{
				builder.setNeutralButton(neutralId, null);
			}
			final AlertDialog dialog = builder.create();
			// Set before show, so even an immediate dismissal reaches callable.dismissed.
			dialog.setOnDismissListener(closedDialog -> {
				callable.dismissed(closedDialog);
				if (onClosed != null)
				{
					onClosed.run();
				}
			});
			dialog.show();
			// AlertDialog creates its buttons only in show, so getButton works only after this
			// point. A button left out has no label and is not shown, so a listener on it never
			// fires.
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
			{
				final View button = dialog.getButton(which);
				if (button != null)
				{
					button.setOnClickListener(view -> {
						// For example, a positive handler that returns false after a failed input
						// check leaves the dialog open, and dismissed is not called.
						if (callable.pressed(dialog, which))
						{
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	/** The actions on a journal entry: mark it read (or unread again) and delete it; a failed request shows its error. */
	public static void showJournalDialog(@Nonnull AsnNetDatabaseJournal journal, @Nonnull AbstractActivity activity)
	{
		final JournalManager journalManager = ProcallApp.getInstance().getJournalManager();
		// A null flag counts as read. Flag 0 gives unread true: the first item reads "mark read"
		// and calls setRead(true, ...). Flag 1 or null gives "mark unread" and setRead(false,
		// ...).
		final boolean unread = journal.getIReadFlag() != null && journal.getIReadFlag() == 0;
		// The click handler depends on this order: index 0 toggles read state and index 1 deletes.
		final String[] actions = {Localization.localize(unread ? R.string.IDS_JOURNAL_MARK_READ : R.string.IDS_JOURNAL_MARK_UNREAD), Localization.localize(R.string.IDS_JOURNAL_DELETE)};
		// The strings are resolved on the calling thread before the builder runs on the UI thread.
		UIThread.runImmediately(() -> new AlertDialog.Builder(activity).setTitle(JournalUtil.getDisplayName(journal)).setItems(actions, (dialog, which) -> {
			if (which == 0)
			{
				// Passing the current unread value as the new read value flips the state.
				journalManager.setRead(unread, showErrorOf(activity), journal.getU8sConnectionID());
			}
			else
			{
				journalManager.delete(showErrorOf(activity), journal.getU8sConnectionID());
			}
		}).show());
	}

	@Nonnull
	private static <O extends AbstractAsnOperation<?, ?, AsnRequestError>> RequestListener<O> showErrorOf(@Nonnull AbstractActivity activity)
	{
		// The bound on O makes getAsnError return an AsnRequestError. With a null operation, only
		// the exception reaches activity.error.
		return (operation, exception) -> activity.error(operation != null ? operation.getAsnError() : null, exception);
	}

	public static int getScreenHeight(@Nonnull Activity activity)
	{
		// The value is in pixels for the current orientation, so height and width swap on
		// rotation.
		return getDisplayMetrics(activity).heightPixels;
	}

	public static int getScreenWidth(@Nonnull Activity activity)
	{
		return getDisplayMetrics(activity).widthPixels;
	}

	/** Surface.ROTATION_* of the display. */
	public static int getScreenRotation(@Nonnull Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	/** The camera aspect ratio (AspectRatio.RATIO_4_3 or RATIO_16_9) nearest to the screen's. */
	public static int getScreenAspectRatio(@Nonnull Activity activity)
	{
		final DisplayMetrics metrics = getDisplayMetrics(activity);
		// The long side over the short side makes orientation irrelevant. Math.max(1, ...) avoids
		// dividing by zero when a side is 0. For example, 1080x2400 gives 2400/1080 ≈ 2.22.
		final double ratio = (double) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
		// For 2.22 the distances are 0.89 to 4:3 and 0.44 to 16:9, so 16:9 is chosen; 1536x2048
		// gives exactly 1.333, so 4:3. A tie goes to 4:3.
		return Math.abs(ratio - 4.0 / 3.0) <= Math.abs(ratio - 16.0 / 9.0) ? AspectRatio.RATIO_4_3 : AspectRatio.RATIO_16_9;
	}

	@Nonnull
	private static DisplayMetrics getDisplayMetrics(@Nonnull Activity activity)
	{
		// A fresh object is filled on each call, with no caching, so results follow rotation.
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
