/*
 * Decides after a successful login whether to ask the user to rate the app. It then shows a dialog
 * and hands off to the Play in-app review flow or the Play Store page. onSuccessfulLoginForToday
 * records the login in Preferences and shows the dialog only when six checks all hold. Showing it
 * bumps a dialog count and resets the login count. The rate button calls tryToShowGoogleRatingAPI,
 * which schedules the next prompt 165 days out and falls back to openPlaystoreToRateApplication on
 * failure or a very short flow; closing schedules it 28 days out.
 */
package com.evvenex.apps.android.procallmobileng.component.userFeedback

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.db.Preferences
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Calendar
import java.util.Date
import org.slf4j.LoggerFactory

/**
 * The stored dialog count must stay below this, so from zero at most six prompts pass the check
 * before the counter is reset.
 */
const val maximumAmountOfTimesToShowDialogPerYear = 6
/**
 * The login count is reset each time the dialog shows, so at least two further logins must be
 * recorded before it can show again.
 */
const val minimumCountOfLogins = 2
/**
 * 28 days, passed to saveNextDateForRatingDialog when the dialog is closed.
 */
const val nextTimeForShowingDialogInDaysShort = 28
/**
 * 165 days, used once a review request has finished.
 */
const val nextTimeForShowingDialogInDaysLong = 165

@Suppress("unused")
class PlayStoreFeedback {
    companion object {
        internal val LOG = LoggerFactory.getLogger(PlayStoreFeedback::class.java)

        /**
         * counts the successful login and shows the rating dialog when all conditions are met
         */
        fun onSuccessfulLoginForToday(activity: Activity) {
            // These two calls come first so the login count and rating counter read below already
            // include today's login and any reset.
            Preferences.saveSuccessfulLoginForToday()
            Preferences.tryToResetPlaystoreRatingCounter()
            val isRatingWantedAndNotGivenBefore = Preferences.showPlayStoreFeedbackDialog()
            val isLogin = FeatureUtils.isProcallApp()
            val enoughLoginsInTimeWindow =
                Preferences.getCurrentCountOfLogins() >= minimumCountOfLogins
            val enoughTimeDidPass = Preferences.checkIfItIsTimeToShowRatingDialogAgain()
            val noCrashDialogForSevenDays = noCrashInLastSevenDays()
            val enoughDialogsAreNotYetShown =
                Preferences.getPlaystoreRatingDialogCount() < maximumAmountOfTimesToShowDialogPerYear
            // Every check must hold; for example a login count of 1 blocks the dialog even if all
            // the others pass.
            if (isRatingWantedAndNotGivenBefore && isLogin && enoughLoginsInTimeWindow && enoughTimeDidPass && enoughDialogsAreNotYetShown && noCrashDialogForSevenDays) {
                showCustomRatingDialogToUser(activity)
            }
        }

        private fun showCustomRatingDialogToUser(activity: Activity) {
            LOG.debug("PlayStoreFeedback showCustomRatingDialogToUser")
            AlertDialog.Builder(activity).apply {
                setTitle(R.string.IDS_RATING_RATE_PROCALL)
                setMessage(R.string.IDS_RATING_RATING_HELPS)
                setPositiveButton(R.string.IDS_RATING_RATE_APP) { _, _ ->
                    tryToShowGoogleRatingAPI(activity)
                }
                setNeutralButton(R.string.IDS_CLOSE) { _, _ ->
                    Preferences.saveNextDateForRatingDialog(nextTimeForShowingDialogInDaysShort)
                }
                setNegativeButton(R.string.IDS_SHOW_MESSAGE_NEVER) { _, _ ->
                    Preferences.dontShowPlaystoreDialogAgain()
                }
            }.run {
                // Any exception from creating or showing the dialog is swallowed, so the count
                // updates after this block still run.
                try {
                    create().apply {
                        show()
                    }.getButton(DialogInterface.BUTTON_NEGATIVE).run {
                        visibility = View.GONE
                    }
                } catch (exception: Exception) {
                    // ignored: the dialog may fail to show
                }
            }

            // These run outside the try, so the dialog is counted and logins reset even when
            // showing failed.
            Preferences.savePlaystoreRatingDialogCount()

            Preferences.resetCountOfSuccessfulLogin()
        }

        /**
         * True only when the last crash dialog date is strictly before now minus seven days; for
         * example at noon on the 10th, a dialog at 11:00 on the 3rd passes but one at 13:00 on the
         * 3rd does not.
         */
        private fun noCrashInLastSevenDays(): Boolean {
            val date = Preferences.getLastCrashDialogShownDate()
            val currentDateTime = Date()
            val cal = Calendar.getInstance()
            cal.time = currentDateTime
            cal.add(Calendar.DAY_OF_MONTH, -7)
            val sevenDaysAgo = cal.time

            return date.before(sevenDaysAgo)
        }

        /**
         * Does nothing when the activity or its application context is null. The start time is
         * taken before listeners fire, so the elapsed time covers the request and the review flow.
         */
        fun tryToShowGoogleRatingAPI(activity: Activity?) {
            activity?.applicationContext?.let {
                val manager = ReviewManagerFactory.create(it)
                val request = manager.requestReviewFlow()

                LOG.debug("PlayStoreFeedback tryToShowFeedbackDialogToUser")
                val start = System.currentTimeMillis()
                // The long interval is saved before checking success, so it applies whether the
                // request succeeded or failed.
                request.addOnCompleteListener { _ ->
                    Preferences.saveNextDateForRatingDialog(nextTimeForShowingDialogInDaysLong)
                    if (request.isSuccessful) { // We got the ReviewInfo object
                        val reviewInfo = request.getResult()
                        val flow = manager.launchReviewFlow(activity, reviewInfo)
                        flow.addOnCompleteListener { _ ->
                            LOG.debug("PlayStoreFeedback addOnCompleteListener")
                            // The API does not report whether the review dialog was shown
                            val end = System.currentTimeMillis()
                            val timeElapsed = end - start
                            LOG.debug("PlayStoreFeedback timeElapsed: " + timeElapsed)
                            // For example, a flow completing 1500 ms after start opens the Play
                            // Store page, while 2500 ms does not.
                            if (timeElapsed < 2000) { // a flow this short is treated as not shown
                                openPlaystoreToRateApplication(activity)
                            }
                        }
                        flow.addOnFailureListener {
                            LOG.debug("PlayStoreFeedback addOnFailureListener")
                            openPlaystoreToRateApplication(activity)
                        }
                    } else { // request failed: fall back to the Play Store page
                        LOG.debug("PlayStoreFeedback There was some problem")
                        openPlaystoreToRateApplication(activity)
                    }
                }
            }

        }

        /**
         * With a null activity the package name renders as the text null in the URI, and no
         * activity is started.
         */
        internal fun openPlaystoreToRateApplication(activity: Activity?) {
            LOG.debug("PlayStoreFeedback openPlaystoreToRateApplication")
            val appPackageName = activity?.packageName
            val uri = Uri.parse("market://details?id=$appPackageName")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // The store opens as a new document task that is kept out of the activity history.
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }

            try {
                activity?.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                activity?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }
    }

}
