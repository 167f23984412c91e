/*
 * Enumerates selection outcomes, with Ignore and Pending alongside a yes/no answer.
 */
package com.obtenor.paint.core

enum class SelectState {
    Ignore,
    Pending,
    CanSelect,
    CanNotSelect,
}
