/*
 * Builds the REST URLs for admin objects: projects, groups, users, roles, per-project custom
 * fields and versions, global custom fields and issue link types. Each method starts from a fixed
 * base under "admin" and appends the caller's identifiers as path elements. The bean classes in
 * this package turn these URLs into strings for their url attributes, so changing a path here
 * changes the links that clients receive.
 */
package jetbrains.charisma.smartadmin.rest;

import webr.framework.url.UrlUtil;

public class RestAdminUrls {
    public static UrlUtil.Url getProjectUrl(final String projectID) {
        return UrlUtil.getRestPathUri("admin","project").addPathElements(projectID).addQueryParameters();
    }

    public static UrlUtil.Url getUserGroupUrl(final String groupName) {
        return UrlUtil.getRestPathUri("admin","group").addPathElements(groupName).addQueryParameters();
    }

    public static UrlUtil.Url getUserUrl(final String userLogin) {
        return UrlUtil.getRestPathUri("admin","user").addPathElements(userLogin).addQueryParameters();
    }

    public static UrlUtil.Url getRoleUrl(final String roleName) {
        return UrlUtil.getRestPathUri("admin","role").addPathElements(roleName).addQueryParameters();
    }

    /**
     * In spite of its name, this builds a group's role resource,
     * admin/group/{groupName}/role/{roleName}; for example, group "devs" with role "reporter"
     * gives admin/group/devs/role/reporter.
     */
    public static UrlUtil.Url getUserRoleUrl(final String groupName, final String roleName) {
        return UrlUtil.getRestPathUri("admin","group").addPathElements(groupName, "role", roleName).addQueryParameters();
    }

    /**
     * The project id is part of the fixed base and only the field name is appended, giving
     * admin/project/{projectId}/customfield/{customFieldName}.
     */
    public static UrlUtil.Url getProjectCustomFieldUrl(final String projectId, final String customFieldName){
        return UrlUtil.getRestPathUri("admin", "project", projectId, "customfield").addPathElements(customFieldName). addQueryParameters();
    }

    public static UrlUtil.Url getProjectVersionUrl(final String projectId, final String versionName){
        return UrlUtil.getRestPathUri("admin", "project", projectId, "version").addPathElements(versionName).addQueryParameters();
    }

    public static UrlUtil.Url getCustomFieldUrl(final String customFieldName){
        return UrlUtil.getRestPathUri("admin", "customfield", "field").addPathElements(customFieldName).addQueryParameters();
    }
    
    public static UrlUtil.Url getIssueLinkType(final String issueLinkTypeName){
        return UrlUtil.getRestPathUri("admin", "issueLinkType").addPathElements(issueLinkTypeName).addQueryParameters();
    }
}
