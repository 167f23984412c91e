/*
 * Format versions ordered by integer value. The helpers compare those values, and get maps a
 * stored number back to an entry, returning unknown outside 1 to 6.
 */
package com.britefen.note.paint.core

// please do not change order

enum class Version(val value: Int) {
    unknown(-1),
    first(1),
    addActionManager(2),
    addMoveBackground(3),
    newNoteInfoStruct(4),
    jsonVersion(5),
    onlyMaterials(6),

    /**
     * latest shares value 6 with onlyMaterials, so comparisons treat them as equal, and get(6)
     * returns onlyMaterials.
     */
    latest(6),
    ;

    fun be(other: Version) = this.value >= other.value
    fun bigger(other: Version) = this.value > other.value
    fun le(other: Version) = this.value <= other.value
    fun less(other: Version) = this.value < other.value

    companion object {
        fun get(v: Int) = when (v) {
            1 -> first
            2 -> addActionManager
            3 -> addMoveBackground
            4 -> newNoteInfoStruct
            5 -> jsonVersion
            6 -> onlyMaterials
            else -> unknown
        }
    }
}
