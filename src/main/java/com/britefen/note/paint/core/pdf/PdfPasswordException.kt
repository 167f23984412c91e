/*
 * Exception type with no message or fields, used for password-related failures.
 */
package com.britefen.note.paint.core.pdf

class PdfPasswordException : Exception()
