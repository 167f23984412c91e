/*
 * Holds an array of alternative names and exposes it as a JsonNames annotation instance, following
 * the java.lang.annotation.Annotation contract for equality, hashing and text.
 */
package com.britefen.note.paint.gson;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

// Runtime implementation of the JsonNames annotation used by NoteUserData.Pen
public final class NoteUserDataPenJsonNames implements JsonNames {
    private final String[] names;

    public NoteUserDataPenJsonNames(String[] names) {
        this.names = names;
    }

    @Override
    public String[] names() {
        return names;
    }

    @Override
    public boolean equals(Object other) {
        // Equal to any JsonNames instance whose names match in content and order, as
        // Annotation.equals requires.
        if (!(other instanceof JsonNames)) return false;
        if (!Arrays.equals(names(), ((JsonNames) other).names())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Annotation hash rule: 127 times the member name's hash, XOR the array's content hash.
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    public String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
