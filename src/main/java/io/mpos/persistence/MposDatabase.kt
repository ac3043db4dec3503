/*
 * Gives one query object per table behind a single Transacter, so writes to several tables can
 * share a transaction. The companion supplies the schema for creating tables and builds an
 * instance from a SqlDriver.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import io.mpos.persistence.mpospersistence.newInstance
import io.mpos.persistence.mpospersistence.schema

interface MposDatabase : Transacter {
  val offlineConfigurationQueries: OfflineConfigurationQueries

  val offlineMetricsQueries: OfflineMetricsQueries

  val offlineTransactionsQueries: OfflineTransactionsQueries

  val voidQueueEntriesQueries: VoidQueueEntriesQueries

  companion object {
    val Schema: SqlDriver.Schema
      get() = MposDatabase::class.schema

    /**
     * Lets callers write MposDatabase(driver); the tests run Schema.create on the driver before
     * building an instance.
     */
    operator fun invoke(driver: SqlDriver): MposDatabase = MposDatabase::class.newInstance(driver)
  }
}
