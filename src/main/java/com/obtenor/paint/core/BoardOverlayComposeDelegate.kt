/*
 * Lets a plugin follow a Context's lifecycle and draw its own Compose overlay.
 */
package com.obtenor.paint.core

import androidx.compose.runtime.Composable
import com.britefen.note.paint.core.Context

interface BoardOverlayComposeDelegate {

    fun onContextUpdate(context: Context)

    fun onContextDestroy()

    @Composable
    fun OverlayContent()
}
