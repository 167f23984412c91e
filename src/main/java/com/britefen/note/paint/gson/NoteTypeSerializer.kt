/*
 * Builds the NoteInfo.NoteType enum serializer through a library-internal factory, which the
 * file-level suppressions make callable. Each invoke() returns a new instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(ExperimentalSerializationApi::class)

package com.britefen.note.paint.gson

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

// Enum serializer that also accepts the entry's ordinal digit as an alternative JSON name.
internal object NoteTypeSerializer : () -> KSerializer<Any> {
    override fun invoke(): KSerializer<Any> {
        // Both arrays line up with values() by position. Null names keep the entry names, so JSON
        // "1" decodes to the second entry, but encoding still writes the entry name.
        return createAnnotatedEnumSerializer(
            "com.britefen.note.paint.gson.NoteInfo.NoteType",
            NoteInfo.NoteType.values(),
            arrayOfNulls<String>(3),
            arrayOf(
                arrayOf(JsonNames("0")),
                arrayOf(JsonNames("1")),
                arrayOf(JsonNames("2"))
            ), null
        ) as KSerializer<Any>
    }
}
