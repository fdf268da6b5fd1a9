/*
 * Callback that writes a command's script text into a builder context.
 */
package webr.framework.runtime.response;

import webr.framework.textBuilder.TBuilderContext;

public interface CommandScriptor {
  void generateScript(TBuilderContext builderContext);
}
