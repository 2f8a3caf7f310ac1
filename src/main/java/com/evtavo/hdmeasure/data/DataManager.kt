package com.evtavo.hdmeasure.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.content.DbHelper

/**
 * Base of the managers that keep measurement data: the writable measurement database.
 */
open class DataManager @JvmOverloads constructor(
    context: Context?,
    browserUuid: String? = HDAuthenticate.getInstance(context!!).sessionManager.measSession.browserUuid
) {
    val mContext: Context = context!!.applicationContext
    val db: SQLiteDatabase = DbHelper.getInstance(mContext, browserUuid).writableDatabase
}
