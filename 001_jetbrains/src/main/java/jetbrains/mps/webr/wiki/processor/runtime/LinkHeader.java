/*
 * Writes the opening of an HTML anchor up to the open href quote, and adds rel="external" before
 * href when mobile is true.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

public class LinkHeader {
  public static void appendHrefForMobile(TBaseBuilderContext builderContext, boolean mobile) {
    if (mobile) {
      builderContext.append("<a rel=\"external\" href=\"");
    } else {
      builderContext.append("<a href=\"");
    }
  }
}
