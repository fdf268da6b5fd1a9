package jetbrains.youtrack.notifications.controller;

import java.util.List;

/**
 * Container bean for an ordered list of FreemarkerTemplateRenderer instances, set and read as a
 * whole.
 */
public class FreemarkerTemplateRendererList {
    private List<FreemarkerTemplateRenderer> myValues;

    public List<FreemarkerTemplateRenderer> getValues() {
        return myValues;
    }

    public void setValues(List<FreemarkerTemplateRenderer> value) {
        myValues = value;
    }
}
