/*
 * Decides which Java classes Rhino lets workflow scripts see. A name passes if it starts with the
 * adapter prefix, is on the exact class list, or has its package on the package list. checkClass
 * turns a refusal into a script runtime error.
 */
package jetbrains.youtrack.workflow.model;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

public class WorkflowClassShutter implements ClassShutter {
  private static final String PROHIBIT_ACCESS_MESSAGE = "Access to Java class %s is prohibited.";
  private static final String JS_ADAPTER_PREFIX = "adapter";
  private static final Set<String> ALLOWED_CLASSES = new HashSet<String>();
  /**
   * Package entries match exactly and do not cover subpackages, so each joda-time subpackage is
   * listed on its own.
   */
  private static final Set<String> ALLOWED_PACKAGES = new HashSet<String>();

  static {
    ALLOWED_CLASSES.add("com.jetbrains.teamsys.dnq.database.TransientEntityImpl");
    ALLOWED_CLASSES.add("java.lang.Object");
    ALLOWED_CLASSES.add("java.util.Iterator");
    ALLOWED_CLASSES.add("java.util.ArrayList");
    ALLOWED_CLASSES.add("jetbrains.youtrack.workflow.ext.Count");
    ALLOWED_CLASSES.add("org.apache.commons.lang.StringUtils");

    ALLOWED_PACKAGES.add("jetbrains.youtrack.workflow.model");
    ALLOWED_PACKAGES.add("jetbrains.youtrack.workflow.wrappers");
    ALLOWED_PACKAGES.add("org.apache.commons.logging");
    ALLOWED_PACKAGES.add("org.apache.commons.logging.impl");
    ALLOWED_PACKAGES.add("org.joda.time");
    ALLOWED_PACKAGES.add("org.joda.time.chrono");
    ALLOWED_PACKAGES.add("org.joda.time.format");
    ALLOWED_PACKAGES.add("org.joda.time.tz");
    ALLOWED_PACKAGES.add("jetbrains.charisma.persistence.customfields.requirement");

  }

  protected static Log log = LogFactory.getLog(WorkflowClassShutter.class);

  public boolean visibleToScripts(String fullClassName) {
    boolean isAllowed = false;
    String packageName = null;
    String className = null;

    // Prefix test only, so any name that starts with it passes, with or without a package.
    if (fullClassName.startsWith(JS_ADAPTER_PREFIX)) {
      isAllowed = true;
    } else if (ALLOWED_CLASSES.contains(fullClassName)) {
      isAllowed = true;
    } else {
      // The package is everything before the last dot, or "" when there is none. Example:
      // "java.util.HashMap" gives package "java.util", which is not listed, so the class is
      // blocked.
      int i = fullClassName.lastIndexOf('.');
      packageName = i != -1 ? StringUtils.substring(fullClassName, 0, i) : "";
      className = i != -1 ? StringUtils.substring(fullClassName, i + 1) : fullClassName;
      isAllowed = ALLOWED_PACKAGES.contains(packageName);
    }

    // className stays null on the two branches above, and both always allow, so only package
    // lookups can log. A blocked name is warned about only if its last part starts uppercase, as
    // "HashMap" does; lowercase last parts are refused silently.
    if (!isAllowed && className != null && className.length() > 0 && Character.isUpperCase(className.charAt(0)) && log.isWarnEnabled()) {
      log.warn("Blocked access to " + fullClassName);
    }
    return isAllowed;
  }

  public void checkClass(@NotNull Class<?> clazz) {
    String className = clazz.getName();
    if (!visibleToScripts(className)) {
      throw reportAccessProhibited(className);
    }
  }

  /**
   * Returns the exception rather than throwing it, so callers throw it themselves, as checkClass
   * does.
   */
  public static EvaluatorException reportAccessProhibited(String className) {
    return Context.reportRuntimeError(String.format(PROHIBIT_ACCESS_MESSAGE, className));
  }
}
