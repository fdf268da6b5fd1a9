/*
 * Declares the remote calls a client can make against a Jira SOAP endpoint as a JAX-RPC service
 * endpoint interface. Because it extends java.rmi.Remote, every method declares
 * java.rmi.RemoteException for transport failures. The bare names RemoteException,
 * RemoteValidationException and RemoteAuthenticationException resolve to types in this package,
 * since only java.rmi.Remote is imported, so callers deal with two distinct RemoteException types.
 * login takes a username and password and returns a String. Every other method except
 * getInwardLinks, getOutwardLinks, getVoters and getWatchers takes a String named token as its
 * first argument.
 */
package jetbrains.charisma.jira.client.soap;

import java.rmi.Remote;

/**
 * Extending Remote is what the JAX-RPC mapping requires of a port type; JiraSoapServiceService
 * hands out instances of this interface.
 */
public interface JiraSoapService extends Remote {
    /**
     * Both throws entries are needed: the qualified one is the RMI transport exception and the
     * bare one is the same-package type of the same simple name, so neither catch covers the
     * other.
     */
    RemoteIssue getParent(String token, RemoteIssue issue) throws java.rmi.RemoteException, RemoteException;

    RemoteComment getComment(String token, long commentId) throws java.rmi.RemoteException, RemoteException;

    RemoteGroup createGroup(String token, String s, RemoteUser remoteUser) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    /**
     * Declares only the transport exception, so a caller needs no handler for this package's own
     * exception types here, unlike most calls.
     */
    RemoteServerInfo getServerInfo(String token) throws java.rmi.RemoteException;

    RemoteGroup getGroup(String token, String groupName) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    /**
     * Apart from the four link, voter and watcher queries, the only method with no token
     * parameter; it takes plain username and password strings.
     */
    String login(String username, String password) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * getUser has two overloads that differ only by the trailing boolean includeGroups, so passing
     * a literal picks this one at compile time.
     */
    RemoteUser getUser(String token, String username, boolean includeGroups) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteUser getUser(String token, String username) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteUser createUser(String token, String username, String password, String fullname, String email) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteComponent[] getComponents(String token, String projectKey) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * getIssue and getIssueById both take a single String after the token, so the compiler cannot
     * tell a key from an id; call the method that matches the value held.
     */
    RemoteIssue getIssue(String token,String issueKey) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteProject[] getProjects(String token) throws java.rmi.RemoteException, RemoteException;

    RemoteIssue createIssue(String token, RemoteIssue remoteIssue) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteNamedObject[] getAvailableActions(String token, String s) throws java.rmi.RemoteException, RemoteException;

    RemoteIssueType[] getSubTaskIssueTypes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * Takes a RemoteIssue with no token argument, as do getOutwardLinks, getVoters and
     * getWatchers, so nothing in these signatures carries one.
     */
    RemoteIssueLink[] getInwardLinks(RemoteIssue remoteIssue) throws java.rmi.RemoteException, RemoteException;

    RemoteIssueLink[] getOutwardLinks(RemoteIssue remoteIssue) throws java.rmi.RemoteException, RemoteException;

    RemoteConfiguration getConfiguration(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * Nine positional arguments, five Strings and two of type RemoteScheme, so swapping same-typed
     * ones compiles silently; keep the order key, name, description, url, lead.
     * createProjectFromObject takes a single RemoteProject instead.
     */
    RemoteProject createProject(String token, String key, String name, String description, String url, String lead, RemotePermissionScheme remotePermissionScheme, RemoteScheme remoteScheme, RemoteScheme remoteScheme2) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteProject updateProject(String token, RemoteProject remoteProject) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    /**
     * includeComponents and includeVersions are both boolean and purely positional. A swapped pair
     * compiles without any warning.
     */
    RemoteProject getProjectByKey(String token, String key, boolean includeComponents, boolean includeVersions) throws java.rmi.RemoteException, RemoteException;

    void removeAllRoleActorsByProject(String token, RemoteProject remoteProject) throws java.rmi.RemoteException, RemoteException;

    RemotePriority[] getPriorities(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteResolution[] getResolutions(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteIssueType[] getIssueTypes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteStatus[] getStatuses(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteProjectRole[] getProjectRoles(String token) throws java.rmi.RemoteException, RemoteException;

    RemoteProjectRole getProjectRole(String token, long l) throws java.rmi.RemoteException, RemoteException;

    RemoteProjectRoleActors getProjectRoleActors(String token, RemoteProjectRole remoteProjectRole, RemoteProject remoteProject) throws java.rmi.RemoteException, RemoteException;

    RemoteRoleActors getDefaultRoleActors(String token, RemoteProjectRole remoteProjectRole) throws java.rmi.RemoteException, RemoteException;

    void removeAllRoleActorsByNameAndType(String token, String s, String s1) throws java.rmi.RemoteException, RemoteException;

    void deleteProjectRole(String token, RemoteProjectRole remoteProjectRole, boolean b) throws java.rmi.RemoteException, RemoteException;

    void updateProjectRole(String token, RemoteProjectRole remoteProjectRole) throws java.rmi.RemoteException, RemoteException;

    RemoteProjectRole createProjectRole(String token, RemoteProjectRole remoteProjectRole) throws java.rmi.RemoteException, RemoteException;

    boolean isProjectRoleNameUnique(String token, String s) throws java.rmi.RemoteException, RemoteException;

    /**
     * The String array and the trailing String s are separate positional arguments; the two
     * Default variants below drop the RemoteProject argument and keep the rest in the same order.
     */
    void addActorsToProjectRole(String token, String[] strings, RemoteProjectRole remoteProjectRole, RemoteProject remoteProject, String s) throws java.rmi.RemoteException, RemoteException;

    void removeActorsFromProjectRole(String token, String[] strings, RemoteProjectRole remoteProjectRole, RemoteProject remoteProject, String s) throws java.rmi.RemoteException, RemoteException;

    void addDefaultActorsToProjectRole(String token, String[] strings, RemoteProjectRole remoteProjectRole, String s) throws java.rmi.RemoteException, RemoteException;

    void removeDefaultActorsFromProjectRole(String token, String[] strings, RemoteProjectRole remoteProjectRole, String s) throws java.rmi.RemoteException, RemoteException;

    RemoteScheme[] getAssociatedNotificationSchemes(String token, RemoteProjectRole remoteProjectRole) throws java.rmi.RemoteException, RemoteException;

    RemoteScheme[] getAssociatedPermissionSchemes(String token, RemoteProjectRole remoteProjectRole) throws java.rmi.RemoteException, RemoteException;

    void deleteProject(String token, String s) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteVersion[] getVersions(String token, String projectKey) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * getCustomFields is overloaded with different return types: the token-only form returns
     * RemoteField[], the form with projectKey returns RemoteCustomField[], so switching forms
     * means changing the receiving variable's type too.
     */
    RemoteField[] getCustomFields(String token) throws java.rmi.RemoteException, RemoteException;

    RemoteCustomField[] getCustomFields(String token, String projectKey) throws java.rmi.RemoteException, RemoteException;

    RemoteIssueLinkType[] getIssueLinkTypes(String token) throws java.rmi.RemoteException, RemoteException;

    RemoteUser[] getVoters(RemoteIssue remoteIssue) throws java.rmi.RemoteException, RemoteException;

    RemoteComment[] getComments(String token, String issueKey) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteUser getProjectLead(String token, String s) throws java.rmi.RemoteException, RemoteException;

    /**
     * Changes travel as a RemoteFieldValue array, the same shape progressWorkflowAction takes for
     * its values argument.
     */
    RemoteIssue updateIssue(String token, String s, RemoteFieldValue[] remoteFieldValues) throws java.rmi.RemoteException, RemoteException;

    RemoteField[] getFieldsForEdit(String token, String s) throws java.rmi.RemoteException, RemoteException;

    void addUserToGroup(String token, RemoteGroup remoteGroup, RemoteUser remoteUser) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    /**
     * The public modifier is implicit for interface methods, so this declaration behaves exactly
     * like its neighbours.
     */
    public void removeUserFromGroup(String token, RemoteGroup remoteGroup, RemoteUser remoteUser) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    void addComment(String token, String issueKey, RemoteComment remoteComment) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * Like getServerInfo, declares only the transport exception, and returns a boolean rather than
     * void.
     */
    boolean logout(String token) throws java.rmi.RemoteException;

    RemoteScheme[] getNotificationSchemes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemotePermissionScheme[] getPermissionSchemes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemotePermission[] getAllPermissions(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemotePermissionScheme createPermissionScheme(String token, String s, String s1) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemotePermissionScheme addPermissionTo(String token, RemotePermissionScheme remotePermissionScheme, RemotePermission remotePermission, RemoteEntity remoteEntity) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemotePermissionScheme deletePermissionFrom(String token, RemotePermissionScheme remotePermissionScheme, RemotePermission remotePermission, RemoteEntity remoteEntity) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    void deletePermissionScheme(String token, String s) throws java.rmi.RemoteException, RemoteException;

    /**
     * Takes a String array and a two-dimensional byte array side by side; the signature itself
     * does not tie their lengths together.
     */
    boolean addAttachmentsToIssue(String token, String s, String[] strings, byte[][] bytes) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteAttachment[] getAttachmentsFromIssue(String token, String issueKey) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    void deleteIssue(String token, String s) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    boolean hasPermissionToEditComment(String token, RemoteComment remoteComment) throws java.rmi.RemoteException, RemoteException;

    RemoteComment editComment(String token, RemoteComment remoteComment) throws java.rmi.RemoteException, RemoteException;

    RemoteField[] getFieldsForAction(String token, String s, String s1) throws java.rmi.RemoteException, RemoteException;

    RemoteIssue progressWorkflowAction(String token, String key, String action, RemoteFieldValue[] values) throws java.rmi.RemoteException, RemoteException;

    RemoteIssue getIssueById(String token, String s) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    /**
     * Returns a long count; getProjectIssueCount below has the same return type and argument
     * shape.
     */
    long getIssueCountForFilter(String token, String s) throws java.rmi.RemoteException, RemoteException;

    RemoteIssue[] getIssuesFromTextSearch(String token, String s) throws java.rmi.RemoteException, RemoteException;

    /**
     * Takes a String array, a String and an int, all unnamed; the trailing String and int are
     * positional and must be passed in this order.
     */
    RemoteIssue[] getIssuesFromTextSearchWithProject(String token, String[] strings, String s, int i) throws java.rmi.RemoteException, RemoteException;

    void deleteUser(String token, String username) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteGroup updateGroup(String token, RemoteGroup remoteGroup) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    void deleteGroup(String token, String s, String s1) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    void refreshCustomFields(String token) throws java.rmi.RemoteException, RemoteException;

    RemoteFilter[] getSavedFilters(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteProject createProjectFromObject(String token, RemoteProject remoteProject) throws java.rmi.RemoteException, RemoteException, RemoteValidationException, RemoteAuthenticationException;

    RemoteScheme[] getSecuritySchemes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    RemoteIssue[] getIssuesFromFilter(String token, String s) throws java.rmi.RemoteException, RemoteException;

    RemoteProject[] getProjectsNoSchemes(String token) throws java.rmi.RemoteException, RemoteException, RemoteAuthenticationException;

    long getProjectIssueCount(String token, String projectKey) throws java.rmi.RemoteException, RemoteException;

    /**
     * The return type is an unsized array, so nothing in the signature fixes how many issues come
     * back.
     */
    RemoteIssue[] getDozenSuccessiveIssues(String token, String issueKey) throws java.rmi.RemoteException, RemoteException;

    RemoteUser[] getWatchers(RemoteIssue remoteIssue) throws java.rmi.RemoteException, RemoteException;
}
