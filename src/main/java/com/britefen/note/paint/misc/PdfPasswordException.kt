/*
 * Thrown by PdfHelp.openDocument in place of the core password exception.
 */
package com.britefen.note.paint.misc

class PdfPasswordException : Exception()
