/*
 * Produces the NoteInfo.PageOrientation enum serializer from the library's internal annotated-enum
 * factory. Callers invoke the object to get it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(ExperimentalSerializationApi::class)

package com.britefen.note.paint.gson

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

// Enum serializer that also accepts the entry's ordinal digit as an alternative JSON name.
internal object PageOrientationSerializer : () -> KSerializer<Any> {
    override fun invoke(): KSerializer<Any> {
        // Each array has two slots, aligned with values(). Either JSON "0" or the entry name
        // decodes to the first orientation, and encoding writes the name.
        return createAnnotatedEnumSerializer(
            "com.britefen.note.paint.gson.NoteInfo.PageOrientation",
            NoteInfo.PageOrientation.values(),
            arrayOfNulls<String>(2),
            arrayOf(arrayOf(JsonNames("0")), arrayOf(JsonNames("1"))),
            null
        ) as KSerializer<Any>
    }
}
