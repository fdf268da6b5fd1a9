/*
 * Names the UrlGetter type that UrlUtil returns for resource URLs computed when asked for.
 */
package webr.framework.url;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;

public interface DeferredUrl extends UrlGetter {
}
