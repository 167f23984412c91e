/*
 * Lists four erase states: Ignore, Pending, CanErase and CanNotErase.
 */
package com.obtenor.paint.core

enum class EraseState
{
    Ignore,
    Pending,
    CanErase,
    CanNotErase
}
