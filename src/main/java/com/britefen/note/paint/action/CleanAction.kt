/*
 * Declares an empty class with no members or behaviour.
 */
package com.britefen.note.paint.action

class CleanAction
