package enums

/**
 * Creates an [EnumEntries] backed by the given array of enum entries.
 */
public fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> {
    // The list keeps this array as given; later writes to it show through.
    return EnumEntriesList(entries)
}
