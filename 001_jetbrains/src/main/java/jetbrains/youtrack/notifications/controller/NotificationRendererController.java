package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;

import java.io.IOException;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Coordinates template setup and ad-hoc template loading over one
 * NotificationFreemarkerConfiguration. uploadTemplates restores default templates in the database,
 * copies them all into the configuration, then hands each renderer its per-type template by
 * default file name. loadSafely first parses content under a prefixed test id and only then stores
 * it under the real id, so content that fails to parse leaves the real id untouched.
 */
public class NotificationRendererController {

    /**
     * Fixed id used when verifying content through the private overload; with the prefix the
     * loaded name becomes "test_template_test_template.ftl".
     */
    private static final String TEST_TEMPLATE_ID = "test_template.ftl";
    private static final String TEST_TEMPLATE_PREFIX = "test_template_";
  
    private DatabaseTemplateController dbController;
    private DefaultNotificationTemplateLoader dbLoader;

    public NotificationRendererController(NotificationFreemarkerConfiguration configuration,  
                                          DatabaseTemplateController dbController,
                                          DefaultNotificationTemplateLoader dbLoader) {
        this.setConfiguration(configuration);
        this.dbController = dbController;
        this.dbLoader = dbLoader;
    }
    
    public void uploadTemplates() {
        // The order matters. Defaults are restored before loading, and the configuration must hold
        // the templates before renderers request them by name.
        dbLoader.verifyAndRestoreDefaultNotificationTemplates();
        dbController.loadTemplatesFromDbTo(this.getConfiguration());
        uploadTemplatesToRenderers();
    }
    
    private void uploadTemplatesToRenderers() {
        if (log.isInfoEnabled()) {
          log.info("Uploading notification templates to renderers...");
         }
        // Each renderer gets one template per component type, looked up by the name from
        // getDefaultTemplateFileName.
        for (FreemarkerTemplateRenderer renderer : ListSequence.fromList(((FreemarkerTemplateRendererList) ServiceLocator.getBean("notificationRenderers")).getValues())) {
            for (NotificationComponentType type : NotificationComponentType.values()) {
                try {
                    String defaultId = renderer.getDefaultTemplateFileName(type);
                    Template template = this.getConfiguration().getTemplate(defaultId);
                    renderer.setTemplate(type, template);
                } catch (IOException exception) {
                    if (log.isErrorEnabled()) {
                        log.error("Can't upload " + type + " template to " + renderer.getName() + " renderer", exception);
                    }
                }
            }
        }        
    }

    public Template loadSafely(String id, String templateContent) throws IOException, IllegalArgumentException {        
        if (id == null || id == null || id.length() == 0) {
            throw new IllegalArgumentException("Can't load template with empty identificator");
        }
        if (templateContent == null) {
            throw new IllegalArgumentException("Can't load empty template");
        }
        // Parse the content under a test id first, so invalid content fails before the real id is touched
        createVerifiedTemplate(templateContent);
        // The real id is written only after the test parse succeeded; getTemplate then returns the
        // stored template for that id.
        this.getConfiguration().load(id, templateContent);   
        return this.getConfiguration().getTemplate(id);
    }


    private Template createVerifiedTemplate(String content) throws IOException {
        return createVerifiedTemplate(TEST_TEMPLATE_ID, content);
    }
    
    public Template createVerifiedTemplate(String id, String content) throws IOException {        
        // Prefixing keeps test templates apart from real ids. For example, id "a.ftl" is loaded as
        // "test_template_a.ftl".
        String realTestId = TEST_TEMPLATE_PREFIX + id;
        this.getConfiguration().load(realTestId, content);
        // getTemplate parses the content, and a FreeMarker parse failure surfaces here as an
        // IOException.
        return this.getConfiguration().getTemplate(realTestId);
    }    

    
    private NotificationFreemarkerConfiguration myConfiguration;

    public NotificationFreemarkerConfiguration getConfiguration() {
        return myConfiguration;
    }

    private void setConfiguration(NotificationFreemarkerConfiguration value) {
        myConfiguration = value;
    }

    protected static Log log = LogFactory.getLog(NotificationRendererController.class);
}
