/*
 * Callback for jumping to a link at a point, with optional link info.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.LinkInfo

interface JumpLinkerListener
{
    fun onJumpOther(x: Float, y: Float, info: LinkInfo?)
}
