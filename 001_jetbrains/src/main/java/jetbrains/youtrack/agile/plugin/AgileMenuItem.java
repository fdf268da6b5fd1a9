/*
 * Supplies the menu entry for the agile board view. The link comes from View.AGILE for the given
 * project and query, and the title text is rendered through the web template builder.
 */
package jetbrains.youtrack.agile.plugin;

import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.youtrack.common.ui.View;

import webr.framework.textBuilder.TBuilderContext;

public class AgileMenuItem extends CharismaMenuItem {
  public AgileMenuItem() {
    super();
  }

  public String getUrl(Entity _project, String query) {
    return View.AGILE.getUrl(_project, query);
  }

  public String getTitle() {
    // The builder needs a thread-bound context, so it is opened here and closed in the finally
    // block even when rendering throws, leaving no open context on this thread.
    jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext build) {
          build.appendIndent();
          build.append("Agile Board");
          build.appendNewLine();
        }
      }
      , false);
    } finally {
      jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext.close();
    }
  }
}
