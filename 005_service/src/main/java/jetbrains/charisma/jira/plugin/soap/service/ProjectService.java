/*
 * Declares the project operations offered to remote callers: listing, looking up, creating,
 * updating and deleting projects, and reading a project's components, versions and issue count.
 * Every method takes the acting User first, identifies projects by key string or RemoteProject
 * bean, and reports failures through the declared checked exceptions.
 */
package jetbrains.charisma.jira.plugin.soap.service;

import com.opensymphony.user.User;

import jetbrains.charisma.jira.plugin.exception.RemoteException;
import jetbrains.charisma.jira.plugin.exception.RemotePermissionException;
import jetbrains.charisma.jira.plugin.exception.RemoteValidationException;
import jetbrains.charisma.jira.plugin.soap.beans.RemoteComponent;
import jetbrains.charisma.jira.plugin.soap.beans.RemotePermissionScheme;
import jetbrains.charisma.jira.plugin.soap.beans.RemoteProject;
import jetbrains.charisma.jira.plugin.soap.beans.RemoteScheme;
import jetbrains.charisma.jira.plugin.soap.beans.RemoteVersion;

public interface ProjectService {
    RemoteProject[] getProjects(User user, boolean includeArchived) throws RemoteException;

    /**
     * The two boolean flags say whether the returned project should also carry its components and
     * versions.
     */
    RemoteProject getProjectByKey(User user, String key,
            boolean pIncludeComponents,
            boolean pIncludeVersions) throws RemoteException;

    RemoteComponent[] getComponents(User user, String projectKey)
            throws RemotePermissionException, RemoteException;

    RemoteVersion[] getVersions(User user, String projectKey)
            throws RemotePermissionException, RemoteException;

    /**
     * This form takes each field separately, including the permission, issue security and
     * notification schemes; the next overload takes the same data bundled in one RemoteProject.
     */
    RemoteProject createProject(User user,
            String pName,
            String pKey,
            String pDescription,
            String pLead,
            String pUrl,
                                     RemotePermissionScheme pPermissionScheme,
                                     RemoteScheme pIssueSecurityScheme,
                                     RemoteScheme pNotificationScheme) throws RemotePermissionException, RemoteException, RemoteValidationException;

    RemoteProject createProject(User user, RemoteProject pNewProjectData)
            throws RemotePermissionException, RemoteException, RemoteValidationException;

    RemoteProject updateProject(User pUser, RemoteProject pProjectData)
            throws RemotePermissionException, RemoteException, RemoteValidationException;

    /**
     * Returns nothing, so success is shown only by the absence of an exception.
     */
    void deleteProject(User user, String projectKey) throws RemotePermissionException, RemoteException;

    /**
     * Returns a primitive long, so no null result is possible; unlike most other methods it
     * declares only RemoteException.
     */
    long getProjectIssueCount(User user, String projectKey) throws RemoteException;
}
