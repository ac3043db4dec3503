/*
 * Declares SQLDelight queries over stored transaction rows. A row can be reached in two ways: by
 * its string transaction ID plus merchant, or by the numeric row id that the paged select returns.
 * Extending Transacter lets several calls run in one transaction.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import io.mpos.persistence.offlineTransactions.Select

interface OfflineTransactionsQueries : Transacter {
  fun selectById(
    transactionId: String,
    merchantId: String
  ): Query<String>

  fun <T : Any> select(
    merchantId: String,
    limit: Long,
    offset: Long,
    mapper: (id: Long, transactionJson: String) -> T
  ): Query<T>

  fun select(
    merchantId: String,
    limit: Long,
    offset: Long
  ): Query<Select>

  fun count(merchantId: String): Query<Long>

  fun insert(
    transactionId: String,
    merchantId: String,
    transactionJson: String,
    provider: String
  )

  /**
   * Rewrites JSON by transaction ID and merchant, whereas updateById targets the numeric row id.
   */
  fun update(
    transactionJson: String,
    merchantId: String,
    transactionId: String
  )

  fun updateById(
    transactionJson: String,
    id: Long
  )

  fun delete(ids: Collection<Long>)

  /**
   * Takes only a merchant ID, unlike delete, which targets specific row ids.
   */
  fun deleteAll(merchantId: String)
}
