/*
 * Holds one parsed FreeMarker template per NotificationComponentType and renders notification data
 * with the template for a requested type. Rendering goes through ContextualTemplateRenderer. Any
 * exception is caught, kept in an error list and its message is returned as the output, so callers
 * must inspect getRenderingErrors and clear it with resetRenderingErrors. The integrity flag is
 * recomputed on every setTemplate call and turns true only when every component type has a
 * template.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class FreemarkerTemplateRenderer extends NotificationTemplateRenderer {

    private ContextualTemplateRenderer contextualRenderer;
    /**
     * Keyed by component type; filled through setTemplate, typically one call per
     * NotificationComponentType value.
     */
    private Map<NotificationComponentType, Template> templates = MapSequence.fromMap(new HashMap<NotificationComponentType, Template>());
    /**
     * Grows with every failed render until resetRenderingErrors clears it.
     */
    private List<Exception> accamulatedExceptions = ListSequence.fromList(new LinkedList<Exception>());    
    private static final String FREEMARKER_TEMPLATE_EXTENSION = ".ftl";
    
    public FreemarkerTemplateRenderer() {
        contextualRenderer = new ContextualTemplateRenderer();
        // Starts false because no templates are set yet.
        setIntegrity(false);
    }

    public String getDefaultTemplateFileName(NotificationComponentType type) {
        // Builds the template name from the renderer id, the type's suffix and ".ftl". For
        // example, id "x" with suffix "_s" gives "x_s.ftl".
        return getId() + type.suffix() + FREEMARKER_TEMPLATE_EXTENSION;
    }
    
    public String render(NotificationTemplateData data, NotificationComponentType type) {
        String processed;
        try {
            processed = contextualRenderer.render(MapSequence.fromMap(templates).get(type), data);
        } catch (Exception e) {
          ListSequence.fromList(accamulatedExceptions).addElement(e);
          // The exception message stands in for the rendered text, so a failure still yields a
          // string.
          processed = e.getMessage();
        }

        return processed;
    }
    
    public void setTemplate(NotificationComponentType type, Template template) {
        MapSequence.fromMap(templates).put(type, template);
        verifyIntegrity();
    }
    
    
    public Template getTemplate(NotificationComponentType type) {
        return MapSequence.fromMap(templates).get(type);
    }
    
    public void resetRenderingErrors() {
        ListSequence.fromList(accamulatedExceptions).clear();
    }
    
    public Iterable<Exception> getRenderingErrors() {
        return this.accamulatedExceptions;
    }
    

    /**
     * Starts from true and ANDs in one check per component type. A single missing template leaves
     * the flag false.
     */
    private void verifyIntegrity() {
        this.setIntegrity(true);
        for (NotificationComponentType type : NotificationComponentType.values()) {
            this.setIntegrity(getIntegrity()
                    && (MapSequence.fromMap(this.templates).get(type) != null));
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    private String myId;
    private String myName;
    private String myDescription;
    private boolean myIntegrity;
    private boolean myIssueRelated;

    public String getId() {
        return myId;
    }

    public void setId(String value) {
        myId = value;
    }

    public String getName() {
        return myName;
    }

    public void setName(String value) {
        myName = value;
    }

    public String getDescription() {
        return myDescription;
    }

    public void setDescription(String value) {
        myDescription = value;
    }

    public boolean getIntegrity() {
        return myIntegrity;
    }

    public void setIntegrity(boolean value) {
        myIntegrity = value;
    }

    public boolean getIssueRelated() {
        return myIssueRelated;
    }

    public void setIssueRelated(boolean value) {
        myIssueRelated = value;
    }
}
