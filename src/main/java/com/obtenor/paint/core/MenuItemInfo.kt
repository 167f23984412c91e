/*
 * Identifies one menu item by a key of any type, compared with that key's equals.
 */
package com.obtenor.paint.core

data class MenuItemInfo(val key: Any)
