/*
 * Declares Layout as a BaseHtmlTemplate with no members of its own.
 */
package jetbrains.mps.webr.runtime.component;

public class Layout extends BaseHtmlTemplate {
}
