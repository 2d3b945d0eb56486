// Stands in for Play's in-app review ReviewManager: a review flow is always granted and ends without UI.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
        launched += activity
        return Tasks.forResult(null)
    }

    companion object {
        /** The activities a review flow was launched over, for a run to read. */
        val launched = mutableListOf<Activity>()
    }
}
