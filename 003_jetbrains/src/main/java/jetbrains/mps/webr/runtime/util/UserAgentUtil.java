/*
 * Classifies the current request's browser and operating system by searching the User-Agent
 * header, lowercased, for fixed marker strings. Browser and OS markers come from the UserBrowser
 * and UserOS enums and are tried in declaration order, so the first match wins.
 * getKnownBrowserShortName and getKnownBrowserVersion first check the IGNORE list and return null
 * for agents on it. getUserBrowser and getUserOS skip that list and fall back to UNKNOWN, logging
 * a warning if reading the header throws.
 */
package jetbrains.mps.webr.runtime.util;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class UserAgentUtil {

    /**
     * Substrings of agents left out of known-browser detection. They are lowercased here because
     * matching runs on a lowercased agent.
     */
    private static String[] IGNORE = new String[]{"googlebot", "msnbot", "webcrawler", "help.yahoo.com", "commons-httpclient", "about.ask.com", "yandex", "thunderbird", "www.cuil.com", "www.youdao.com", "apple-pubsub/65",
            "Mozilla/0.6 Beta (Windows)".toLowerCase(),
            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)".toLowerCase(),
            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)".toLowerCase(),
            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)".toLowerCase()};

    protected static Log log = LogFactory.getLog(UserAgentUtil.class);


    public static String getKnownBrowserShortName() {
        String browserName = _getBrowserName(getUserAgent(), false);
        // Agents on the IGNORE list (null) and unrecognized agents ("unknown") both come out as
        // null.
        if (browserName == null || ObjectUtils.equals(browserName, UserBrowser.UNKNOWN.shortName)) {
            browserName = null;
        }
        return browserName;
    }

    public static UserBrowser getUserBrowser() {
        UserBrowser browser = UserBrowser.UNKNOWN;
        try {
            String userAgent = getUserAgent();
            // Order matters here: an agent containing both "chrome" and "safari" resolves to
            // CHROME, because CHROME comes first.
            for (UserBrowser b : UserBrowser.values()) {
                if (userAgent.indexOf(b.shortName) != -1) {
                    browser = b;
                    break;
                }
            }
        } catch (Exception e) {
            // User agent probably not defined
            if (log.isWarnEnabled()) {
                log.warn("User agent probably not defined!");
            }
        }
        return browser;
    }

    public static String getKnownBrowserVersion() {
        String name = getKnownBrowserShortName();
        if (name == null) {
            return null;
        }
        // Reads from just past the name and one separator up to the next space or dot, so
        // "firefox/3.6.8 ..." gives "3".
        return _getMajorVersion(getUserAgent(), getUserAgent().indexOf(name) + name.length() + 1);
    }

    public static UserOS getUserOS() {
        UserOS os = UserOS.UNKNOWN;
        try {
            String userAgent = getUserAgent();
            main:
            for (UserOS o : UserOS.values()) {
                for (String s : o.possibleNames) {
                    if (userAgent.indexOf(s) != -1) {
                        os = o;
                        break main;
                    }
                }
            }
        } catch (Exception e) {
            // User agent probably not defined
            if (log.isWarnEnabled()) {
                log.warn("User agent probably not defined!", e);
            }
        }
        return os;
    }

    /**
     * Lowercase markers of phone and tablet browsers.
     */
    private static String[] MOBILE = new String[]{"mobile", "android", "iphone", "ipad", "ipod", "blackberry", "opera mini", "windows phone"};

    public static boolean isMobileBrowser() {
        // getUserAgent already lowercases, which meets the other overload's precondition.
        return isMobileBrowser(getUserAgent());
    }

    /**
     * userAgent must be lowercase.
     */
    public static boolean isMobileBrowser(String userAgent) {
        // One marker is enough, so an agent containing "ipad" counts as mobile. An empty agent
        // never does.
        for (String m : MOBILE) {
            if (userAgent.indexOf(m) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internet Explorer running the Chrome Frame plug-in.
     */
    public static boolean isChromeFrame() {
        return getUserAgent().indexOf("chromeframe") != -1;
    }

    /**
     * The browser's short name, e.g. "firefox", or "unknown".
     */
    public static String getBrowserSpecificCssClass() {
        // Goes through getUserBrowser, so agents on the IGNORE list still get a class name.
        return getUserBrowser().shortName;
    }

    //////////////////////////   SUPPORT METHODS   /////////////////////////////////////////////////////////////////////////////

    private static String getUserAgent() {
        // A missing or empty header becomes "", so callers can call indexOf without a null check.
        String uA = BaseApplication.getRequest().getHeader("User-Agent");
        if (StringUtils.isEmpty(uA)) {
            uA = "";
        }
        return uA.toLowerCase();
    }

    private static String _getBrowserName(String userAgent, boolean versioned) {
        try {
            // Lowercased again, so raw header text works here too.
            String lowerUserAgent = userAgent.toLowerCase();
            int pos;
            for (String b : IGNORE) {
                if ((pos = lowerUserAgent.indexOf(b)) != -1) {
                    return null;
                }
            }
            for (UserBrowser b : UserBrowser.values()) {
                if ((pos = lowerUserAgent.indexOf(b.shortName)) != -1) {
                    // With versioned set, the major version follows after a space, e.g. "firefox
                    // 3".
                    return b.shortName + (versioned ? (" " + _getMajorVersion(userAgent, pos + b.shortName.length() + 1)) : "");
                }
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Can't recognize userAgent [" + userAgent + "]", e);
            }
        }
        // Reached when nothing matches or parsing throws.
        return UserBrowser.UNKNOWN.shortName;
    }

    private static String _getMajorVersion(String s, int pos) {
        int space = s.indexOf(" ", pos);
        // A missing space or dot counts as the end of the string, so "msie 8" read from the 8
        // gives "8".
        space = space == -1 ? s.length() : space;
        int dot = s.indexOf(".", pos);
        dot = dot == -1 ? s.length() : dot;
        return s.substring(pos, Math.min(space, dot));
    }

    private static String _getUserOSName(String userAgent, boolean versioned) {
        try {
            String lowerUserAgent = userAgent.toLowerCase();
            int pos;
            for (String b : IGNORE) {
                if ((pos = lowerUserAgent.indexOf(b)) != -1) {
                    return null;
                }
            }

            for (UserOS userOS : UserOS.values()) {
                for (String os : userOS.possibleNames) {
                    if ((pos = lowerUserAgent.indexOf(os)) != -1) {
                        return userOS.name + (versioned ? (" " + _getOSVersion(userAgent, os, pos + os.length() + 1)) : "");
                    }
                }
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Can't recognize user OS in userAgent [" + userAgent + "]", e);
            }
        }
        return UserOS.UNKNOWN.name;
    }

    private static String _getOSVersion(String userAgent, String osMatch, int position) {
        int pos = position;
        while (pos >= 0) {
            pos = userAgent.indexOf(osMatch);

        }
        return "";
    }
}
