/*
 * Wraps an array of enum constants as a read-only, serializable list. Lookups read the element's
 * ordinal slot and check identity, so they take constant time instead of scanning the array.
 */
package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

internal class EnumEntriesList<E : Enum<E>>(
    private val entries: Array<E>
) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int
        get() = entries.size

    override fun contains(element: E): Boolean =
        indexOfEnum(element) >= 0

    /**
     * Rejects negative or too-large indexes with a message giving both the index and the size,
     * before reading the array.
     */
    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int =
        indexOfEnum(element)

    // An entry belongs to this list only if it sits at its own ordinal
    private fun indexOfEnum(element: E): Int {
        val ordinal = element.ordinal
        // Example: a constant with ordinal 2 matches only if entries[2] is that very object. An
        // ordinal past the array end gives null from getOrNull, so the result is -1.
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: E): Int =
        lastIndexOfEnum(element)

    /**
     * Matches indexOfEnum, because a constant can only be found at its own ordinal slot.
     */
    private fun lastIndexOfEnum(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }
}
