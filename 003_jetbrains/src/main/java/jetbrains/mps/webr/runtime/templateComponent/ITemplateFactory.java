/*
 * Factory contract: create() makes a top-level component, and the three-argument form makes one
 * nested under a parent.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

/**
 * Creates one kind of template component, standalone or nested under a parent.
 */
public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params);
}
