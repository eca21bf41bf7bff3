/*
 * Lets suspending code log through a wrapped Logger without writing the output itself. Each call
 * checks the level first, then builds a LogEntry with the time, the message text and the caller's
 * coroutine name, and sends it into a bounded channel. A background coroutine started at
 * construction drains that channel and writes each entry to the wrapped logger. Name, level and
 * clock all pass straight through to the wrapped logger. close() ends the channel and waits until
 * every queued entry has been written.
 */
package io.galtazo.log

import io.jstuff.log.Level
import io.jstuff.log.Logger
import java.time.Clock
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

/**
 * The public inline methods call the private outputLog, which the compiler otherwise reports; this
 * annotation silences that report.
 */
@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
class CoLogger<L : Logger>(val logger: L, queueSize: Int = defaultQueueSize) : AutoCloseable {
    /**
     * The message is turned into a String when queued, so later changes to the passed object do
     * not change the output; the coroutine name comes from the sender because the drain loop runs
     * in its own coroutine.
     */
    data class LogEntry(val time: Instant, val level: Level, val message: String?, val throwable: Throwable?, val coroutineName: String?)

    /**
     * When queueSize entries are waiting, send suspends the logging caller until the loop takes
     * one; with the default of 5, the sixth pending entry waits.
     */
    private val logChannel = Channel<LogEntry>(queueSize)
    private val logJob: Job

    val name: String
        get() = logger.name

    var level: Level
        get() = logger.level
        set(value) {
            logger.level = value
        }

    var clock: Clock
        get() = logger.clock
        set(value) {
            logger.clock = value
        }

    init {

        // drain the queue, prefixing each message with the name of the coroutine that sent it
        logJob = GlobalScope.launch(Dispatchers.IO + CoroutineName("${logger.name}.loop")) {
            // The loop ends only once the channel is closed and every buffered entry has been
            // taken, which is what close() waits for.
            for ((time, level, message, throwable, coroutineName) in logChannel) {
                // For coroutine "worker" and message "done" this gives "[worker] done"; a null
                // message with a name gives "[worker] null".
                val msg = if (coroutineName != null) "[$coroutineName] $message" else message
                // Any entry carrying a throwable goes to logger.error whatever its level; in this
                // class only the error overloads pass one.
                if (throwable != null) logger.error(time, throwable, msg) else logger.log(time, level, msg)
            }
        }
    }

    suspend inline fun error(message: Any?) {
        if (isErrorEnabled) outputLog(Level.ERROR, message)
    }

    suspend inline fun error(time: Instant, message: Any?) {
        if (isErrorEnabled) outputLog(time, Level.ERROR, message)
    }

    suspend inline fun error(throwable: Throwable, message: Any?) {
        if (isErrorEnabled) outputLog(Level.ERROR, message, throwable)
    }

    suspend inline fun error(time: Instant, throwable: Throwable, message: Any?) {
        if (isErrorEnabled) outputLog(time, Level.ERROR, message, throwable)
    }

    suspend inline fun warn(message: Any?) {
        if (isWarnEnabled) outputLog(Level.WARN, message)
    }

    suspend inline fun warn(time: Instant, message: Any?) {
        if (isWarnEnabled) outputLog(time, Level.WARN, message)
    }

    suspend inline fun log(level: Level, message: Any?) {
        if (logger.isEnabled(level)) outputLog(level, message)
    }

    suspend inline fun log(time: Instant, level: Level, message: Any?) {
        if (logger.isEnabled(level)) outputLog(time, level, message)
    }

    val isTraceEnabled: Boolean
        get() = logger.isEnabled(Level.TRACE)

    val isDebugEnabled: Boolean
        get() = logger.isEnabled(Level.DEBUG)

    val isInfoEnabled: Boolean
        get() = logger.isEnabled(Level.INFO)

    val isWarnEnabled: Boolean
        get() = logger.isEnabled(Level.WARN)

    val isErrorEnabled: Boolean
        get() = logger.isEnabled(Level.ERROR)

    fun isEnabled(level: Level) = logger.isEnabled(level)

    /**
     * Because the method is inline and checks the level first, the supplier runs only when ERROR
     * is enabled, so a costly message is never built otherwise.
     */
    suspend inline fun error(messageSupplier: () -> Any?) {
        if (isErrorEnabled) outputLog(Level.ERROR, messageSupplier())
    }

    suspend inline fun error(time: Instant, messageSupplier: () -> Any?) {
        if (isErrorEnabled) outputLog(time, Level.ERROR, messageSupplier())
    }

    suspend inline fun error(throwable: Throwable, messageSupplier: () -> Any?) {
        if (isErrorEnabled) outputLog(Level.ERROR, messageSupplier(), throwable)
    }

    suspend inline fun error(time: Instant, throwable: Throwable, messageSupplier: () -> Any?) {
        if (isErrorEnabled) outputLog(time, Level.ERROR, messageSupplier(), throwable)
    }

    suspend inline fun trace(messageSupplier: () -> Any?) {
        if (isTraceEnabled) outputLog(Level.TRACE, messageSupplier())
    }

    suspend inline fun trace(time: Instant, messageSupplier: () -> Any?) {
        if (isTraceEnabled) outputLog(time, Level.TRACE, messageSupplier())
    }

    suspend inline fun info(messageSupplier: () -> Any?) {
        if (isInfoEnabled) outputLog(Level.INFO, messageSupplier())
    }

    suspend inline fun info(time: Instant, messageSupplier: () -> Any?) {
        if (isInfoEnabled) outputLog(time, Level.INFO, messageSupplier())
    }

    suspend inline fun warn(messageSupplier: () -> Any?) {
        if (isWarnEnabled) outputLog(Level.WARN, messageSupplier())
    }

    suspend inline fun warn(time: Instant, messageSupplier: () -> Any?) {
        if (isWarnEnabled) outputLog(time, Level.WARN, messageSupplier())
    }

    suspend inline fun debug(messageSupplier: () -> Any?) {
        if (isDebugEnabled) outputLog(Level.DEBUG, messageSupplier())
    }

    suspend inline fun debug(time: Instant, messageSupplier: () -> Any?) {
        if (isDebugEnabled) outputLog(time, Level.DEBUG, messageSupplier())
    }

    suspend inline fun trace(message: Any?) {
        if (isTraceEnabled) outputLog(Level.TRACE, message)
    }

    suspend inline fun trace(time: Instant, message: Any?) {
        if (isTraceEnabled) outputLog(time, Level.TRACE, message)
    }

    suspend inline fun debug(message: Any?) {
        if (isDebugEnabled) outputLog(Level.DEBUG, message)
    }

    suspend inline fun debug(time: Instant, message: Any?) {
        if (isDebugEnabled) outputLog(time, Level.DEBUG, message)
    }

    suspend inline fun info(message: Any?) {
        if (isInfoEnabled) outputLog(Level.INFO, message)
    }

    suspend inline fun info(time: Instant, message: Any?) {
        if (isInfoEnabled) outputLog(time, Level.INFO, message)
    }

    /**
     * The time is read from the logger's clock at call time, so waiting in the queue does not
     * shift the logged time.
     */
    private suspend fun outputLog(level: Level, message: Any?, throwable: Throwable? = null) = outputLog(logger.clock.instant(), level, message, throwable)

    private suspend fun outputLog(time: Instant, level: Level, message: Any?, throwable: Throwable? = null) {
        // This runs in the caller's coroutine, so the context read here is the sender's and not
        // the drain loop's.
        val coroutineName = coroutineContext[CoroutineName]?.name
        logChannel.send(LogEntry(time, level, message?.toString(), throwable, coroutineName))
    }

    /**
     * runBlocking blocks the calling thread until the loop has written the backlog; after the
     * channel closes, further logging calls fail inside send.
     */
    override fun close() {
        runBlocking {
            logChannel.close()
            logJob.join()
        }
    }

    companion object {
        const val defaultQueueSizePropertyName = "io.galtazo.log.defaultQueueSize"
        /**
         * The property is read once when the companion initialises; an absent or non-numeric value
         * gives 5, and 0 makes each send wait for the loop to receive it.
         */
        val defaultQueueSize = System.getProperty(defaultQueueSizePropertyName)?.toIntOrNull() ?: 5
    }
}
