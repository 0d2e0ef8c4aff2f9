/*
 * Singleton ElementSource with no elements, whose iterator is the Kotlin standard library's shared
 * empty iterator.
 */
package app.flow2;

import java.util.Iterator;

final class EmptyIterable implements ElementSource {

    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {}

    @Override
    public Iterator iterator() {
        return kotlin.collections.EmptyIterator.INSTANCE;
    }
}
