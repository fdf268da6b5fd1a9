/*
 * FreeMarker configuration base for notifications, with the application locale set at
 * construction. loadSharedData registers the wiki, l10n, diff and stacktrace directives and the
 * static Utils model as shared variables. Subclasses must set their object wrapper first, because
 * loadStatics casts it to EntityExtendedBeansWrapper.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.youtrack.notifications.model.DiffDirectiveModel;
import jetbrains.youtrack.notifications.model.EntityExtendedBeansWrapper;
import jetbrains.youtrack.notifications.model.L10nDirectiveModel;
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel;
import jetbrains.youtrack.notifications.model.Utils;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreemarkerConfiguration extends Configuration {
  protected static Log log = LogFactory.getLog(FreemarkerConfiguration.class);
  /**
   * Used only in log messages to tell configurations apart.
   */
  private final String displayName;

  public FreemarkerConfiguration(String displayName) {
    super();
    this.displayName = displayName;
    setLocale(ApplicationMetaDataImpl.getLocale());
  }

  /**
   * Call this after setObjectWrapper. Otherwise the cast in loadStatics fails.
   */
  public void loadSharedData() {
    setSharedVariable("wiki", new WikiDirectiveModel(null));
    setSharedVariable("l10n", new L10nDirectiveModel());
    setSharedVariable("diff", new DiffDirectiveModel());
    setSharedVariable("stacktrace", new StacktraceDirectiveModel());
    loadStatics();
    if (log.isInfoEnabled()) {
      log.info("Finished initialization of \"" + displayName + "\" freemarker configuration");
    }
  }

  /**
   * Exposes Utils' static members to templates under the name "Utils", looked up by fully
   * qualified class name.
   */
  private void loadStatics() {
    TemplateHashModel staticModels = ((EntityExtendedBeansWrapper) getObjectWrapper()).getStaticModels();
    String utilsRef = Utils.class.getName();
    try {
      TemplateHashModel utilsModel = (TemplateHashModel) staticModels.get(utilsRef);
      setSharedVariable("Utils", utilsModel);
    } catch (TemplateModelException tme) {
      if (log.isErrorEnabled()) {
        log.error("Could not load " + utilsRef + " class to freemarker configuration \"" + displayName + "\"", tme);
      }
    }
  }
}
