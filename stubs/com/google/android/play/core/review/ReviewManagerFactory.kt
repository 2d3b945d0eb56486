// Stands in for Play's in-app review ReviewManagerFactory: makes the ReviewManager.
package com.google.android.play.core.review

import android.content.Context

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
