/*
 * Holds a merchant's stored configuration text and provider, and prints all three fields as an
 * indented, labeled multi-line block.
 */
package io.mpos.persistence

data class OfflineConfiguration(
  val merchantId: String,
  val configuration: String,
  val provider: String
) {
  override fun toString(): String = """
  |OfflineConfiguration [
  |  merchantId: $merchantId
  |  configuration: $configuration
  |  provider: $provider
  |]
  """.trimMargin()
}
