/*
 * Stand-in for the io.jstuff.log logging API: the served io.jstuff:log-front-api has no call that
 * takes a time, which CoLogger needs. It holds only what CoLogger calls; a concrete Logger is the
 * caller's part.
 */
package io.jstuff.log

import java.time.Clock
import java.time.Instant

enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

interface Logger {
    val name: String
    var level: Level
    var clock: Clock

    /** True when [level] is at or above this logger's level. */
    fun isEnabled(level: Level): Boolean = level >= this.level

    fun log(time: Instant, level: Level, message: Any?)

    fun error(time: Instant, throwable: Throwable, message: Any?)
}
