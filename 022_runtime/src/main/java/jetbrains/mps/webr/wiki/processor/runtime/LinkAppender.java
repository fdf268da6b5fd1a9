/*
 * Writes HTML anchor tags into a TBaseBuilderContext. init binds the builder, a mobile flag and a
 * base URL once, and appendLink or appendMailToLink then emit complete <a ...>...</a> elements.
 * The mobile flag picks the opening tag. Links outside the normalised base URL get a target
 * attribute so they open in a new window.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

public final class LinkAppender {
  private final static String OPENING_TAG_START = "<a href=\"";
  private final static String OPENING_TAG_START_MOBILE = "<a rel=\"external\" href=\"";
  private final static String OPENING_TAG_BLANK = " target=\"_blank\"";
  private final static String TAG_END = ">";
  private final static String QUOTE = "\"";
  private final static String MAIL_TO = "mailto:";
  private final static String CLOSING_TAG = "</a>";
  private final static String URL_PROTOCOL_END = "://";
  private TBaseBuilderContext builder = null;
  private boolean mobile = false;
  private String baseUrl = "";

  /**
   * TBaseBuilderContext, isMobile, BaseUrl. Parameters may not override previous value.
   * If you want to change one of these parameters create new LinkAppender.
   */
  public void init(TBaseBuilderContext builder, boolean mobile, String baseUrl) {
    // One-shot: "initialised" means builder is non-null, so a call that passed a null builder can
    // be repeated.
    if (isInitialized()) {
      throw new IllegalStateException("LinkAppender already has been initilized");
    }
    this.builder = builder;
    this.mobile = mobile;
    // Expects a non-null baseUrl; normalizeBaseUrl lower-cases it and drops any scheme.
    this.baseUrl = normalizeBaseUrl(baseUrl);
  }

  public boolean isInitialized() {
    return builder != null;
  }

  public void appendLink(String url, String text) {
    appendHrefForMobile(builder, mobile);
    builder.append(escapeAttribute(url));
    builder.append(QUOTE);
    // Must run after the closing quote of href and before TAG_END, because it may append the
    // target attribute inside the opening tag.
    processBaseUrl(url);
    builder.append(TAG_END);
    builder.append(text);
    builder.append(CLOSING_TAG);
  }

  public void appendMailToLink(String url) {
    appendHrefForMobile(builder, mobile);
    builder.append(MAIL_TO);
    builder.append(escapeAttribute(url));
    builder.append(QUOTE);
    builder.append(TAG_END);
    // The address is both the href (after mailto:) and the visible text, escaped the same way in
    // each place; no base URL check applies.
    builder.append(escapeAttribute(url));
    builder.append(CLOSING_TAG);
  }

  private static String escapeAttribute(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') {
        sb.append("&quot;");
      } else if (c == '<') {
        sb.append("&lt;");
      } else if (c == '>') {
        sb.append("&gt;");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Links that do not point below the base URL open in a new window
  private void processBaseUrl(String link) {
    if (baseUrl != null && baseUrl.length() > 0) {
      link = link.toLowerCase();
      int startLinkBody = link.indexOf(URL_PROTOCOL_END);
      if (startLinkBody == -1) {
        startLinkBody = 0 - URL_PROTOCOL_END.length();
      }
      if (!link.startsWith(baseUrl, startLinkBody + URL_PROTOCOL_END.length())) {
        builder.append(OPENING_TAG_BLANK);
      }
    }
  }

  private static String normalizeBaseUrl(String inputBaseUrl) {
    int start = inputBaseUrl.indexOf(URL_PROTOCOL_END);
    if (start == -1) {
      return inputBaseUrl.toLowerCase();
    } else {
      return inputBaseUrl.substring(start + URL_PROTOCOL_END.length()).toLowerCase();
    }
  }

  public static void appendHrefForMobile(TBaseBuilderContext builderContext, boolean mobile) {
    if (mobile) {
      builderContext.append(OPENING_TAG_START_MOBILE);
    } else {
      builderContext.append(OPENING_TAG_START);
    }
  }
}
