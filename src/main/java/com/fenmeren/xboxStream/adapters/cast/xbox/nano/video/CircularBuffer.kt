package com.fenmeren.xboxStream.adapters.cast.xbox.nano.video

/**
 * Fixed-capacity ring. addFirst puts elements at the front and removeLast/peekLast take them from
 * the back, so it yields elements oldest first. A full buffer overwrites its oldest element.
 */
class CircularBuffer<E>(capacity: Int) {
    private val buffer: Array<E?>
    private var first: Int
    private var last: Int
    var size: Int
        private set

    /**
     * Number of slots in the buffer.
     */
    val capacity: Int
        get() = buffer.size

    /**
     * True if the buffer is empty.
     *
     * @return True if the buffer is empty.
     */
    fun isEmpty(): Boolean {
        return size == 0
    }

    /**
     * True if the buffer is full.
     *
     * @return True if the buffer is full.
     */
    fun isFull(): Boolean {
        return size == capacity
    }

    /**
     * Moves the last index one slot back, wrapping around to the end.
     */
    private fun decrementLast() {
        last = if (last == 0) capacity - 1 else last - 1
    }

    /**
     * Moves the first index one slot back, wrapping around to the end.
     */
    private fun decrementFirst() {
        first = if (first == 0) capacity - 1 else first - 1
    }

    /**
     * Throws an [Exception] with a given message if it is empty.
     *
     * @param message The message to use if the buffer is empty.
     */
    private fun throwIfEmpty(message: String = "Cannot access an empty buffer.") {
        if (isEmpty()) {
            throw Exception(message)
        }
    }

    /**
     * Removes the last object in the buffer.
     */
    fun removeLast() {
        throwIfEmpty("Cannot take elements from an empty buffer.")
        decrementLast()
        buffer[last] = null
        size--
    }

    /**
     * Insert an object into the buffer in the first index.
     *
     * @param element The element to insert.
     */
    fun addFirst(element: E) {
        if (isFull()) {
            // When full, first == last and the oldest element sits just before first, so stepping
            // first back overwrites it and size stays the same.
            decrementFirst()
            last = first
            buffer[last] = element
        } else {
            decrementFirst()
            buffer[first] = element
            size++
        }
    }

    /**
     * Gets the last object in the buffer.
     *
     * @return The last object in the buffer.
     */
    fun peekLast(): E? {
        throwIfEmpty()
        // last points one past the oldest element, so the oldest is at last - 1, wrapping to the
        // end.
        return buffer[if (last == 0) capacity - 1 else last - 1]
    }

    /**
     * Initializes the array that will implement our [CircularBuffer].
     */
    init {
        if (capacity < 1) {
            throw Exception("Circular buffer cannot have negative or zero capacity.")
        }
        // A generic array cannot be created directly, so this unchecked cast holds as long as only
        // E values are stored.
        buffer = arrayOfNulls<Any?>(capacity) as Array<E?>
        size = 0
        first = 0
        last = 0
    }
}
