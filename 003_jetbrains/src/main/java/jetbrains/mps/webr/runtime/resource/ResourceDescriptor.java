/*
 * Supplies, for JavaScript and CSS bundles, the HTML placed before and after the bundle URL and
 * the file name prefix and extension. fromMimeType picks one by substring: a type containing
 * "javascript" gives JS, otherwise one containing "css" gives CSS, and anything else throws
 * IllegalArgumentException.
 */
package jetbrains.mps.webr.runtime.resource;

import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;

public enum ResourceDescriptor {
  JS("<script type=\"text/javascript\" src=\"", "\" " + LinkUtil.DEFER_STRING + "></script>", "bundledJavaScript", "js"),
  CSS("<link rel=\"stylesheet\" type=\"text/css\" media=\"all\" href=\"", "\"/>", "bundledCss", "css");

  public String startHtml;
  public String endHtml;
  public String filePrefix;
  public String fileExt;

  ResourceDescriptor(String startHtml, String endHtml, String prefix, String ext) {
    this.startHtml = startHtml;
    this.endHtml = endHtml;
    this.filePrefix = prefix;
    this.fileExt = ext;
  }

  public static ResourceDescriptor fromMimeType(String mimeType) {
    if (mimeType.indexOf("javascript") >= 0) {
      return JS;
    } else if (mimeType.indexOf("css") >= 0) {
      return CSS;
    }
    throw new IllegalArgumentException("Unknown mimeType [" + mimeType + "]");
  }
}
