/*
 * A FreeMarker directive that writes an HTML diff of two texts straight to the template output.
 * execute rejects a body, any loop variables or an empty parameter map. It then reads four named
 * string parameters and passes them to DiffUtil.toHtmlDiff, writing the result to the
 * environment's writer. All four parameters are required.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.util.Map;

import jetbrains.mps.webr.runtime.util.DiffUtil;

public class DiffDirectiveModel implements TemplateDirectiveModel {
  /**
   * Public constant holding the name of the directive, for callers that register it with a
   * template configuration.
   */
  public static final String DIFF_DIRECTIVE_NAME = "diff";

  private static final String PARAMS_OLD_TEXT_NAME = "oldText";
  private static final String PARAMS_NEW_TEXT_NAME = "newText";
  private static final String PARAMS_INS_STYLE_NAME = "insStyle";
  private static final String PARAMS_DEL_STYLE_NAME = "delStyle";

  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    if (body != null) {
      throw new TemplateModelException("diff directive doesn't allow non-empty body");
    }
    if (loopVars.length != 0) {
      throw new TemplateModelException("diffdirective doesn't allow any loop variables");
    }
    // An empty map fails here with a general message. A non-empty map that lacks one of the four
    // names fails later, in findParam, with that parameter's name.
    if (params.isEmpty()) {
      throw new TemplateModelException("diff directive doesn't allow usage without parameters");
    }

    String oldText = findParam(params, PARAMS_OLD_TEXT_NAME);
    String newText = findParam(params, PARAMS_NEW_TEXT_NAME);
    String insStyle = findParam(params, PARAMS_INS_STYLE_NAME);
    String delStyle = findParam(params, PARAMS_DEL_STYLE_NAME);

    String result = DiffUtil.toHtmlDiff(oldText, newText, null, null, null, insStyle, delStyle, null);
    environment.getOut().write(result);
  }

  private String findParam(Map params, String paramName) throws TemplateModelException {
    Object value = params.get(paramName);
    if (value != null) {
      try {
        // Any failure is rethrown as a TemplateModelException naming the parameter. This covers a
        // ClassCastException when the value is not a scalar model, and an error raised by
        // getAsString.
        return ((TemplateScalarModel) value).getAsString();
      } catch (Throwable t) {
        throw new TemplateModelException("The " + paramName + " parameter must be a string or can be evaluated to the string");
      }
    } else {
      throw new TemplateModelException("The " + paramName + " parameter missed");
    }
  }
}
