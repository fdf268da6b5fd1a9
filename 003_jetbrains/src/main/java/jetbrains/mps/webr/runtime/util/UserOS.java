/*
 * Operating systems that UserAgentUtil recognizes: a display name plus lowercase markers found in
 * the agent, tried in declaration order.
 */
package jetbrains.mps.webr.runtime.util;

public enum UserOS {

    WINDOWS("Windows", "windows", "win32"), //NON-NLS
    MACINTOSH("Macintosh", "macintosh", "mac os x"), //NON-NLS
    ADOBE_AIR("Adobe Air", "adobeair"), //NON-NLS
    LINUX("Linux", "linux"), //NON-NLS
    UNKNOWN("unknown", "unknown"); //NON-NLS

    String name;
    String[] possibleNames;

    UserOS(String n, String... p) {
        this.name = n;
        this.possibleNames = p;
    }

}
