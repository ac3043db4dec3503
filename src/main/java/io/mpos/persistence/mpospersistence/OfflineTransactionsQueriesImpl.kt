/*
 * Runs the SQL statements for the OfflineTransactions table through a SqlDriver and keeps one list
 * of listener registrations for each read query. Reads return lazy Query objects. Each one binds
 * its parameters only when it is executed or re-run, and serves three uses: fetching stored JSON
 * by transaction and merchant, newest-first paging, and counting per merchant. Every write runs
 * its statement and then calls notifyQueries with all three listener lists, so any observed read
 * of the table re-runs after an insert, update or delete.
 */
package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import io.mpos.persistence.OfflineTransactionsQueries
import io.mpos.persistence.offlineTransactions.Select

internal class OfflineTransactionsQueriesImpl : TransacterImpl, OfflineTransactionsQueries {
  private val database: MposDatabaseImpl

  private val driver: SqlDriver

  /**
   * Listener registrations for selectById queries; SelectByIdQuery hands this list to Query, and
   * every write notifies it.
   */
  internal val selectById: MutableList<Query<*>>

  internal val select: MutableList<Query<*>>

  internal val count: MutableList<Query<*>>

  public constructor(database: MposDatabaseImpl, driver: SqlDriver) : super(driver) {
    this.database = database
    this.driver = driver
    this.selectById = copyOnWriteList()
    this.select = copyOnWriteList()
    this.count = copyOnWriteList()
  }

  /**
   * The mapper reads column 0, the transactionJson; the !! throws if that column comes back NULL.
   */
  public override fun selectById(transactionId: String, merchantId: String): Query<String> = SelectByIdQuery(transactionId, merchantId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Generic form where the caller maps each row's id and JSON into its own type; rows arrive with
   * the highest id first, cut by limit and offset.
   */
  public override fun <T : Any> select(
    merchantId: String,
    limit: Long,
    offset: Long,
    mapper: (id: Long, transactionJson: String) -> T,
  ): Query<T> = SelectQuery(merchantId, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Delegates to the generic select, using the Select data class as the row type.
   */
  public override fun select(
    merchantId: String,
    limit: Long,
    offset: Long,
  ): Query<Select> = select(merchantId, limit, offset) { id, transactionJson ->
    Select(
      id,
      transactionJson
    )
  }

  /**
   * count(*) always yields exactly one row, so the Query holds a single Long, which is zero when
   * the merchant has no rows.
   */
  public override fun count(merchantId: String): Query<Long> = CountQuery(merchantId) { cursor ->
    cursor.getLong(0)!!
  }

  public override fun insert(
    transactionId: String,
    merchantId: String,
    transactionJson: String,
    provider: String,
  ) {
    // The integer identifies the statement so the driver can reuse a prepared statement; bind
    // indexes are 1-based and follow placeholder order.
    driver.execute(-867319963, """
    |INSERT INTO OfflineTransactions (transactionId, merchantId, transactionJson, provider)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      bindString(1, transactionId)
      bindString(2, merchantId)
      bindString(3, transactionJson)
      bindString(4, provider)
    }
    // An insert changes counts and page contents, so listeners of all three read queries are told
    // to re-run.
    notifyQueries(-867319963) { database.offlineTransactionsQueries.count + database.offlineTransactionsQueries.selectById + database.offlineTransactionsQueries.select }
  }

  public override fun update(
    transactionJson: String,
    merchantId: String,
    transactionId: String,
  ) {
    // Values are bound in SQL order: first the new JSON, then the merchant and transaction keys of
    // the WHERE clause.
    driver.execute(-522373771, """
    |UPDATE OfflineTransactions
    |SET transactionJson = ?
    |WHERE merchantId = ? AND transactionId = ?
    """.trimMargin(), 3) {
      bindString(1, transactionJson)
      bindString(2, merchantId)
      bindString(3, transactionId)
    }
    notifyQueries(-522373771) { database.offlineTransactionsQueries.count + database.offlineTransactionsQueries.selectById + database.offlineTransactionsQueries.select }
  }

  /**
   * Addresses a single row by its numeric id, such as one returned by select, instead of by the
   * transaction and merchant pair.
   */
  public override fun updateById(transactionJson: String, id: Long) {
    driver.execute(466305767, """
    |UPDATE OfflineTransactions
    |SET transactionJson = ?
    |WHERE id = ?
    """.trimMargin(), 2) {
      bindString(1, transactionJson)
      bindLong(2, id)
    }
    notifyQueries(466305767) { database.offlineTransactionsQueries.count + database.offlineTransactionsQueries.selectById + database.offlineTransactionsQueries.select }
  }

  public override fun delete(ids: Collection<Long>) {
    // The placeholder list is sized to ids, so three ids give three question marks in the IN list,
    // and the SQL text changes from call to call.
    val idsIndexes = createArguments(count = ids.size)
    // A null identifier keeps the driver from caching this statement, because its text depends on
    // ids.size.
    driver.execute(null, """
    |DELETE FROM OfflineTransactions
    |WHERE id IN $idsIndexes
    """.trimMargin(), ids.size) {
      // Ids are bound to placeholders 1..n in the collection's iteration order.
      ids.forEachIndexed { index, id ->
    bindLong(index + 1, id) }
    }
    notifyQueries(-1018985897) { database.offlineTransactionsQueries.count + database.offlineTransactionsQueries.selectById + database.offlineTransactionsQueries.select }
  }

  /**
   * Removes every stored transaction of one merchant, whatever its provider.
   */
  public override fun deleteAll(merchantId: String) {
    driver.execute(220056522, """
    |DELETE FROM OfflineTransactions
    |WHERE merchantId = ?
    """.trimMargin(), 1) {
      bindString(1, merchantId)
    }
    notifyQueries(220056522) { database.offlineTransactionsQueries.count + database.offlineTransactionsQueries.selectById + database.offlineTransactionsQueries.select }
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val transactionId: String,
    public val merchantId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(selectById, mapper) {
    /**
     * Runs on each execution or re-run after a notification, binding the transaction and merchant
     * ids captured when the query was created.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-893719142, """
    |SELECT transactionJson
    |FROM OfflineTransactions
    |WHERE transactionId = ? AND merchantId = ?
    """.trimMargin(), 2) {
      bindString(1, transactionId)
      bindString(2, merchantId)
    }

    public override fun toString(): String = "OfflineTransactions.sq:selectById"
  }

  private inner class SelectQuery<out T : Any>(
    public val merchantId: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(select, mapper) {
    /**
     * Paging example: with limit 20 and offset 40, the 40 newest rows are skipped and the next 20
     * are returned.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-589549144, """
    |SELECT id, transactionJson
    |FROM OfflineTransactions
    |WHERE merchantId = ? ORDER BY id DESC LIMIT ? OFFSET ?
    """.trimMargin(), 3) {
      bindString(1, merchantId)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    public override fun toString(): String = "OfflineTransactions.sq:select"
  }

  private inner class CountQuery<out T : Any>(
    public val merchantId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(count, mapper) {
    /**
     * Only the merchant id is bound, so the count covers all of that merchant's rows.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-2111697181, """
        |SELECT count(*) FROM OfflineTransactions
        |WHERE merchantId = ?
        """.trimMargin(), 1) {
      bindString(1, merchantId)
    }

    public override fun toString(): String = "OfflineTransactions.sq:count"
  }
}
