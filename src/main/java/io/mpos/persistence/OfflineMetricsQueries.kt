/*
 * Declares SQLDelight queries over stored metrics rows. Callers page through a merchant's rows
 * with limit and offset, and can count them. The numeric ids those reads return are what
 * updateById and delete take.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import io.mpos.persistence.offlineMetrics.Select

interface OfflineMetricsQueries : Transacter {
  /**
   * The mapper builds each result from the id and JSON, so callers choose the row type. T : Any
   * rules out null results.
   */
  fun <T : Any> select(
    merchantId: String,
    limit: Long,
    offset: Long,
    mapper: (id: Long, metricsJson: String) -> T
  ): Query<T>

  fun select(
    merchantId: String,
    limit: Long,
    offset: Long
  ): Query<Select>

  fun count(merchantId: String): Query<Long>

  fun insert(
    merchantId: String,
    metricsJson: String,
    provider: String
  )

  fun updateById(
    metricsJson: String,
    id: Long
  )

  fun delete(ids: Collection<Long>)
}
