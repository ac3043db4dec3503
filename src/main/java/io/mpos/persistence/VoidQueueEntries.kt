/*
 * Holds one queued void for a transaction (its merchant, reason, a numeric voidStart value and
 * provider) and prints them as a labeled block.
 */
package io.mpos.persistence

data class VoidQueueEntries(
    val transactionId: String,
    val merchantId: String,
    val voidReason: String,
    val voidStart: Long,
    val provider: String
) {
    override fun toString(): String = """
  |VoidQueueEntries [
  |  transactionId: $transactionId
  |  merchantId: $merchantId
  |  voidReason: $voidReason
  |  voidStart: $voidStart
  |  provider: $provider
  |]
  """.trimMargin()
}
