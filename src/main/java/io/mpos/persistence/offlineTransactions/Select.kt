/*
 * Pairs a row id with its transaction JSON text.
 */
package io.mpos.persistence.offlineTransactions

data class Select (
    val id: Long,
    val transactionJson: String
) {
    override fun toString(): String {
        // The whole JSON string goes into the printed block unshortened.
        return """
  |Select [
  |  id: $id
  |  transactionJson: $transactionJson
  |]
  """.trimMargin()
    }

}
