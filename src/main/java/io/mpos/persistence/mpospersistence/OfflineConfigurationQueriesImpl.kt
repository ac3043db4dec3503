/*
 * Reads and writes the single configuration string kept per merchant. getConfiguration returns a
 * Query tied to the getConfiguration listener list. setConfiguration and deleteConfiguration
 * change the row and then notify that list, so listeners on the query run it again.
 */
package io.mpos.persistence.mpospersistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import io.mpos.persistence.OfflineConfigurationQueries

internal class OfflineConfigurationQueriesImpl(
  private val database: MposDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), OfflineConfigurationQueries {
  /**
   * Listener list passed to each GetConfigurationQuery's Query superclass and notified after every
   * write in this class.
   */
  internal val getConfiguration: MutableList<Query<*>> = copyOnWriteList()

  /**
   * merchantId is the primary key, so the query yields zero or one row, and the configuration
   * column is declared NOT NULL.
   */
  override fun getConfiguration(merchantId: String): Query<String> =
      GetConfigurationQuery(merchantId) { cursor ->
    cursor.getString(0)!!
  }

  override fun setConfiguration(
    merchantId: String,
    configuration: String,
    provider: String
  ) {
    // INSERT OR REPLACE removes any row with the same merchantId before inserting, so calling it
    // twice for one merchant keeps only the second configuration.
    driver.execute(-843036849, """
    |INSERT OR REPLACE INTO OfflineConfiguration
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(1, merchantId)
      bindString(2, configuration)
      bindString(3, provider)
    }
    // Notification follows the write, so listeners see the changed row when they re-run.
    notifyQueries(-843036849) { database.offlineConfigurationQueries.getConfiguration }
  }

  override fun deleteConfiguration(merchantId: String) {
    // An unknown merchantId deletes nothing but still triggers the notification below.
    driver.execute(2127516560, """
    |DELETE FROM OfflineConfiguration
    |WHERE merchantId = ?
    """.trimMargin(), 1) {
      bindString(1, merchantId)
    }
    notifyQueries(2127516560) { database.offlineConfigurationQueries.getConfiguration }
  }

  private inner class GetConfigurationQuery<out T : Any>(
    val merchantId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getConfiguration, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(988405979, """
    |SELECT configuration
    |FROM OfflineConfiguration
    |WHERE merchantId = ?
    """.trimMargin(), 1) {
      bindString(1, merchantId)
    }

    override fun toString(): String = "OfflineConfiguration.sq:getConfiguration"
  }
}
