/*
 * Locates web resources: class-path resources wrapped in ResourceWrapper, and HTML files under a
 * server data directory. It also tests whether a URL points inside an archive. The class loader
 * and the fallback data directory are taken from the current servlet through BaseApplication.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletContext;

import webr.framework.controller.BaseApplication;

public final class ServletUtil {
    public static final String URL_PROTOCOL_JAR = "jar";
    public static final String URL_PROTOCOL_ZIP = "zip";
    public static final String URL_PROTOCOL_VFSZIP = "vfszip";
    public static final String URL_PROTOCOL_WSJAR = "wsjar";
    public static final String URL_PROTOCOL_CODE_SOURCE = "code-source";

    public static final String JAR_URL_SEPARATOR = "!/";

    public static final String SERVER_DATA_DIR = "serverDataDir";

    private ServletUtil() {

    }

    /**
     * Any failure, including an unknown name, gives null instead of an exception. During a
     * request, the servlet's own class loader is used; otherwise, the loader of BaseApplication is
     * used.
     */
    public static ResourceWrapper getResourceWrapper(String fileName) {
        try {
            if (BaseApplication.isInsideRequestProcessing()) {
                return new ResourceWrapper(BaseApplication.getServlet().getClass().getClassLoader(), fileName);
            } else {
                return new ResourceWrapper(BaseApplication.class.getClassLoader(), fileName);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static File getFile(ClassLoader cl, String fileName) {
        try {
            URL u = cl.getResource(fileName);
            if (u == null) {
                return null;
            }
            // URL paths keep percent escapes, so a "%20" is turned back into a space before the
            // File is built.
            String decodedFilePath = URLDecoder.decode(u.getFile(), ServletConstants.ENCODING);
            return new File(decodedFilePath);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Resolves fileName under the html data directory and returns null when no such file exists.
     */
    public static File getHtmlFile(String fileName) {
        String path = getHtmlServerDataDir();
        File dir = new File(path);
        File file = new File(dir, fileName);
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    public static String getHtmlServerDataDir() {
        // The serverDataDir system property takes precedence over the web app's real root path.
        // For example, serverDataDir=/srv/data gives /srv/data/html.
        String serverDataDir = System.getProperty(SERVER_DATA_DIR);
        if (serverDataDir == null) {
            ServletContext servletContext = BaseApplication.getServlet().getServletContext();
            serverDataDir = servletContext.getRealPath("/");
        }
        return serverDataDir + "/html";
    }

    public static boolean isJarURL(URL url) {
        String protocol = url.getProtocol();
        // Because && binds tighter than ||, the "!/" check applies only to code-source URLs. The
        // other four protocols count as archives unconditionally.
        return URL_PROTOCOL_JAR.equals(protocol) ||
                URL_PROTOCOL_ZIP.equals(protocol) ||
                URL_PROTOCOL_VFSZIP.equals(protocol) ||
                URL_PROTOCOL_WSJAR.equals(protocol) ||
                URL_PROTOCOL_CODE_SOURCE.equals(protocol) && url.getPath().indexOf(JAR_URL_SEPARATOR) != -1;
    }
}
