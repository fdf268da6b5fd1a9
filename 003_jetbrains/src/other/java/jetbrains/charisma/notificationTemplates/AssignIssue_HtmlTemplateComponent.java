/*
 * Builds an HTML notification fragment. It writes a styled title paragraph with fixed text and an
 * escaped possessive name, then a second paragraph holding a nested Title component, a horizontal
 * rule, and reason_footer and footer child components. renderTemplate writes the markup and builds
 * each child in place. doBuildComponentTree creates or reuses the same three children, in the same
 * order and under the same names, without writing markup. Every parameter is read from the builder
 * context's current template component, so that component must carry the "from", "user", "issue"
 * and "reason" values this template expects.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class AssignIssue_HtmlTemplateComponent extends TemplateComponent {
    /**
     * A constructor that has no controller passes null for it, and one that has no parent passes
     * null for the parent; the two parentless forms also fix the template name to "AssignIssue".
     */
    public AssignIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public AssignIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public AssignIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public AssignIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public AssignIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "AssignIssue", templateParameters);
    }

    public AssignIssue_HtmlTemplateComponent() {
        super(null, null, "AssignIssue");
    }

    /**
     * Installs an InheritTransactionExecutor as this component's executor; this override does
     * nothing else.
     */
    public void createExecutor() {
        this.executor = new InheritTransactionExecutor();
    }

    /**
     * Output order matters: each child is built into the same builderContext, so its markup lands
     * exactly where the surrounding append calls place it, for example Title between the second
     * paragraph's opening and closing tags.
     */
    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append(Const.TITLE_P_STYLE);
        builderContext.append("\">");

        builderContext.append("Assign it to a user! By ");
        // Both the "from" and "user" entities go to getPossessiveName; a missing key yields a null
        // cast, not an exception here. The result is passed through HtmlStringUtil.html, so
        // characters such as "<" in a name cannot break the paragraph's markup.
        builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));


        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p style=\"");
        builderContext.append(Const.TITLE_P_STYLE);
        builderContext.append("\">");
        {
            // Only "issue" and "user" are forwarded, so Title cannot see any other parameter of
            // this component.
            Map<String, Object> subParams = new StringHashMap<Object>();
            subParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            subParams.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTC = null;
            if (parent != null) {
                String name = "Title";
                // A child left from an earlier build under the same name is reused, and its
                // parameters are replaced rather than merged. A new child is made only when none
                // exists.
                childTC = builderContext.getOldChildTemplateComponent(name);
                if (childTC == null) {
                    childTC = new Title_HtmlTemplateComponent(parent, name, subParams);

                } else {
                    childTC.setTemplateParameters(subParams);
                }
            } else {
                // Without a current component, a fresh Title is built with the no-argument
                // constructor, so its parameters must be set separately afterward.
                childTC = new Title_HtmlTemplateComponent();
                childTC.setTemplateParameters(subParams);
            }
            childTC.setRefName("Title");
            TemplateComponent parentForChildRegistration = builderContext.getCurrentTemplateComponent();
            if (parentForChildRegistration != null) {
                // The child is registered under its own template name. For a child created just
                // above with a parent, that name is "Title", so the next build can find it again.
                // A parentless child is never registered.
                parentForChildRegistration.addChildTemplateComponent(childTC.getTemplateName(), childTC);
            }
            // Building the child here emits its HTML inline; moving this call would move Title's
            // output outside its enclosing paragraph.
            TemplateComponent.buildTemplateComponent(childTC, builderContext);

        }

        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The rule's colour and height are inline styles, so the rendered HTML does not depend on
        // any external stylesheet.
        builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
        builderContext.appendNewLine();
        {
            Map<String, Object> subParams = new StringHashMap<Object>();
            // The "reason" value is cast to String, so any non-String value stored under that key
            // fails here with a ClassCastException; an absent key gives null.
            subParams.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTC = null;
            if (parent != null) {
                String name = "reason_footer";
                childTC = builderContext.getOldChildTemplateComponent(name);
                if (childTC == null) {
                    childTC = new reason_footer_HtmlTemplateComponent(parent, name, subParams);

                } else {
                    childTC.setTemplateParameters(subParams);
                }
            } else {
                childTC = new reason_footer_HtmlTemplateComponent();
                childTC.setTemplateParameters(subParams);
            }
            childTC.setRefName("reason_footer");
            TemplateComponent parentForChildRegistration = builderContext.getCurrentTemplateComponent();
            if (parentForChildRegistration != null) {
                parentForChildRegistration.addChildTemplateComponent(childTC.getTemplateName(), childTC);
            }
            TemplateComponent.buildTemplateComponent(childTC, builderContext);

        }

        {
            // footer receives an empty parameter map. Setting it on a reused child still discards
            // whatever parameters that child had before.
            Map<String, Object> subParams = new StringHashMap<Object>();
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTC = null;
            if (parent != null) {
                String name = "footer";
                childTC = builderContext.getOldChildTemplateComponent(name);
                if (childTC == null) {
                    childTC = new footer_HtmlTemplateComponent(parent, name, subParams);

                } else {
                    childTC.setTemplateParameters(subParams);
                }
            } else {
                childTC = new footer_HtmlTemplateComponent();
                childTC.setTemplateParameters(subParams);
            }
            childTC.setRefName("footer");
            TemplateComponent parentForChildRegistration = builderContext.getCurrentTemplateComponent();
            if (parentForChildRegistration != null) {
                parentForChildRegistration.addChildTemplateComponent(childTC.getTemplateName(), childTC);
            }
            TemplateComponent.buildTemplateComponent(childTC, builderContext);

        }


    }

    @SuppressWarnings("unused")
    protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {

        {
            Map<String, Object> subParams = new StringHashMap<Object>();
            subParams.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            subParams.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent tc = null;
            if (parent != null) {
                String name = "Title";
                tc = builderContext.getOldChildTemplateComponent(name);
                if (tc != null) {
                    tc.setTemplateParameters(subParams);
                } else {
                    tc = new Title_HtmlTemplateComponent(parent, name, subParams);
                }
                // Registration happens for both reused and new children, so the parent's child set
                // matches what renderTemplate will later look up by name.
                parent.addChildTemplateComponent(tc.getTemplateName(), tc);
            } else {
                tc = new Title_HtmlTemplateComponent(subParams);

            }
            // Recurses so each child builds its own subtree before the next sibling is processed.
            TemplateComponent.buildComponentTree(tc, builderContext);


        }

        {
            Map<String, Object> subParams = new StringHashMap<Object>();
            subParams.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent tc = null;
            if (parent != null) {
                String name = "reason_footer";
                tc = builderContext.getOldChildTemplateComponent(name);
                if (tc != null) {
                    tc.setTemplateParameters(subParams);
                } else {
                    tc = new reason_footer_HtmlTemplateComponent(parent, name, subParams);
                }
                parent.addChildTemplateComponent(tc.getTemplateName(), tc);
            } else {
                tc = new reason_footer_HtmlTemplateComponent(subParams);

            }
            // Same recursion for reason_footer; its subtree is built after Title's and before
            // footer's.
            TemplateComponent.buildComponentTree(tc, builderContext);


        }

        {
            Map<String, Object> subParams = new StringHashMap<Object>();
            TemplateComponent parent = builderContext.getCurrentTemplateComponent();
            TemplateComponent tc = null;
            if (parent != null) {
                String name = "footer";
                tc = builderContext.getOldChildTemplateComponent(name);
                if (tc != null) {
                    tc.setTemplateParameters(subParams);
                } else {
                    tc = new footer_HtmlTemplateComponent(parent, name, subParams);
                }
                parent.addChildTemplateComponent(tc.getTemplateName(), tc);
            } else {
                tc = new footer_HtmlTemplateComponent(subParams);

            }
            TemplateComponent.buildComponentTree(tc, builderContext);


        }

    }

    @SuppressWarnings("unused")
    @Override
    protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
    }

    /**
     * Returns a component for this template, but does not build or register it. Inside a parent,
     * an earlier child named templateName is reused. For example, a call with "AssignIssue"
     * returns that old instance if it exists. Otherwise a new child of the parent is created.
     */
    public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> parameters) {
        TemplateComponent parent = builderContext.getCurrentTemplateComponent();
        TemplateComponent tc;
        if (parent != null) {
            tc = builderContext.getOldChildTemplateComponent(templateName);
            if (tc == null) {
                tc = new AssignIssue_HtmlTemplateComponent(parent, templateName);
            }
        } else {
            tc = new AssignIssue_HtmlTemplateComponent();
        }

        // Parameters are set after both the reuse path and the creation path, because neither
        // constructor used above takes them; a reused component loses its earlier map.
        tc.setTemplateParameters(parameters);
        return tc;
    }
}
