// Stands in for Firebase Installations: one generated installation id per app.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.autoId
import com.google.firebase.task

class FirebaseInstallations private constructor() {
    private val fid = autoId(22)

    val id: Task<String> get() = task { fid }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseApp.instance.service(FirebaseInstallations::class.java) { FirebaseInstallations() }
    }
}
