/*
 * Renders the application-admin page for custom field configuration. The page is one titled panel
 * holding a tab strip: the first tab shows the custom fields list, each further tab hosts the
 * template of one custom field type editor, and a problems dialog and a confirm dialog follow.
 * renderTemplate writes the HTML and creates or reuses each child component, while
 * doBuildComponentTree builds the same children in the same order without writing output. The tab
 * activation handler finds editor children by the key that renderTemplate gives them. The delete
 * callback handed to the list looks up the children "pd" and "cfl" by name, so it depends on them
 * having been registered.
 */
package jetbrains.charisma.customfields.ui;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditor;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root template component named "CustomFieldsConfiguration". The no-argument and map-only
 * constructors use that name with neither an action controller nor a parent.
 */
public class CustomFieldsConfiguration_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: attached to the given parent under the given template name, with no action
   * controller.
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller and without a parent. In this form
   * initTemplateParameters starts from an empty map.
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the fixed template name and the given parameters, and no parent or
   * controller.
   */
  public CustomFieldsConfiguration_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsConfiguration", templateParameters);
  }

  public CustomFieldsConfiguration_RootHtmlTemplateComponent() {
    super(null, null, "CustomFieldsConfiguration");
  }

  @Override
  protected void initEventHandlers() {
    // Handles the tabactivate event of the customFieldsConfiguration widget, which is the tab
    // panel div that renderTemplate marks with watchState "tab".
    addEventHandler(new TemplateEventHandler(getWidget("customFieldsConfiguration").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The tabId event parameter is the tabid attribute written for the tab, which is the
        // editor name. It is turned into a child key with the same getParameterString("cfte", ...)
        // call that names each editor child, and HtmlTemplate.load of that child is queued as the
        // command response. Example: activating the tab with tabid "Build" looks up
        // getParameterString("cfte", "Build"), the key the "Build" editor child was created under.
        Widget.addCommandResponseSafe(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cfte", ControllerOperations.getEventParameter("tabId", String.class)))), HtmlTemplate.load(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cfte", ControllerOperations.getEventParameter("tabId", String.class))))));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is a localized message whose single argument is the application name,
    // HTML-escaped before it is substituted.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.Custom_Fields_Configuration_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Looks up the current resident as a persistent User and checks ADMIN_APP for that same user,
    // so any user without that permission gets false.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "id" parameter together with the full labeled input name
    // of "main"; the same value is checked again when the outer div's id attribute is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    // Set before the hidden check, so the refresh element id is recorded even when the body is not
    // rendered.
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written and no child is created,
    // reused or registered on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
      builderContext.append("\"");
    }
    // Template parameter attributes go onto the open tag between the cn and id attributes; the
    // inner tab panel div does the same.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
      builderContext.append("\"");
    }
    {
      // Outer root panel; its title and content divs follow, and every increaseIndent below is
      // matched by a decreaseIndent before the method ends.
      builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Panel title, localized as template content.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsConfiguration.Custom_fields_configuration", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Div for the customFieldsConfiguration widget, whose tabactivate event initEventHandlers
    // handles; its cn and id come from that widget name.
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsConfiguration"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsConfiguration"))));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    {
      // The watchState value is left unquoted at its end here; the next append closes both the
      // quote and the tag.
      builderContext.append(" watchState=\"");
      builderContext.append(HtmlStringUtil.html("tab"));
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Every tab is a td in this single row: the fixed Custom Fields tab first, then one per
    // editor, each followed by a separator cell.
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The tabid "Custom Fields" is fixed and not localized; only the title attribute and the
    // visible label are localized.
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    {
      builderContext.append(HtmlStringUtil.html("Custom Fields"));
      builderContext.append("\"");
    }
    {
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.Custom_Fields2", builderContext))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsConfiguration.Custom_Fields", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output from here to endContentBlock goes into the named content block instead of the tab
    // row. Every tab uses the same block name, so the bodies collect in tab order and appear where
    // addContentPlaceholder is called inside the jt-tabpanel-content div.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    // The list gets the callback from getOnDelete as "onDeleteDlg". The current template component
    // is cast to this class to obtain it, so deletion problems come back to this component's
    // dialogs.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("onDeleteDlg", ((CustomFieldsConfiguration_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDelete());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cfl";
      // A child left from the previous build under "cfl" is reused with only its parameters
      // replaced, so the same component object survives a re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the list is created without a parent or name and is not added
      // as a child.
      childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("cfl");
    // Registering the list under its template name ("cfl" when it is created here) lets the delete
    // callback find it through getChildrenTemplateComponents(...).get("cfl").
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The list renders inside the inactive body div, which is still inside the content block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Separator cell after the tab, written back in the tab row once the content block is closed.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    // Editors come from the customFieldTypesEditor bean and are sorted by getName.
    // doBuildComponentTree sorts the same way, so tabs and editor children are built in the same
    // order.
    for (CustomFieldTypeEditor editor : ListSequence.fromList(((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()).sort(new ISelector<CustomFieldTypeEditor, Comparable<?>>() {
      public Comparable<?> select(CustomFieldTypeEditor it) {
        return it.getName();
      }
    }, true)) {
      builderContext.appendIndent();
      // The editor name, unlocalized and HTML-escaped, serves as tabid, title and label; the
      // tabactivate handler receives the tabid back as tabId.
      builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      {
        builderContext.append(HtmlStringUtil.html(editor.getName()));
        builderContext.append("\"");
      }
      {
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(editor.getName()));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.append(HtmlStringUtil.html(editor.getName()));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      // Each editor body joins the same content block as the Custom Fields body.
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-inactive\">");
      // Editor templates receive an empty parameter map.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      {
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        // The template name comes from the editor at run time, so TemplateComponent.create builds
        // whatever component that name maps to.
        String childTemplateName = editor.getTemplate();
        if (currentTemplateComponent2 != null) {
          // Child key for this editor, formed from "cfte" and the editor name. It is reused on the
          // next render and looked up by the tabactivate handler.
          String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          // With no current component, the child is created by template name alone and then given
          // the empty parameters.
          childTemplateComponent1 = TemplateComponent.create(childTemplateName);
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        // Adds script dependencies for the template named by the editor; doBuildComponentTree has
        // no such step.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        // Every editor child has ref name "cfte" and carries its editor name as call parameter.
        childTemplateComponent1.setRefName("cfte");
        childTemplateComponent1.setCallParam(editor.getName());
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        // A wrapper is built around the child before it renders; its override returns false from
        // shouldRenderUnWrapped.
        new AbstractWrapper(childTemplateComponent1) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();
    }
    // Closes the tab row and both nested tables, then the navigation div, undoing the indents
    // opened for them.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The collected tab bodies from the named content block are placed here, one indent level
    // inside jt-tabpanel-content.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_customFieldsConfiguration");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the tabpanel body and the customFieldsConfiguration div; the dialogs below stay
    // inside the root panel's content div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Problems dialog "pd" with no parameters. getOnDelete finds it by that name and calls show on
    // it.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    {
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "pd";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new ProblemsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      // Like the list, the dialog is reused if it existed before and is registered under its
      // template name.
      childTemplateComponent1.setRefName("pd");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      new AbstractWrapper(childTemplateComponent1) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    {
      // The confirm dialog "cd" gets localized Yes and No labels for its two buttons.
      childTemplateParameters2.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.Yes", builderContext));
      childTemplateParameters2.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.No", builderContext));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "cd";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new ConfirmDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("cd");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      new AbstractWrapper(childTemplateComponent2) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    // Closes the jt-panel-content div and the root div, bringing the indent back to where the
    // method began.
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
   * Builds the child tree without writing HTML, in the same order as renderTemplate: list,
   * editors, problems dialog, confirm dialog. The parameters set here mirror those renderTemplate
   * sets, so a later render that reuses these children starts from the same values.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      // Same onDeleteDlg callback as in renderTemplate, taken from the current component cast to
      // this class.
      childTemplateParameters.put("onDeleteDlg", ((CustomFieldsConfiguration_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDelete());
    }
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cfl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // A child from the previous tree under "cfl" is reused with new parameters, and otherwise a
      // new list is created under this parent.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The list and the two dialogs are added to the parent's children here, each editor child
      // in the loop below, as renderTemplate does.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the list uses the parameter-only constructor and is left
      // unregistered.
      childTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the list so its own children are built before the editors.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same source and sort as renderTemplate, so each editor child lines up with its tab.
    for (CustomFieldTypeEditor editor : ListSequence.fromList(((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getEditors()).sort(new ISelector<CustomFieldTypeEditor, Comparable<?>>() {
      public Comparable<?> select(CustomFieldTypeEditor it) {
        return it.getName();
      }
    }, true)) {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      // The editor decides the template name, as in renderTemplate.
      String childTemplateName_1 = editor.getTemplate();
      if (currentTemplateComponent_1 != null) {
        // Same "cfte" plus editor-name key as renderTemplate uses, so either pass can reuse the
        // child the other one created.
        String childTemplateRefName = ParameterUtil.getParameterString("cfte", editor.getName());
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = TemplateComponent.create(childTemplateName_1, currentTemplateComponent_1, childTemplateRefName, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = TemplateComponent.create(childTemplateName_1);
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      }
      // Ref name and call parameter match renderTemplate, which keeps a reused editor child
      // identical whichever pass created it.
      childTemplateComponent_1.setRefName("cfte");
      childTemplateComponent_1.setCallParam(editor.getName());
      if (currentTemplateComponent_1 != null) {
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      // Each editor child's subtree is built before the next editor's.
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
    // Problems dialog "pd" with empty parameters, reused when present and registered so the delete
    // callback can reach it.
    Map<String, Object> childTemplateParameters_2 = new StringHashMap();
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_2;
    if (currentTemplateComponent_2 != null) {
      String childTemplateName_2 = "pd";
      childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
      if (childTemplateComponent_2 != null) {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
      } else {
        childTemplateComponent_2 = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
      }
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    } else {
      // Without a current component the dialog is built from its parameters alone and is not
      // registered.
      childTemplateComponent_2 = new ProblemsDialog_HtmlTemplateComponent(childTemplateParameters_2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);
    // Confirm dialog "cd" with the same localized Yes and No labels as in renderTemplate.
    Map<String, Object> childTemplateParameters_3 = new StringHashMap();
    {
      childTemplateParameters_3.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.Yes", builderContext));
      childTemplateParameters_3.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsConfiguration.No", builderContext));
    }
    TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_3;
    if (currentTemplateComponent_3 != null) {
      String childTemplateName_3 = "cd";
      childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName_3);
      if (childTemplateComponent_3 != null) {
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
      } else {
        childTemplateComponent_3 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
      }
      currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
    } else {
      childTemplateComponent_3 = new ConfirmDialog_HtmlTemplateComponent(childTemplateParameters_3);
    }
    // Builds the confirm dialog's subtree last, matching its position in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext);
  }

  /**
   * Returns the callback the list invokes with a prototype entity and the problems that block its
   * deletion. It resolves "pd" and "cfl" by name when it runs, not when it is created, so it uses
   * whichever children are registered at that moment.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Iterable<DeletePrototypeProblem>> getOnDelete() {
    return new _FunctionTypes._void_P2_E0<Entity, Iterable<DeletePrototypeProblem>>() {
      // The problems are copied into a list for the dialog. The inner callback receives the list
      // of ProblemSolution values that the dialog passes back.
      public void invoke(final Entity prototype, Iterable<DeletePrototypeProblem> problems) {
        ((ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get("pd")).show(Sequence.fromIterable(problems).toListSequence(), new _FunctionTypes._void_P1_E0<List<ProblemSolution>>() {
          public void invoke(List<ProblemSolution> solutions) {
            // forceDelete is given the prototype, the solutions, an action that refreshes the
            // list, the label "Remove prototype" and an action that removes an entity.
            JobUtil.forceDelete(prototype, solutions, new _FunctionTypes._void_P0_E0() {
              public void invoke() {
                // Queues a refresh of the registered "cfl" list as a command response, so the list
                // is redrawn after the deletion job.
                Widget.addCommandResponseSafe(((CustomFieldsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get("cfl")), HtmlTemplate.refresh(((CustomFieldsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldsConfiguration_RootHtmlTemplateComponent.this).get("cfl"))));
              }
            }, "Remove prototype", new _FunctionTypes._void_P1_E0<Entity>() {
              public void invoke(Entity it) {
                // Removes the entity passed in through CustomFieldPrototypeImpl.remove.
                CustomFieldPrototypeImpl.remove(it);
              }
            });
          }
        });
      }
    };
  }

  /**
   * With an action controller, parameters start from a new empty map instead of the inherited
   * defaults; without one, the superclass supplies them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = (templateActionController);
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
