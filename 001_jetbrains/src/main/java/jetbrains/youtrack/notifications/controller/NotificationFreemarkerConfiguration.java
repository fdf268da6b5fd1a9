package jetbrains.youtrack.notifications.controller;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import jetbrains.youtrack.notifications.model.DiffDirectiveModel;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import org.apache.commons.lang.StringUtils;

/**
 * FreeMarker configuration whose templates live in memory. The constructor installs a string
 * loader, the entity object wrapper, three shared directives, an exception handler and a static
 * "Utils" model. Content added through load is wrapped in a compress directive, and
 * unwrapFromCompressDirective strips that wrapper again.
 */
public class NotificationFreemarkerConfiguration extends Configuration {

    private StringTemplateLoader loader;    
  
    public NotificationFreemarkerConfiguration(EntityFreemarkerWrapper wrapper) {
        this.loader = new StringTemplateLoader();
        setTemplateLoader(this.loader);
        setObjectWrapper(wrapper);
        // A zero update delay makes FreeMarker recheck the loader on each getTemplate call, so
        // content replaced through load is seen right away.
        setTemplateUpdateDelay(0);
        setSharedVariable("wiki", new WikiDirectiveModel(null));
        setSharedVariable("diff", new DiffDirectiveModel());
        setSharedVariable("stacktrace", new StacktraceDirectiveModel());
        setTemplateExceptionHandler(new NotificationExceptionHandler());
        // Must run after setObjectWrapper, because loadStatics casts getObjectWrapper to
        // EntityFreemarkerWrapper.
        loadStatics();  
    }


    private void loadStatics() {
        TemplateHashModel staticModels = ((EntityFreemarkerWrapper) getObjectWrapper()).getStaticModels();

        String utilsRef = "jetbrains.youtrack.notifications.model.Utils";
        try {
          // Looks up the static members of the Utils class by its fully qualified name through the
          // wrapper's static models.
          TemplateHashModel utilsModel = ((TemplateHashModel) staticModels.get(utilsRef));
          setSharedVariable("Utils", utilsModel);
        } catch (TemplateModelException tme) {
          // ignored: "Utils" is then simply not registered
        }
      }  
    
    private static final String COMPRESS_OPEN_DIRECTIVE = "<#compress>";
    private static final String COMPRESS_CLOSE_DIRECTIVE = "</#compress>";
    
    public void load(String id, String templateContent) {
        String wrappedContent = wrapWithCompressDirective(templateContent);
        // The current time becomes the last-modified stamp, so reloading an id marks it newer than
        // any cached copy.
        loader.putTemplate(id, wrappedContent, System.currentTimeMillis());
    }
    
    public String unwrapFromCompressDirective(String wrappedContent) {
        // Cuts 11 characters from the start and 12 from the end. A negative end counts back from
        // the string's end in commons-lang. For example, "<#compress>abc</#compress>" (26 chars)
        // becomes substring(11, 14), which is "abc".
        return StringUtils.substring(wrappedContent, COMPRESS_OPEN_DIRECTIVE.length(), -COMPRESS_CLOSE_DIRECTIVE.length());
    }
    
    private String wrapWithCompressDirective(String unwrappedContent) {
        return COMPRESS_OPEN_DIRECTIVE + unwrappedContent + COMPRESS_CLOSE_DIRECTIVE;
    }
}
