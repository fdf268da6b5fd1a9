/*
 * Plugs into AttributeManufacture, which picks an implementation by the key that
 * acceptableAttributeKey returns.
 */
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * Rewrites the value of one attribute key of the HTML tags a wiki processor lets through.
 */
public interface AttributeCreator {
  /**
   * Returns the attribute to write, or null to drop it.
   */
  HtmlAttribute create(String attributeValue, TagTitle tag);

  String acceptableAttributeKey();
}
