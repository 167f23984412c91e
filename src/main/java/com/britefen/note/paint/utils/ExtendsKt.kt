/*
 * Adds String.formats, which forwards to stringFormats, and lets VelocityTracker take clear and
 * addMovement calls. addMovement records a PanelEvent's time and its x, y position.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker

import com.britefen.note.paint.core.PanelEvent

fun String.Companion.formats(format:String,vararg args: Any):String = stringFormats(format, *args)
fun VelocityTracker.clear() = resetTracking()

fun VelocityTracker.addMovement(event:PanelEvent) = addPosition(event.eventTime,Offset(event.x,event.y))
