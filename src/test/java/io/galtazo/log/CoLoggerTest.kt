/*
 * Tests CoLogger by wrapping a RecordingLogger and checking the entries it recorded: their order,
 * level, message text, time and throwable. Each test logs from inside runBlocking, and most also
 * wrap the CoLogger in use. Assertions run only after the CoLogger is closed, so every expectation
 * also relies on close having written the whole queue.
 */
package io.galtazo.log

import io.jstuff.log.Level
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking

class CoLoggerTest {
    private val logger = RecordingLogger()

    /**
     * Pairs each entry's level with its message, so tests compare order and text while ignoring
     * time and throwable.
     */
    private fun messages() = logger.entries.map { it.level to it.message }

    @Test fun `every level reaches the logger in order, prefixed with the coroutine name`() {
        CoLogger(logger).use { log ->
            runBlocking(CoroutineName("worker")) {
                log.trace("t")
                log.debug { "d" }
                log.info("i")
                log.warn { "w" }
                log.error("e")
                log.trace { "t2" }
                log.debug("d2")
                log.info { "i2" }
                log.warn("w2")
                log.error { "e2" }
                log.log(Level.INFO, "l")
            }
            // Without a CoroutineName the message is expected to arrive unprefixed, so "plain"
            // ends the expected list with no "[worker] " in front.
            runBlocking { log.info("plain") }
        }
        val named = listOf(Level.TRACE to "t", Level.DEBUG to "d", Level.INFO to "i", Level.WARN to "w", Level.ERROR to "e",
            Level.TRACE to "t2", Level.DEBUG to "d2", Level.INFO to "i2", Level.WARN to "w2", Level.ERROR to "e2", Level.INFO to "l")
        // Builds the expected list from named, e.g. TRACE to "t" becomes TRACE to "[worker] t",
        // then appends the unprefixed INFO "plain".
        assertEquals(named.map { it.first to "[worker] ${it.second}" } + (Level.INFO to "plain"), messages())
    }

    @Test fun `entries below the level are dropped when queued and their suppliers never run`() {
        var supplied = 0
        CoLogger(logger).use { log ->
            log.level = Level.WARN
            assertFalse(log.isInfoEnabled || log.isDebugEnabled || log.isTraceEnabled || log.isEnabled(Level.INFO))
            assertTrue(log.isWarnEnabled && log.isErrorEnabled && log.isEnabled(Level.WARN))
            runBlocking {
                // Each supplier increments supplied, so the final count of 0 shows that no
                // supplier ran for INFO, DEBUG or TRACE below WARN.
                log.info { supplied++ }
                log.debug { supplied++ }
                log.trace { supplied++ }
                log.log(Level.INFO, "info")
                log.warn { "warn" }
                log.error("error")
            }
        }
        assertEquals(0, supplied)
        assertEquals(listOf(Level.WARN to "warn", Level.ERROR to "error"), messages())
    }

    @Test fun `a given time passes unchanged, otherwise the clock is read at the call`() {
        val now = Instant.parse("2026-01-02T03:04:05Z")
        val given = Instant.parse("2020-06-07T08:09:10Z")
        CoLogger(logger).use { log ->
            log.clock = Clock.fixed(now, ZoneOffset.UTC)
            runBlocking {
                log.info("now")
                log.warn(given, "given")
                log.log(given, Level.ERROR, "given")
            }
        }
        // The fixed clock makes the call without a time record now, while both overloads given a
        // time keep given.
        assertEquals(listOf(now, given, given), logger.entries.map { it.time })
    }

    @Test fun `error with a throwable hands it to the logger's error, prefixed and in order`() {
        val failure = IllegalStateException("boom")
        CoLogger(logger).use { log ->
            runBlocking(CoroutineName("worker")) {
                log.info("before")
                log.error(failure, "failed")
                log.info("after")
            }
        }
        // Only the middle entry should carry the throwable, since only that call reaches
        // RecordingLogger.error.
        assertEquals(listOf(null, failure, null), logger.entries.map { it.throwable })
        assertEquals(listOf(Level.INFO to "[worker] before", Level.ERROR to "[worker] failed", Level.INFO to "[worker] after"), messages())
    }

    @Test fun `close returns only when every queued entry is written`() {
        val slow = RecordingLogger(delayMillis = 20)
        // A queue size of 1 and a 20 ms sleep per entry make writing six entries take at least 120
        // ms, so close is reached while entries can still be pending.
        val log = CoLogger(slow, queueSize = 1)
        // The Int messages are compared with the strings "0" to "5", so the test expects CoLogger
        // to hand the logger String messages.
        runBlocking { repeat(6) { log.info(it) } }
        log.close()
        assertEquals((0..5).map { it.toString() }, slow.entries.map { it.message })
    }
}
