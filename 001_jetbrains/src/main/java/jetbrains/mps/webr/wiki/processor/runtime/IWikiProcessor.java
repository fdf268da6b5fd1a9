/*
 * Declares a text processor whose process methods either return their output or write into a
 * caller's builder context; the Safe variants declare no checked IOException.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

public interface IWikiProcessor {

  String process() throws IOException;

  String processSafe();

  String process(TBaseBuilderContext builder) throws IOException;

  String processSafe(TBaseBuilderContext builder);

  void setWrapWithDiv(boolean wrapWithDiv);

  IWikiProcessor setLivePreviewMode(boolean mode);

  IWikiProcessor clone(String args);
}
