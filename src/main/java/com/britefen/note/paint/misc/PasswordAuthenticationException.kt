/*
 * A marker exception with no message, cause or state of its own.
 */
package com.britefen.note.paint.misc

class PasswordAuthenticationException : Exception()
