/*
 * Checks the database against in-memory SQLite: which tables and indexes the schema creates, that
 * configuration and void queue writes replace rows, how metrics and transactions page and are
 * changed by id, that writes notify listening queries, and that a failed transaction leaves no
 * trace. Each test builds its own schema in field initializers and closes the driver afterwards.
 */
package io.mpos.persistence

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MposDatabaseTest {
  /**
   * JUnit Jupiter makes a new test instance per test method by default, so each test starts from
   * an empty database with the schema applied.
   */
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { MposDatabase.Schema.create(it) }
  private val database = MposDatabase(driver)

  @AfterEach
  fun close() = driver.close()

  /**
   * On every notification the query is run again and its whole result list is appended, so seen
   * records both how many notifications came and what each re-read returned.
   */
  private fun <T : Any> Query<T>.recordResultsInto(seen: MutableList<Any>) = addListener(object : Query.Listener {
    override fun queryResultsChanged() {
      seen.add(executeAsList())
    }
  })

  @Test
  fun `schema creates the four tables and their indexes`() {
    // Leaves out SQLite's internal entries; the default binary ordering puts the capitalised table
    // names before the lowercase index names.
    val names = driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite%' ORDER BY name", 0)
      .use { cursor -> generateSequence { if (cursor.next()) cursor.getString(0) else null }.toList() }
    assertEquals(
      listOf("OfflineConfiguration", "OfflineMetrics", "OfflineTransactions", "VoidQueueEntries", "merchant_id_idx", "merchant_idx"),
      names
    )
  }

  @Test
  fun `configuration is kept one row per merchant`() {
    val queries = database.offlineConfigurationQueries
    queries.setConfiguration("m1", "first", "p")
    // A second write for m1 replaces the first rather than adding a row, so the list below holds
    // just "second".
    queries.setConfiguration("m1", "second", "p")
    queries.setConfiguration("m2", "other", "p")
    assertEquals(listOf("second"), queries.getConfiguration("m1").executeAsList())

    queries.deleteConfiguration("m1")
    assertNull(queries.getConfiguration("m1").executeAsOneOrNull())
    assertEquals("other", queries.getConfiguration("m2").executeAsOne())
    // A merchant with no row yields null here, not an error.
    assertNull(queries.getConfiguration("absent").executeAsOneOrNull())
  }

  @Test
  fun `metrics page one merchant in ascending id and change by id`() {
    val queries = database.offlineMetricsQueries
    listOf("a", "b", "c", "d").forEach { queries.insert("m1", it, "p") }
    queries.insert("m2", "x", "p")

    // Arguments are merchant, limit and offset: with rows a, b, c, d in ascending id, limit 2 and
    // offset 1 skip a and return b and c.
    val page = queries.select("m1", 2, 1).executeAsList()
    assertEquals(listOf("b", "c"), page.map { it.metricsJson })
    assertEquals(page.map { it.id to it.metricsJson }, queries.select("m1", 2, 1) { id, json -> id to json }.executeAsList())
    assertEquals(4L, queries.count("m1").executeAsOne())

    queries.updateById("B", page[0].id)
    // select with limit 1 and offset 0 returns a, the lowest id, so c and a are deleted, leaving B
    // and d.
    queries.delete(listOf(page[1].id, queries.select("m1", 1, 0).executeAsOne().id))
    assertEquals(listOf("B", "d"), queries.select("m1", 10, 0).executeAsList().map { it.metricsJson })
    assertEquals(listOf("x"), queries.select("m2", 10, 0).executeAsList().map { it.metricsJson })
  }

  @Test
  fun `transactions page highest id first and are looked up by transaction and merchant`() {
    val queries = database.offlineTransactionsQueries
    queries.insert("t1", "m1", "one", "p")
    queries.insert("t2", "m1", "two", "p")
    queries.insert("t3", "m1", "three", "p")
    // The same transaction id under another merchant is a separate row; lookups need both keys.
    queries.insert("t1", "m2", "other", "p")

    assertEquals("one", queries.selectById("t1", "m1").executeAsOne())
    assertNull(queries.selectById("t2", "m2").executeAsOneOrNull())
    // Rows come highest id first, so limit 2 offset 0 gives t3 then t2, making page[1] the t2 row.
    val page = queries.select("m1", 2, 0).executeAsList()
    assertEquals(listOf("three", "two"), page.map { it.transactionJson })
    assertEquals(listOf(page[1].id to "two"), queries.select("m1", 1, 1) { id, json -> id to json }.executeAsList())
    assertEquals(3L, queries.count("m1").executeAsOne())

    // Arguments are json, merchant and transaction id, so only t1 of m1 changes and the m2 row
    // keeps "other".
    queries.update("ONE", "m1", "t1")
    queries.updateById("THREE", page[0].id)
    assertEquals("ONE", queries.selectById("t1", "m1").executeAsOne())
    assertEquals("other", queries.selectById("t1", "m2").executeAsOne())
    assertEquals("THREE", queries.selectById("t3", "m1").executeAsOne())

    queries.delete(listOf(page[1].id))
    // With t2 gone, the m1 rows still come back by descending id: t3, then t1.
    assertEquals(listOf("THREE", "ONE"), queries.select("m1", 10, 0).executeAsList().map { it.transactionJson })
    queries.deleteAll("m1")
    assertEquals(0L, queries.count("m1").executeAsOne())
    assertEquals(1L, queries.count("m2").executeAsOne())
  }

  @Test
  fun `void queue keeps one entry per transaction for every merchant`() {
    val queries = database.voidQueueEntriesQueries
    queries.addOrUpdate("t1", "m1", "first", 1, "p")
    // The repeated transaction id replaces the whole row, including the number, which goes from 1
    // to 2.
    queries.addOrUpdate("t1", "m1", "second", 2, "p")
    queries.addOrUpdate("t2", "m2", "other", 3, "p")

    assertEquals(
      listOf(VoidQueueEntries("t1", "m1", "second", 2, "p"), VoidQueueEntries("t2", "m2", "other", 3, "p")),
      queries.selectAll().executeAsList().sortedBy { it.transactionId }
    )
    assertEquals(setOf("t1:2", "t2:3"), queries.selectAll { id, _, _, start, _ -> "$id:$start" }.executeAsList().toSet())

    queries.delete("t1")
    assertEquals(listOf("t2"), queries.selectAll().executeAsList().map { it.transactionId })
  }

  @Test
  fun `live queries are told after writes to their table and read the new rows`() {
    val seen = mutableListOf<Any>()
    database.offlineMetricsQueries.count("m1").recordResultsInto(seen)
    database.offlineTransactionsQueries.selectById("t1", "m1").recordResultsInto(seen)
    database.voidQueueEntriesQueries.selectAll { id, _, _, _, _ -> id }.recordResultsInto(seen)
    database.offlineConfigurationQueries.getConfiguration("m1").recordResultsInto(seen)

    database.offlineMetricsQueries.insert("m1", "a", "p")
    database.offlineTransactionsQueries.insert("t1", "m1", "one", "p")
    database.voidQueueEntriesQueries.addOrUpdate("t1", "m1", "r", 1, "p")
    database.offlineConfigurationQueries.setConfiguration("m1", "c", "p")
    // Each inner list is the re-read made after one write, in write order; getting exactly four
    // shows each write reached only the query on its own table.
    assertEquals(listOf(listOf(1L), listOf("one"), listOf("t1"), listOf("c")), seen)
  }

  @Test
  fun `a transaction lands whole or not at all`() {
    // Commits one metric and one transaction for m1 before any listener is attached.
    database.transaction {
      database.offlineMetricsQueries.insert("m1", "a", "p")
      database.offlineTransactionsQueries.insert("t1", "m1", "one", "p")
    }
    val seen = mutableListOf<Any>()
    val count = database.offlineMetricsQueries.count("m1")
    count.recordResultsInto(seen)

    assertThrows<IllegalStateException> {
      database.transaction {
        database.offlineMetricsQueries.insert("m1", "b", "p")
        database.offlineTransactionsQueries.deleteAll("m1")
        // error throws IllegalStateException, which rolls back the insert and deleteAll and then
        // leaves transaction.
        error("abort")
      }
    }
    assertEquals(1L, count.executeAsOne())
    assertEquals(1L, database.offlineTransactionsQueries.count("m1").executeAsOne())
    // An empty list shows the rolled-back writes notified no listener.
    assertEquals(emptyList<Any>(), seen)
  }
}
