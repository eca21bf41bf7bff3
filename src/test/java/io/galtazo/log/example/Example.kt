/*
 * Shows CoLogger wrapping a ConsoleLogger. Two named coroutines log at the same time, and each
 * printed line shows time, level, logger name and message.
 */
package io.galtazo.log.example

import io.galtazo.log.CoLogger
import io.jstuff.log.Level
import io.jstuff.log.Logger
import java.io.IOException
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** A Logger that prints each entry to standard output. */
class ConsoleLogger(override val name: String) : Logger {
    override var level = Level.INFO
    override var clock: Clock = Clock.systemUTC()

    override fun log(time: Instant, level: Level, message: Any?) = println("$time $level $name: $message")

    /**
     * Folds the throwable into the text and prints it through log at ERROR, e.g. ending in ":
     * java.io.IOException: disk full".
     */
    override fun error(time: Instant, throwable: Throwable, message: Any?) = log(time, Level.ERROR, "$message: $throwable")
}

fun main() {
    // use closes the CoLogger only after runBlocking has waited for both launched coroutines.
    CoLogger(ConsoleLogger("example")).use { log ->
        runBlocking {
            launch(CoroutineName("reader")) {
                log.info("reading input")
                // ConsoleLogger starts at INFO, so this debug entry is expected to be dropped.
                log.debug("below INFO, so dropped")
                log.warn { "built by a supplier: ${2 + 3} lines skipped" }
            }
            launch(CoroutineName("writer")) {
                log.info("writing output")
                log.error(IOException("disk full"), "cannot write")
            }
        }
    }
}
