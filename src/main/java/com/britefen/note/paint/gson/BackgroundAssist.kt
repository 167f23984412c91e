package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class BackgroundAssist {
    /**
     * Decoding also accepts the ordinal as text, so reordering entries would break both these
     * names and get().
     */
    @JsonNames("0") nothing,
    @JsonNames("1") cornell;

    companion object {
        // Looks up an entry by ordinal, falling back to nothing when out of range
        fun get(value: Int): BackgroundAssist {
            val types = values()
            return if (value >= 0 && value < types.size) types[value] else nothing
        }
    }
}
