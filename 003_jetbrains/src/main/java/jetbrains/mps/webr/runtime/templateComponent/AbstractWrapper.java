/*
 * Base for wrappers that register themselves with a template component when constructed and, by
 * default, render only an empty span whose id is the element id passed through
 * ParameterUtil.getParameterString. Deciding when to render unwrapped is left to subclasses.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

public abstract class AbstractWrapper implements IWrapper {
  public AbstractWrapper(TemplateComponent wrappedComponent) {
    wrappedComponent.setWrapper(this);
  }

  public void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext, String elementId) {
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(ParameterUtil.getParameterString(elementId));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
  }
}
