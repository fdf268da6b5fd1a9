/*
 * Implements a body-only FreeMarker directive whose rendered body is passed through wiki markup
 * processing for a given context entity. It rejects any parameters and any loop variables with a
 * TemplateModelException whose message starts with the directive name. The body is rendered into a
 * WikiWriterDecorator that wraps the environment's current output. A call without a body fails
 * with a RuntimeException.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WikiDirectiveModel implements TemplateDirectiveModel {
  public static final String WIKI_DIRECTIVE_NAME = "wiki";

  /**
   * The entity given to WikiWriterDecorator as the issue context for links and attribute
   * filtering.
   */
  private Entity context;

  public WikiDirectiveModel(Entity context) {
    this.context = context;
  }

  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    if (!params.isEmpty()) {
      throw new TemplateModelException(WIKI_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.directive_doesn_t_allow_any_parameters", new Object[0]));
    }
    if (loopVars.length != 0) {
      throw new TemplateModelException(WIKI_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables", new Object[0]));
    }

    // The return is needed so that a rendered body skips the missing-body exception below.
    if (body != null) {
      body.render(new WikiWriterDecorator(environment.getOut(), context));
      return;
    }

    // Reached only when FreeMarker supplies no nested content, such as for an empty directive
    // call.
    throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.Missing_body_in_{0}_directive", new Object[]{WIKI_DIRECTIVE_NAME}));
  }
}
