/*
 * Provides named, mutable resource lookup that also finds the spaces and projects holding a
 * resource, and finds resources by key, either across services or within one.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface ResourceDAO extends NamedDAO<Resource>, MutableDAO<Resource> {

    @Deprecated
    Sequence<Space> getSpaces(String resourceId);

    Sequence<Project> getProjects(String resourceId);

    Sequence<Resource> getByKey(String key);

    Resource getByKey(String key, String serviceId);
}
