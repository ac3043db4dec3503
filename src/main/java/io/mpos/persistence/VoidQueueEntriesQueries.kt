/*
 * Declares SQLDelight queries for void queue entries that read all entries, add or update one, or
 * remove one by transaction ID.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface VoidQueueEntriesQueries : Transacter {
    /**
     * The mapper receives all five columns so callers can build their own type. The plain
     * selectAll yields VoidQueueEntries.
     */
    fun <T : Any> selectAll(mapper: (
        transactionId: String,
        merchantId: String,
        voidReason: String,
        voidStart: Long,
        provider: String
    ) -> T): Query<T>

    fun selectAll(): Query<VoidQueueEntries>

    fun addOrUpdate(
        transactionId: String,
        merchantId: String,
        voidReason: String,
        voidStart: Long,
        provider: String
    )

    fun delete(transactionId: String)
}
