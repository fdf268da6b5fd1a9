/*
 * Maps lower-cased attribute keys to creators once, at construction, and then looks up each key
 * case-insensitively when an attribute is written.
 */
package jetbrains.mps.webr.wiki.processor.runtime.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the attribute creator by attribute key; keys with no creator keep their value.
 */
public class AttributeManufacture {
  private final Map<String, AttributeCreator> creators = new HashMap<String, AttributeCreator>();

  public AttributeManufacture(AttributeCreator... creators) {
    for (AttributeCreator creator : creators) {
      // When two creators give the same key, ignoring case, the later one in the argument list
      // wins.
      this.creators.put(creator.acceptableAttributeKey().toLowerCase(), creator);
    }
  }

  /**
   * Returns the attribute to write for key and value inside tag, or null to drop it.
   */
  public HtmlAttribute create(String key, String value, TagTitle tag) {
    AttributeCreator creator = creators.get(key.toLowerCase());
    if (creator == null) {
      // A key with no creator passes through with its original spelling.
      return new HtmlAttribute(key, value);
    }
    return creator.create(value, tag);
  }
}
