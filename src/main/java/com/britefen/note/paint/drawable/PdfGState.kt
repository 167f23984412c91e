/*
 * Declares an empty public class with no members.
 */
package com.britefen.note.paint.drawable

public class PdfGState
