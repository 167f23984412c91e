/*
 * Declares View as an empty class with no members or behavior.
 */
package com.britefen.note.paint.utils

class View
