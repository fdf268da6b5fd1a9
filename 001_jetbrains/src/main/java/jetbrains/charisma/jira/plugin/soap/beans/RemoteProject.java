/*
 * A plain bean for a remote project as the SOAP service passes it: string identity and text
 * fields, plus three scheme references that are beans of their own. Only the permission scheme has
 * the narrower RemotePermissionScheme type; the issue security and notification schemes use
 * RemoteScheme. No field is checked or defaulted, so any of them may be null.
 */
package jetbrains.charisma.jira.plugin.soap.beans;

public class RemoteProject {
    private String id;
    /**
     * Held apart from id; both are plain strings, with no format enforced here.
     */
    private String key;
    private String name;
    private String description;
    /**
     * The lead is held as a string, not as a user object.
     */
    private String lead;
    private String url;
    private RemotePermissionScheme permissionScheme;
    private RemoteScheme issueSecurityScheme;
    private RemoteScheme notificationScheme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RemotePermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    public void setPermissionScheme(RemotePermissionScheme permissionScheme) {
        this.permissionScheme = permissionScheme;
    }

    public RemoteScheme getIssueSecurityScheme() {
        return issueSecurityScheme;
    }

    public void setIssueSecurityScheme(RemoteScheme issueSecurityScheme) {
        this.issueSecurityScheme = issueSecurityScheme;
    }

    public RemoteScheme getNotificationScheme() {
        return notificationScheme;
    }

    public void setNotificationScheme(RemoteScheme notificationScheme) {
        this.notificationScheme = notificationScheme;
    }
}
