/*
 * Browsers that UserAgentUtil recognizes. shortName is the lowercase marker searched for, fullName
 * is for display, and declaration order sets match priority.
 */
package jetbrains.mps.webr.runtime.util;

public enum UserBrowser {

    FIREFOX("firefox", "Mozilla Firefox"), //NON-NLS
    OPERA("opera", "Opera"), //NON-NLS
    INTERNET_EXPLORER("msie", "MS Internet Explorer"), //NON-NLS
    CHROME("chrome", "Google Chrome"), //NON-NLS
    SAFARI("safari", "Safari"), //NON-NLS
    UNKNOWN("unknown", "Unknown"); //NON-NLS

    String shortName;
    String fullName;

    UserBrowser(String s, String f) {
        shortName = s;
        fullName = f;
    }

    public String getFullName() {
        return fullName;
    }
}
