/*
 * FreeMarker directive that writes the stack trace of a Throwable into the template output. The
 * Throwable is passed as the "throwable" parameter. `execute` rejects a body, loop variables or an
 * empty parameter map. It then unwraps the parameter with the configuration's BeansWrapper and
 * renders it through `ExceptionUtil`.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.Map;

import jetbrains.charisma.errors.ExceptionUtil;

public class StacktraceDirectiveModel implements TemplateDirectiveModel {

  public final static String STACKTRACE_DIRECTIVE_NAME = "stacktrace";

  private final static String PARAMS_THROWABLE_NAME = "throwable";

  @Override
  public void execute(Environment environment, Map params, TemplateModel[] loopVars,
                      TemplateDirectiveBody body) throws TemplateException, IOException {
    // A body is rejected with a `RuntimeException`. The other checks throw
    // `TemplateModelException`.
    if (body != null) {
      throw new RuntimeException("stacktrace directive doesn't allow non-empty body");
    }
    if (loopVars.length != 0) {
      throw new TemplateModelException("stacktrace directive doesn't allow any loop variables");
    }
    if (params.isEmpty()) {
      throw new TemplateModelException("stacktracedirective doesn't allow usage without parameters");
    }

    // The configured object wrapper must be a BeansWrapper; any other type fails here with
    // `ClassCastException`.
    final BeansWrapper wrapper = (BeansWrapper) environment.getConfiguration().getObjectWrapper();
    final Throwable exception = findParam(params, PARAMS_THROWABLE_NAME, wrapper);
    final String result = ExceptionUtil.stackTraceToString(exception);
    environment.getOut().write(result);
  }

  private Throwable findParam(final Map params, final String name, final BeansWrapper wrapper) throws TemplateModelException {
    // Only the "throwable" key is read. Any other parameters are ignored.
    final Object param = params.get(name);
    if (param != null) {
      try {
        // A failed unwrap or a non-Throwable value lands in the catch below and is reported as a
        // wrong parameter type.
        final Object unwrappedParam = wrapper.unwrap((TemplateModel)param);
        final Throwable throwable = (Throwable) unwrappedParam;
        return throwable;
      } catch (Throwable t) {
        throw new TemplateModelException("The " + name + " parameter must be a Throwable");
      }
    }
    // Reached when the parameter map is non-empty but has no "throwable" key.
    throw new TemplateModelException("The " + name + " parameter missed");
  }


}
