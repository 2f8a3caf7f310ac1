// Stand-in for Firebase Crashlytics (a Google host service, can't run here): recorded exceptions are logged.
package com.google.firebase.crashlytics.ktx

import android.util.Log
import com.google.firebase.ktx.Firebase

class FirebaseCrashlytics internal constructor() {
    fun recordException(exception: Throwable) {
        Log.e("Crashlytics", "recorded", exception)
    }
}

private val instance = FirebaseCrashlytics()

val Firebase.crashlytics: FirebaseCrashlytics
    get() = instance
