/*
 * Enumerates the outcomes a PluginResult can report; ignore is its default.
 */
package com.obtenor.paint.core

enum class PluginResultType {
    handled,
    failed,
    pending,
    ignore
}
