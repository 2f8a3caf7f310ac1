/*
 * Builds the Android SQLDelight driver for the shared.db database file, which AppDatabase.Schema
 * creates or migrates.
 */
package com.evtavo.shared.helpers

import android.content.Context
import com.evtavo.shared.AppDatabase
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver = AndroidSqliteDriver(AppDatabase.Schema, context, "shared.db")
}
