package com.evtavo.shared.shared

import com.evtavo.shared.AppDatabase
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

/**
 * Lets callers write AppDatabase::class.schema and newInstance without naming AppDatabaseImpl.
 */
val KClass<AppDatabase>.schema: SqlDriver.Schema
  get() = AppDatabaseImpl.Schema

fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)
