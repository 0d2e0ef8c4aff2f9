/*
 * Presents an enum's entries array as a read-only list. Lookups use an element's ordinal as its
 * index and then check identity, so contains and indexOf run in constant time without scanning.
 */
package enums

import java.io.Serializable
import kotlin.collections.AbstractList

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<out T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = this.entries.size

    /**
     * A constant whose ordinal is out of range, or whose slot holds a different object, is
     * reported absent.
     */
    override fun contains(element: T): Boolean = entries.getOrNull(element.ordinal) === element

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Entries hold each constant at most once, so the last index equals the first.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
