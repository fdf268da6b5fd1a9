/*
 * Provides the FreeMarker directive named l10n, which takes no parameters or loop variables and
 * writes its nested body unchanged to the template's current output. Each error message is fetched
 * from the localizer bean through the service locator only when that error occurs.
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

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class L10nDirectiveModel implements TemplateDirectiveModel {

  public static final String L10N_DIRECTIVE_NAME = "l10n";

  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    // Any parameter fails the call before the body renders; the message is the directive name
    // followed by the localized text.
    if (!params.isEmpty()) {
      throw new TemplateModelException(L10N_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.directive_doesn_t_allow_any_parameters"));
    }
    if (loopVars.length != 0) {
      throw new TemplateModelException(L10N_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables"));
    }
    // A call with no body, such as <@l10n/>, ends in an unchecked RuntimeException rather than a
    // TemplateModelException.
    if (body != null) {
      body.render(environment.getOut());
    }    else {
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("L10nDirectiveModel.Missing_body_in_{0}_directive", L10N_DIRECTIVE_NAME));
    }
  }
}
