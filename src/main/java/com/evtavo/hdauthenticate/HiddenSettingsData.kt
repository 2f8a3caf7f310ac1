/*
 * Delegates to readSettings with the context and returns its possibly null result.
 */
package com.evtavo.hdauthenticate

import android.content.Context

fun HDAuthenticate.hiddenSettingsData(context: Context): String? {
    return readSettings(context)
}
