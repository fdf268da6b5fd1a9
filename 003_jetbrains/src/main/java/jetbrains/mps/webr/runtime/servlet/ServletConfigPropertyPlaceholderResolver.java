/*
 * Resolves one placeholder name to its configured value;
 * MyServletConfigPropertyPlaceholderConfigurer implements it.
 */
package jetbrains.mps.webr.runtime.servlet;

public interface ServletConfigPropertyPlaceholderResolver {

    String parseStringValue(String value);
}
