/*
 * Pairs a menu item key with a mutable Show, Hide or Ignore state.
 */
package com.obtenor.paint.core

data class MenuItemShowState(val key: Any, var showState: State) {

    enum class State {
        Ignore,
        Show,
        Hide
    }
}
