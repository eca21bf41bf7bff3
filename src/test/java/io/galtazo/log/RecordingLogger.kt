/*
 * Implements Logger for tests by appending each call to a synchronized list. Tests read back each
 * entry's time, level, message and throwable in the order they arrived.
 */
package io.galtazo.log

import io.jstuff.log.Level
import io.jstuff.log.Logger
import java.time.Clock
import java.time.Instant
import java.util.Collections

/** Records each entry it is handed; [delayMillis] makes it a slow logger. */
class RecordingLogger(private val delayMillis: Long = 0) : Logger {
    data class Entry(val time: Instant, val level: Level, val message: Any?, val throwable: Throwable? = null)

    val entries: MutableList<Entry> = Collections.synchronizedList(mutableListOf())
    override val name = "test"
    override var level = Level.TRACE
    override var clock: Clock = Clock.systemUTC()

    override fun log(time: Instant, level: Level, message: Any?) {
        // Sleeps before recording, so a nonzero delay slows every log call.
        Thread.sleep(delayMillis)
        entries.add(Entry(time, level, message))
    }

    /**
     * Unlike log, this skips the delay and always records Level.ERROR together with the throwable.
     */
    override fun error(time: Instant, throwable: Throwable, message: Any?) {
        entries.add(Entry(time, Level.ERROR, message, throwable))
    }
}
