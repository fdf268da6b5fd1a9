/*
 * Data access contract for spaces: named, mutable lookup of Space items, plus linking resources to
 * a space by their ids.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;

@Deprecated
public interface SpaceDAO extends NamedDAO<Space>, MutableDAO<Space> {

    /**
     * The flag chooses whether archived spaces appear in the returned sequence.
     */
    Sequence<Space> getAllItems(boolean withArchived);

    void addResource(String spaceId, String resourceId) throws DataAccessException;

    void removeResource(String spaceId, String resourceId) throws DataAccessException;

    /**
     * Returns the global space every other one is nested in.
     */
    Space getGlobal();
}
