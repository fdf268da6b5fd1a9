/*
 * Lower-cases the tag name once, in the constructor, so creators can compare names without
 * handling case.
 */
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * Name of the HTML tag whose attributes are being written, in lower case.
 */
public class TagTitle {
  private final String name;

  public TagTitle(String name) {
    this.name = name.toLowerCase();
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
