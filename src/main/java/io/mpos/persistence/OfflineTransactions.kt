/*
 * Holds one stored transaction, printed as a labeled block. It has a numeric row id, a separate
 * string transaction ID, the merchant, its JSON and the provider.
 */
package io.mpos.persistence

data class OfflineTransactions(
  val id: Long,
  val transactionId: String,
  val merchantId: String,
  val transactionJson: String,
  val provider: String
) {
  override fun toString(): String = """
  |OfflineTransactions [
  |  id: $id
  |  transactionId: $transactionId
  |  merchantId: $merchantId
  |  transactionJson: $transactionJson
  |  provider: $provider
  |]
  """.trimMargin()
}
