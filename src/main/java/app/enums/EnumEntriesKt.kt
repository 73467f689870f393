/*
 * Builds an ordinal-indexed, read-only entries list over the given enum constants.
 */
package app.enums

public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
