/*
 * Renders the custom fields configuration screen as HTML: an outer panel with an id and a title,
 * holding a tab panel. The first tab hosts a CustomFieldsList child. Each later tab hosts a
 * template named by one editor from the "customFieldTypesEditor" bean. Tab headers go straight
 * into a navigation table. Each tab body is diverted into the shared content block
 * "__TAB_PANEL_ITEM_BODY_customFieldsConfiguration", which is emitted at its placeholder inside
 * the tabpanel-content div. doBuildComponentTree builds the same children under the same lookup
 * keys as renderTemplate, so both reuse the old children the builder context still holds. The
 * static getTemplateComponent either reuses or creates this component under the current parent.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditor;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the template "CustomFieldsConfiguration". It renders the configuration
 * panel and builds its child components: the field list and one child per custom field type
 * editor.
 */
public class CustomFieldsConfiguration_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass on; any one not given is passed to the superclass as null.
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms with no controller and no parent use the fixed template name
   * "CustomFieldsConfiguration". Both getTemplateComponent and the child-creation code fall back
   * to them when no component is current.
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsConfiguration", templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent() {
    super(null, null, "CustomFieldsConfiguration");
  }

  /**
   * Registers a callback for the "tabactivate" event of the customFieldsConfiguration widget, so
   * that event has a handler on this component; the callback itself does nothing.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("customFieldsConfiguration").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

      }
    }));
  }

  /**
   * Each request for this component runs in its own transaction through
   * PerRequestTransactionExecutor.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and defaults to the full labeled input name of
    // "main". It also becomes the refresh target, so a partial refresh replaces this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    setRefreshElementId(id);

    // When tryRenderHidden reports that it handled the output, nothing else is written and no
    // children are created on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // The outer div carries a "cn" ref path for "main" plus the template parameter attributes. Its
    // id is checked through checkId and HTML-escaped before it is written.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent below is matched by a decreaseIndent before its closing tag, so the
    // output indentation returns to its starting level when rendering ends.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"jt-panel-title\">Custom fields configuration</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The inner div is the widget named "customFieldsConfiguration", the same widget whose
      // tabactivate event initEventHandlers handles.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsConfiguration"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsConfiguration"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
      // activeTab="0" selects the first tab, the Custom fields list. watchState receives the
      // escaped literal "tab".
      builderContext.append(" activeTab=\"0\" watchState=\"");
      builderContext.append(HtmlStringUtil.html("tab"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        // Layout of the tab panel: a navigation table with one cell per tab and separator cells
        // between them, followed by a content div where the collected tab bodies are placed.
        builderContext.append("<div class=\"jt-tabpanel-body\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        {
          builderContext.append("<div class=\"jt-tabpanel-navigation\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          {
            builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("<tbody>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              {
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                {
                  builderContext.append("<td align=\"left\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  {
                    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    {
                      builderContext.append("<tbody>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      builderContext.appendIndent();
                      {
                        builderContext.append("<tr>");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        builderContext.appendIndent();
                        {
                          // The header cell for the fixed first tab, which hosts the field list.
                          builderContext.append("<td class=\"jt-tabpanel-item\" title=\"");
                          builderContext.append(HtmlStringUtil.html("Custom fields"));
                          builderContext.append("\">");
                          builderContext.appendNewLine();
                          builderContext.increaseIndent();
                          builderContext.appendIndent();
                          {
                            builderContext.append("<div class=\"jt-panel-title\">Custom fields</div>");
                            builderContext.appendNewLine();
                          }
                          builderContext.decreaseIndent();
                          builderContext.appendIndent();
                          builderContext.append("</td>");
                          builderContext.appendNewLine();
                          // Output from here to endContentBlock goes into the named block instead
                          // of the current position. Every tab uses the same key, so the bodies
                          // pile up in tab order and appear later at addContentPlaceholder inside
                          // tabpanel-content.
                          builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
                          builderContext.appendIndent();
                          // Each body starts wrapped in the inactive-panel class; only the header
                          // cells stay in the navigation row.
                          builderContext.append("<div class=\"jt-panel-inactive\">");
                          {
                            TemplateComponent childTemplateComponent;
                            // The child always gets a new empty parameter map, so a reused child
                            // loses any parameters it held from an earlier build.
                            Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
                            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                            if (currentTemplateComponent != null) {
                              String childTemplateName = "cfl";
                              // An old child found under the name "cfl" is reused, keeping its
                              // state across renders; only when none is found is a new
                              // CustomFieldsList component created under the current component.
                              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                              if (childTemplateComponent == null) {
                                childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                              } else {
                                childTemplateComponent.setTemplateParameters(childTemplateParameters);
                              }
                            } else {
                              // With no current component, the list component is created
                              // standalone and receives the empty parameters directly.
                              childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent();
                              childTemplateComponent.setTemplateParameters(childTemplateParameters);
                            }
                            childTemplateComponent.setRefName("cfl");
                            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                            if (parentTemplateComponent != null) {
                              // The child is registered with the parent under its template name,
                              // so the next build can find it through
                              // getOldChildTemplateComponent.
                              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                            }
                            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                          }
                          builderContext.append("</div>");
                          builderContext.appendNewLine();
                          builderContext.endContentBlock();
                          builderContext.appendIndent();
                          builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
                          builderContext.appendNewLine();
                          // One header cell, one separator and one body block are written per
                          // editor, in the order getEditors returns them. With no editors, only
                          // the Custom fields tab appears. Example: two editors give five cells in
                          // the row: list, separator, editor 1, separator, editor 2, then one more
                          // separator.
                          for (CustomFieldTypeEditor editor : ((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()) {
                            builderContext.appendIndent();
                            builderContext.append("<td class=\"jt-tabpanel-item\" title=\"");
                            // Editor names are HTML-escaped both in the title attribute and in the
                            // visible title.
                            builderContext.append(HtmlStringUtil.html(editor.getName()));
                            builderContext.append("\">");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            builderContext.appendIndent();
                            {
                              builderContext.append("<div class=\"jt-panel-title\">");
                              builderContext.append(HtmlStringUtil.html(editor.getName()));
                              builderContext.append("</div>");
                              builderContext.appendNewLine();
                            }
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</td>");
                            builderContext.appendNewLine();
                            builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
                            builderContext.appendIndent();
                            builderContext.append("<div class=\"jt-panel-inactive\">");
                            {
                              TemplateComponent childTemplateComponent;
                              Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
                              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                              // The template is chosen at run time from the editor, so
                              // TemplateComponent.create builds it by name rather than by
                              // constructor.
                              String childTemplateName = editor.getTemplate();
                              if (currentTemplateComponent != null) {
                                // The lookup key is built by ParameterUtil from "cfte" and the
                                // editor name. Each editor's old child is therefore found
                                // separately even though every one of them has the ref name
                                // "cfte".
                                String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
                                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
                                if (childTemplateComponent == null) {
                                  childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
                                } else {
                                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                                }
                              } else {
                                childTemplateComponent = TemplateComponent.create(childTemplateName);
                                childTemplateComponent.setTemplateParameters(childTemplateParameters);
                              }
                              // The dynamic template's script dependencies are added by name,
                              // because they cannot be known until the editor supplies the
                              // template name.
                              LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
                              childTemplateComponent.setRefName("cfte");
                              // The editor name is the call parameter, which tells apart the
                              // several children that all carry the ref name "cfte".
                              childTemplateComponent.setCallParam(editor.getName());
                              TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                              if (parentTemplateComponent != null) {
                                parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                              }
                              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                            }
                            builderContext.append("</div>");
                            builderContext.appendNewLine();
                            builderContext.endContentBlock();
                            builderContext.appendIndent();
                            builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</tr>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tbody>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</table>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tbody>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-tabpanel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // All the tab bodies collected by the content blocks above are emitted here, inside the
          // tabpanel-content div.
          builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
        }
        // The five closing div tags close, in order: tabpanel-content, tabpanel-body, the
        // customFieldsConfiguration widget, jt-panel-content and the outer "main" div.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing markup. It creates the same children as
   * renderTemplate under the same keys: "cfl" for the list, and a key from "cfte" plus the editor
   * name for each editor. Renaming a key in only one of the two methods breaks reuse of the old
   * children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Unlike renderTemplate, this path adds the child to the current component directly and does
    // not set a ref name on the list.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cfl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The standalone list component receives the empty parameter map through its constructor.
      childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // The same bean supplies the editors here as in renderTemplate, so both walks visit the
    // editors in the same order.
    for (CustomFieldTypeEditor editor : ((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      String childTemplateName = editor.getTemplate();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent1, childTemplateRefName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = TemplateComponent.create(childTemplateName);
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      // Each editor child gets the ref name "cfte" and its editor name as the call parameter,
      // matching what renderTemplate sets.
      childTemplateComponent1.setRefName("cfte");
      childTemplateComponent1.setCallParam(editor.getName());
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * No bindings are filled from the populate parameters; the screen's data lives in its child
   * components.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When an action controller drives this component, it starts from a new empty parameter map.
   * Otherwise the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (this.templateActionController != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Reuses an old child registered under templateName when one exists, or creates a new component.
   * The given parameters are set in every case, so a reused component has its earlier parameters
   * replaced.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CustomFieldsConfiguration_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CustomFieldsConfiguration_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
