/*
 * Declares an empty interface with no methods or constants.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public interface IMarkup {
}
