package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.db.SqlDriver
import io.mpos.persistence.MposDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as MposDatabase::class.schema without naming the implementation
 * class.
 */
internal val KClass<MposDatabase>.schema: SqlDriver.Schema
  get() = MposDatabaseImpl.Schema

internal fun KClass<MposDatabase>.newInstance(driver: SqlDriver): MposDatabase =
    MposDatabaseImpl(driver)
