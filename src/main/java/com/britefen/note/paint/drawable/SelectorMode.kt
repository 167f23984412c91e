/*
 * Enum of the five modes a selector can take, in declaration order.
 */
package com.britefen.note.paint.drawable

/**
 * 选择器模式
 */
public enum class SelectorMode {
  Auto,
  Text,
  Shape,
  TextWithoutScale,
  ShapeScaleProportional,
}
