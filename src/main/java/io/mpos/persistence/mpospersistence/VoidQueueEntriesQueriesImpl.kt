/*
 * Stores and reads queued void requests in the VoidQueueEntries table through a SqlDriver.
 * selectAll returns an observable Query that is registered in the selectAll listener list. Both
 * writes notify that list afterwards, so observers re-run the read.
 */
package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import io.mpos.persistence.VoidQueueEntries
import io.mpos.persistence.VoidQueueEntriesQueries

internal class VoidQueueEntriesQueriesImpl : TransacterImpl, VoidQueueEntriesQueries {
  private val database: MposDatabaseImpl

  private val driver: SqlDriver

  internal val selectAll: MutableList<Query<*>>

  public constructor(database: MposDatabaseImpl, driver: SqlDriver) : super(driver) {
    this.database = database
    this.driver = driver
    this.selectAll = copyOnWriteList()
  }

  /**
   * SELECT * is read by position, so cursor columns 0 to 4 must follow the table's declared order:
   * transaction id, merchant id, void reason, start as a Long, provider.
   */
  public override fun <T : Any> selectAll(mapper: (
    transactionId: String,
    merchantId: String,
    voidReason: String,
    voidStart: Long,
    provider: String,
  ) -> T): Query<T> = Query(657564842, selectAll, driver, "VoidQueueEntries.sq", "selectAll",
      """
  |SELECT *
  |FROM VoidQueueEntries
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  public override fun selectAll(): Query<VoidQueueEntries> = selectAll { transactionId, merchantId,
      voidReason, voidStart, provider ->
    VoidQueueEntries(
      transactionId,
      merchantId,
      voidReason,
      voidStart,
      provider
    )
  }

  public override fun addOrUpdate(
    transactionId: String,
    merchantId: String,
    voidReason: String,
    voidStart: Long,
    provider: String,
  ) {
    // With no column list, the five values fill the table's columns in declared order. A row that
    // clashes with an existing one on a unique key replaces it, so a repeated call updates the
    // entry.
    driver.execute(212442290, """
    |INSERT OR REPLACE INTO VoidQueueEntries
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      bindString(1, transactionId)
      bindString(2, merchantId)
      bindString(3, voidReason)
      bindLong(4, voidStart)
      bindString(5, provider)
    }
    notifyQueries(212442290) { database.voidQueueEntriesQueries.selectAll }
  }

  /**
   * Matches on transactionId alone, so it removes matching entries for every merchant.
   */
  public override fun delete(transactionId: String) {
    driver.execute(-1653561818, """
    |DELETE FROM VoidQueueEntries
    |WHERE transactionId = ?
    """.trimMargin(), 1) {
      bindString(1, transactionId)
    }
    notifyQueries(-1653561818) { database.voidQueueEntriesQueries.selectAll }
  }
}
