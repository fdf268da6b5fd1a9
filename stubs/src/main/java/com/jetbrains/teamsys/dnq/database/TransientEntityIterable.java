// Stand-in for the dnq library: base of iterables whose entities belong to a transient session.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

/**
 * Abstract, member-less base for iterables of entities; subclasses supply the iterator.
 */
public abstract class TransientEntityIterable implements Iterable<Entity> {
}
