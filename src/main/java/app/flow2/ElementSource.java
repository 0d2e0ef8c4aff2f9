/*
 * Abstraction for any source that can hand out a raw Iterator over its elements.
 */
package app.flow2;

import java.util.Iterator;

public interface ElementSource {

    Iterator iterator();
}
