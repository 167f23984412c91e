/*
 * Pairs a cached Note with the time NotePool last saved or fetched it.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.gson.Note

class NotePoolCache (var note: Note, var lastTime: Long) {

}
