/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.britefen.note.paint.core

class PanelUserManager
