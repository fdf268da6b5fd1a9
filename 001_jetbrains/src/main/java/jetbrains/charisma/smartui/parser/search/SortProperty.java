/*
 * One sort step, which returns the given issues reordered using the context.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;

public interface SortProperty {
    public Iterable<Entity> sort(Iterable<Entity> issues, Context context);
}
