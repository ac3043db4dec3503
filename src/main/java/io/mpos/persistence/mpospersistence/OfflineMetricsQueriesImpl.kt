/*
 * Stores metrics JSON per merchant and reads it back in pages ordered by id, along with a
 * per-merchant row count. select and count return Query objects tied to the select and count
 * listener lists. Each write (insert, updateById, delete) runs its statement and then notifies
 * both lists, so paged views and counts refresh together.
 */
package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import io.mpos.persistence.OfflineMetricsQueries
import io.mpos.persistence.offlineMetrics.Select

internal class OfflineMetricsQueriesImpl(
  private val database: MposDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), OfflineMetricsQueries {
  internal val select: MutableList<Query<*>> = copyOnWriteList()

  internal val count: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> select(
    merchantId: String,
    limit: Long,
    offset: Long,
    mapper: (id: Long, metricsJson: String) -> T
  ): Query<T> = SelectQuery(merchantId, limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Maps each row straight into a Select through its constructor.
   */
  override fun select(
    merchantId: String,
    limit: Long,
    offset: Long
  ): Query<Select> = select(merchantId, limit, offset, ::Select)

  /**
   * count(*) always returns exactly one row, with zero when the merchant has none, so column 0 is
   * always there to read.
   */
  override fun count(merchantId: String): Query<Long> = CountQuery(merchantId) { cursor ->
    cursor.getLong(0)!!
  }

  override fun insert(
    merchantId: String,
    metricsJson: String,
    provider: String
  ) {
    // id is left out so AUTOINCREMENT assigns it; SQLite never reuses such ids, so ordering by id
    // keeps insertion order.
    driver.execute(-371675935, """
    |INSERT INTO OfflineMetrics (merchantId, metricsJson, provider)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(1, merchantId)
      bindString(2, metricsJson)
      bindString(3, provider)
    }
    notifyQueries(-371675935) {
      // The + joins the two lists into one, so a single notification covers both paged selects and
      // counts.
      database.offlineMetricsQueries.select + database.offlineMetricsQueries.count
    }
  }

  override fun updateById(metricsJson: String, id: Long) {
    // The row is matched on id alone, with no merchantId check.
    driver.execute(1995117155, """
    |UPDATE OfflineMetrics
    |SET metricsJson = ?
    |WHERE id = ?
    """.trimMargin(), 2) {
      bindString(1, metricsJson)
      bindLong(2, id)
    }
    notifyQueries(1995117155) {
      database.offlineMetricsQueries.select + database.offlineMetricsQueries.count
    }
  }

  override fun delete(ids: Collection<Long>) {
    // createArguments builds one placeholder per id: three ids give (?, ?, ?), and the loop binds
    // them at indexes 1 to 3. Because the SQL text changes with the count, the statement is run
    // with no identifier.
    val idsIndexes = createArguments(count = ids.size)
    driver.execute(null, """
    |DELETE FROM OfflineMetrics
    |WHERE id IN $idsIndexes
    """.trimMargin(), ids.size) {
      ids.forEachIndexed { index, id ->
        bindLong(index + 1, id)
      }
    }
    notifyQueries(-523341869) {
      database.offlineMetricsQueries.select + database.offlineMetricsQueries.count
    }
  }

  private inner class SelectQuery<out T : Any>(
    val merchantId: String,
    val limit: Long,
    val offset: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(select, mapper) {
    /**
     * Example: limit 20 and offset 40 return the merchant's 41st to 60th rows by ascending id.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-93905116, """
    |SELECT id, metricsJson
    |FROM OfflineMetrics
    |WHERE merchantId = ? ORDER BY id LIMIT ? OFFSET ?
    """.trimMargin(), 3) {
      bindString(1, merchantId)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    override fun toString(): String = "OfflineMetrics.sq:select"
  }

  private inner class CountQuery<out T : Any>(
    val merchantId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(count, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1090879975, """
    |SELECT count(*) FROM OfflineMetrics
    |WHERE merchantId = ?
    """.trimMargin(), 1) {
      bindString(1, merchantId)
    }

    override fun toString(): String = "OfflineMetrics.sq:count"
  }
}
