/*
 * Holds the character encoding used to decode request URIs, request parameters and resource paths.
 */
package jetbrains.mps.webr.runtime.servlet;

public final class ServletConstants {

    private ServletConstants() {

    }

    public static final String ENCODING = "UTF-8";
}
