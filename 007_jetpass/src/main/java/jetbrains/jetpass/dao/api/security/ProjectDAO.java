/*
 * Provides named, mutable project lookup with a filter for archived projects, links between
 * projects and resources by id, and access to the global project.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface ProjectDAO extends NamedDAO<Project>, MutableDAO<Project> {

    /**
     * withArchived chooses whether archived projects are included; the inherited getAllItems takes
     * no such flag.
     */
    Sequence<Project> getAllItems(boolean withArchived);

    void addResource(String projectId, String resourceId) throws DataAccessException;

    void removeResource(String projectId, String resourceId) throws DataAccessException;

    /**
     * Returns the global project every other one is nested in.
     */
    Project getGlobal();
}
