/*
 * Holds a single name string, exposed through getName.
 */
package jetbrains.jetpass.api.authority;

public interface VCSUserName {
    String getName();
}
