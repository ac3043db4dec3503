/*
 * Declares SQLDelight queries that read, write and delete configuration text keyed by merchant ID.
 * Extending Transacter lets callers group these calls in one transaction.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface OfflineConfigurationQueries : Transacter {
  fun getConfiguration(merchantId: String): Query<String>

  fun setConfiguration(
    merchantId: String,
    configuration: String,
    provider: String
  )

  fun deleteConfiguration(merchantId: String)
}
