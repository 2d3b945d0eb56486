// Stands in for Play's in-app review ReviewInfo: the grant to launch one review flow.
package com.google.android.play.core.review

class ReviewInfo internal constructor()
