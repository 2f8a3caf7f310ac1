/*
 * SQLDelight database: queries go through appDatabaseQueries, Schema creates the tables, and
 * invoke(driver) opens the database on a platform SqlDriver.
 */
package com.evtavo.shared

import com.evtavo.shared.shared.newInstance
import com.evtavo.shared.shared.schema
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

interface AppDatabase : Transacter {
  val appDatabaseQueries: AppDatabaseQueries

  companion object {
    val Schema: SqlDriver.Schema
      get() = AppDatabase::class.schema

    /**
     * AppDatabase(driver) builds the instance through the newInstance extension.
     */
    operator fun invoke(driver: SqlDriver): AppDatabase = AppDatabase::class.newInstance(driver)
  }
}
