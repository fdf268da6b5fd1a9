/*
 * A FreeMarker configuration for notification-style templates. It loads templates from the
 * "/templates" classpath folder relative to this class and wraps model objects with the
 * entityFreemarkerWrapper bean. It registers the wiki, diff and stacktrace directives and the
 * static members of the Utils model class as shared variables for every template.
 */
package jetbrains.charisma.smartui.releaseNotes;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.DiffDirectiveModel;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

public class TemplateConfiguration extends Configuration {

    public TemplateConfiguration() {
        setObjectWrapper(
                (EntityFreemarkerWrapper) ServiceLocator.getBean("entityFreemarkerWrapper"));
        // With localized lookup off, a template name is resolved exactly as given, without
        // locale-suffixed variants.
        setLocalizedLookup(false);
        setClassForTemplateLoading(getClass(), "/templates");
        setTemplateUpdateDelay(0); // 0 means always
        setSharedVariable("wiki", new WikiDirectiveModel(null));
        setSharedVariable("diff", new DiffDirectiveModel());
        setSharedVariable("stacktrace", new StacktraceDirectiveModel());
        // Must run after setObjectWrapper, because loadStatics takes its static models from the
        // wrapper that was just installed.
        loadStatics();
    }

    private void loadStatics() {
        // The cast assumes that the installed wrapper is a BeansWrapper, since only a BeansWrapper
        // offers getStaticModels.
        final BeansWrapper bw = (BeansWrapper) getObjectWrapper();
        final TemplateHashModel staticModels = bw.getStaticModels();
        final String resolverClassName = "jetbrains.youtrack.notifications.model.Utils";

        try {
            final TemplateHashModel fileStatics =
                    (TemplateHashModel) staticModels.get(resolverClassName);

            // Templates reach the static methods of the class named above as "Utils"; if the
            // lookup throws, the exception is swallowed and no "Utils" variable is registered.
            setSharedVariable("Utils", fileStatics);
        } catch (TemplateModelException tme) {
            // doNothing
        }
    }
}
