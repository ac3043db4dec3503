/*
 * Holds one stored metrics record (a numeric id, the owning merchant, its JSON text and provider)
 * and prints them as a labeled block.
 */
package io.mpos.persistence

data class OfflineMetrics(
  val id: Long,
  val merchantId: String,
  val metricsJson: String,
  val provider: String
) {
  override fun toString(): String = """
  |OfflineMetrics [
  |  id: $id
  |  merchantId: $merchantId
  |  metricsJson: $metricsJson
  |  provider: $provider
  |]
  """.trimMargin()
}
