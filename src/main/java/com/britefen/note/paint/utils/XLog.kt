/*
 * Writes log lines to standard output, each prefixed by the current local date-time in the system
 * default time zone and a level tag. The opt-in is needed because kotlin.time.Clock is
 * experimental.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.britefen.note.paint.utils

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class XLog {

    companion object {
        var DEBUT_TIME = false
            private set

        var TEST = true

        fun error(s: String, e: Exception? = null) {
            println("${
                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            }[Error]: $s: ${e?.stackTraceToString()}")
        }

        /**
         * The tag argument is not printed, so the output matches dbg(s).
         */
        fun dbg(tag: String, s: String) {

            println("${
                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            }[Debug]: $s")
        }

        fun dbg(s: String) {

            println("${
                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            }[Debug]: $s")
        }

        fun info(s: String) {
            println("${
                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            }[Info]: $s")
        }

        fun errorCurrent(e: Exception) {
            error("", e)
        }


        /**
         * Takes a lambda so the message is only built when the publicly settable TEST flag, true
         * by default, is set.
         */
        fun test(content:()->String){
            if (TEST) {
                println("${
                    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                }[Info]: ${content()}")
            }
        }

    }
}
