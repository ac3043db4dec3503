/*
 * Pairs a row id with its metrics JSON text.
 */
package io.mpos.persistence.offlineMetrics

data class Select (
    val id: Long,
    val metricsJson: String
) {
    override fun toString(): String {
        // trimMargin drops each indent through its leading pipe.
        return """
  |Select [
  |  id: $id
  |  metricsJson: $metricsJson
  |]
  """.trimMargin()
    }

}
