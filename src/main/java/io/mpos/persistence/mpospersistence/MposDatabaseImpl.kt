/*
 * Holds the SQLite database for offline configuration, metrics, transactions and void-queue
 * entries through SQLDelight. MposDatabaseImpl gives each table's query object the same SqlDriver,
 * and Schema creates the four tables and two indexes on a fresh database. The KClass extensions
 * let code that holds only the MposDatabase type reach the schema and build an instance.
 */
package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import io.mpos.persistence.MposDatabase
import kotlin.reflect.KClass

/**
 * Returns the one Schema object; the tables it creates must exist before any query object built by
 * newInstance runs.
 */
internal val KClass<MposDatabase>.schema: SqlDriver.Schema
  get() = MposDatabaseImpl.Schema

internal fun KClass<MposDatabase>.newInstance(driver: SqlDriver): MposDatabase =
    MposDatabaseImpl(driver)

/**
 * Each query object gets this instance as well as the driver, so a write can reach the listener
 * lists through the database fields when it notifies.
 */
internal class MposDatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), MposDatabase {
  override val offlineConfigurationQueries: OfflineConfigurationQueriesImpl = OfflineConfigurationQueriesImpl(this, driver)

  override val offlineMetricsQueries: OfflineMetricsQueriesImpl = OfflineMetricsQueriesImpl(this, driver)

  override val offlineTransactionsQueries: OfflineTransactionsQueriesImpl = OfflineTransactionsQueriesImpl(this, driver)

  override val voidQueueEntriesQueries: VoidQueueEntriesQueriesImpl = VoidQueueEntriesQueriesImpl(this, driver)

  internal object Schema : SqlDriver.Schema {
    // At version 1 there is no earlier layout to upgrade from, so migrate has no steps.
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver): Unit {
      // Each CREATE runs once with no statement identifier and no bound parameters.
      driver.execute(null, """
          |CREATE TABLE OfflineMetrics (
          |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |  merchantId TEXT NOT NULL,
          |  metricsJson TEXT NOT NULL,
          |  provider TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE OfflineTransactions (
          |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |  transactionId TEXT NOT NULL,
          |  merchantId TEXT NOT NULL,
          |  transactionJson TEXT NOT NULL,
          |  provider TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // transactionId is the primary key here, so the void queue holds at most one entry per
      // transaction, unlike OfflineTransactions, which keys rows on an autoincrement id.
      driver.execute(null, """
          |CREATE TABLE VoidQueueEntries (
          |  transactionId TEXT NOT NULL PRIMARY KEY,
          |  merchantId TEXT NOT NULL,
          |  voidReason TEXT NOT NULL,
          |  voidStart INTEGER NOT NULL,
          |  provider TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // With merchantId as primary key each merchant has at most one configuration row, which lets
      // setConfiguration's INSERT OR REPLACE overwrite it.
      driver.execute(null, """
          |CREATE TABLE OfflineConfiguration (
          |  merchantId TEXT NOT NULL PRIMARY KEY,
          |  configuration TEXT NOT NULL,
          |  provider TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX merchant_idx
          |ON OfflineMetrics (merchantId)
          """.trimMargin(), 0)
      // merchantId is the leading column, so this index also serves lookups on merchantId alone.
      driver.execute(null, """
          |CREATE INDEX merchant_id_idx
          |ON OfflineTransactions (merchantId, transactionId)
          """.trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ): Unit {
    }
  }
}
