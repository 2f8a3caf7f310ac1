/*
 * Defines a SQLDelight database: extensions on the AppDatabase class return its schema and build
 * instances over a given SqlDriver. The implementation gets transactions from TransacterImpl and
 * passes itself with the driver to its query object. The schema, at version 1, creates three
 * tables and has no migration steps.
 */
package com.evtavo.shared.shared

import com.evtavo.shared.AppDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

val KClass<AppDatabase>.schema: SqlDriver.Schema
  get() = AppDatabaseImpl.Schema

fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)

internal class AppDatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), AppDatabase {
  override val appDatabaseQueries: AppDatabaseQueriesImpl = AppDatabaseQueriesImpl(this, driver)

  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver) {
      // Each statement runs with a null identifier and zero bound parameters, so SQLDelight caches
      // no prepared statement for it.
      driver.execute(null, """
          |CREATE TABLE feedback (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    createdAt TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
          |    uploaded INTEGER NOT NULL DEFAULT 0,
          |    body TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The UNIQUE pair lets one quadkey map to many cell ids but rejects inserting the same
      // quadkey and cell id twice.
      driver.execute(null, """
          |CREATE TABLE quadkey_cell_map (
          |    createdAt TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
          |    quadkey TEXT NOT NULL,
          |    cell_id INTEGER NOT NULL,
          |    UNIQUE (quadkey, cell_id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE quadkey_bssid_map (
          |    createdAt TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
          |    quadkey TEXT NOT NULL,
          |    bssid TEXT NOT NULL,
          |    UNIQUE (quadkey, bssid)
          |)
          """.trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
    }
  }
}
