package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class BackgroundType {
    /**
     * Each alternative name equals its entry's ordinal, so decoding accepts the numeric string.
     * Encoding still writes the entry name. New entries belong at the end.
     */
    @JsonNames("0") grid,
    @JsonNames("1") line,
    @JsonNames("2") lattice,
    @JsonNames("3") empty,
    @JsonNames("4") custom,
    @JsonNames("5") crossGrid,
    @JsonNames("6") intervalGrid,
    @JsonNames("7") intervalLattice,
    @JsonNames("8") rect,
    @JsonNames("9") image,
    @JsonNames("10") pdf;

    companion object {
        // Looks up an entry by ordinal, falling back to grid when out of range
        fun get(value: Int): BackgroundType {
            val types = values()
            return if (value >= 0 && value < types.size) types[value] else grid
        }
    }
}
