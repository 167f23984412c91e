/*
 * Wraps an ArrayList as a MutableList and reports adds and removals to one optional listener,
 * passing the size the list had before the change. Single-element changes go through
 * handleElementAdded and handleElementRemoved, which work out the old size from the size after the
 * change. Bulk changes go through handleElementsAdded and handleElementsRemoved. Calls to set and
 * retainAll, and changes made through iterators or subList, reach the backing list directly and
 * fire no event. With no listener set, the class behaves like the plain ArrayList.
 */
package com.britefen.note.paint.misc

class MaterialList<E> : MutableList<E> {
    /**
     * 监听器接口
     */
    interface OnElementChangedListener<E> {
        fun onElementAdded(oldSize: Int, e: E)
        fun onElementRemoved(oldSize: Int, e: E)
        fun onElementsAdded(oldSize: Int, c: Collection<E>?)
        fun onElementsRemoved(oldSize: Int, c: Collection<E>?)
    }

    private val list: ArrayList<E>
    private var mOnElementChangedListener: OnElementChangedListener<E>? = null

    // 构造函数
    constructor(initialCapacity: Int) {
        list = ArrayList(initialCapacity)
    }

    constructor() {
        list = ArrayList()
    }

    /**
     * The given list becomes the backing store itself, not a copy, so edits made through the
     * caller's reference fire no events.
     */
    constructor(c: ArrayList<E>) {
        list = c
    }

    // 设置监听器
    fun setOnElementChangedListener(listener: OnElementChangedListener<E>?) {
        mOnElementChangedListener = listener
    }

    // 事件回调
    private fun handleElementAdded(e: E) {
        // This runs after the add, so size is already one larger; adding to an empty list reports
        // oldSize 0.
        mOnElementChangedListener?.onElementAdded(size - 1, e)
    }

    private fun handleElementRemoved(e: E) {
        // This runs after the removal, so adding one restores the prior size; removing from a
        // 3-element list reports 3.
        mOnElementChangedListener?.onElementRemoved(size+1, e)
    }

    private fun handleElementsAdded(c: Collection<E>?) {
        if (mOnElementChangedListener != null && c != null) {
            // The size before addAll is the current size minus the collection's size; 2 elements
            // plus 3 added reports 2.
            mOnElementChangedListener?.onElementsAdded(size - c.size, c)
        }
    }

    private fun handleElementsRemoved(c: Collection<E>?) {
        if (mOnElementChangedListener != null && c != null) {
            mOnElementChangedListener?.onElementsRemoved(size + c.size, c)
        }
    }

    // 以下是对 MutableList 接口的实现，并添加了事件触发
    override fun add(element: E): Boolean {
        val result = list.add(element)
        if (result) handleElementAdded(element)
        return result
    }

    override fun add(index: Int, element: E) {
        list.add(index, element)
        // A bad index throws before the listener is reached; otherwise this add always notifies.
        handleElementAdded(element)
    }

    override fun removeAt(index: Int): E {
        val e = list.removeAt(index)
        handleElementRemoved(e)
        return e
    }

    override fun remove(element: E): Boolean {
        val result = list.remove(element)
        // Only the first equal element is removed, and the listener receives the argument rather
        // than the stored instance.
        if (result) handleElementRemoved(element)
        return result
    }

    override fun clear() {
        // The elements are copied before clearing so the listener can receive them; the old size
        // then comes out as 0 plus the copy's size. Clearing an empty list still notifies, with an
        // empty collection.
        val lists = ArrayList<E>()
        for(i in 0..<size) {
            lists.add(get(i))
        }
        list.clear()
        handleElementsRemoved(lists)
    }

    override val size: Int
        get() = list.size

    override fun get(index: Int): E {
        return list[index]
    }

    override fun isEmpty(): Boolean {
        return list.isEmpty()
    }

    override fun iterator(): MutableIterator<E> {
        return list.iterator()
    }

    override fun listIterator(): MutableListIterator<E> {
        return list.listIterator()
    }

    override fun listIterator(index: Int): MutableListIterator<E> {
        return list.listIterator(index)
    }

    override fun subList(
        fromIndex: Int,
        toIndex: Int
    ): MutableList<E> {
        return list.subList(fromIndex, toIndex)
    }

    override operator fun set(index: Int, element: E): E {
        return list.set(index, element)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        return list.retainAll(elements)
    }

    override fun lastIndexOf(element: E): Int {
        return list.lastIndexOf(element)
    }

    override fun indexOf(element: E): Int {
        return list.indexOf(element)
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return list.containsAll(elements)
    }

    override fun contains(element: E): Boolean {
        return list.contains(element)
    }

    override fun addAll(elements: Collection<E>): Boolean {
        val result = list.addAll(elements)
        // An empty collection makes addAll return false, so no event fires.
        if (result) handleElementsAdded(elements)
        return result
    }

    override fun addAll(
        index: Int,
        elements: Collection<E>
    ): Boolean {
        val result = list.addAll(index, elements)
        if (result) handleElementsAdded(elements)
        return result
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        // Matches are collected before removal, one entry per occurrence. For [a, b, a] minus {a},
        // removed is [a, a], which gives oldSize 1 + 2 = 3.
        val removed = list.filter { it in elements }
        val result = list.removeAll(elements)
        if (result) handleElementsRemoved(removed)
        return result
    }
}
