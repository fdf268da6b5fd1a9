/*
 * An empty subclass that marks a scheme as a permission scheme.
 */
package jetbrains.charisma.jira.plugin.soap.beans;

public class RemotePermissionScheme extends RemoteScheme {
}
