/*
 * Implements IUriService by passing each path straight to the matching UrlUtil method and
 * returning its URI unchanged.
 */
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.uri.runtime.IUriService;

import webr.framework.url.UrlUtil;

public class WebrUriService implements IUriService {
  @Override
  public String getClasspathResourceUri(String path) {
    return UrlUtil.getClasspathResourceUri(path);
  }

  @Override
  public String getResourceUri(String path) {
    return UrlUtil.getResourceUri(path);
  }
}
