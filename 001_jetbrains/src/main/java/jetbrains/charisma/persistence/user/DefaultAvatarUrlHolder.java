/*
 * Supplies the default avatar image URL: the plain form when the current builder context allows
 * local links, otherwise a cached absolute form.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;

import webr.framework.url.UrlUtil;

public class DefaultAvatarUrlHolder {
  private volatile String fullUrl;

  private final String url = UrlUtil.getClasspathResourceUri("smartui/img/youPicture.gif", true);

  public String getUrl() {
    BuilderThreadContext builderContext = BuilderThreadContext.getBuilderThreadContext();
    // A missing builder context is treated like local links.
    if (builderContext == null || builderContext.hasLocalLinks()) {
      return url;
    }
    // global links can be used
    if (fullUrl == null || fullUrl.length() == 0 || !fullUrl.startsWith(UrlUtil.getGlobalBaseUrl())) {
      fullUrl = UrlUtil.getClasspathResourceUri("smartui/img/youPicture.gif", true);
    }
    return fullUrl;
  }
}
