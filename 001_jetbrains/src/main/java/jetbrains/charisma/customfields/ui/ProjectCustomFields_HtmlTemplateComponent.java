/*
 * Renders the project custom-field panel: a container div holding a deferred client script and
 * five child components (field list, field settings, bundle content, replace dialog and confirm
 * dialog). The script reads the "bundle" and "field" page-state keys on load and on history
 * changes, then calls one of three server event handlers. Those handlers unload the views that
 * should disappear and load or refresh the one that should appear, all through queued command
 * responses. Children are created or reused by fixed names in both renderTemplate and
 * doBuildComponentTree. The handlers and callbacks later look them up under those same names. The
 * callbacks handed to the children (save, detach confirmation, replace) route back into this
 * component, so a child can switch views or open a dialog that belongs to its sibling.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component that owns the custom-field views and switches among them in response to
 * client events. It holds no fields of its own; all per-view state lives in the registered
 * children.
 */
public class ProjectCustomFields_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: the parent component and template name come from the caller, and no action
   * controller is attached.
   */
  public ProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller with no parent component. The template name is still
   * supplied by the caller.
   */
  public ProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the template name fixed to "ProjectCustomFields"; used when there is
   * neither parent nor controller.
   */
  public ProjectCustomFields_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFields", templateParameters);
  }

  public ProjectCustomFields_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFields");
  }

  /**
   * Registers the three server entry points. Each event path name must match the string the client
   * script builds with getEventPath in renderTemplate; if one side is renamed alone, the script's
   * call no longer reaches a handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showFieldList")) {
      public void handle() {
        showFieldList();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showBundleContent")) {
      public void handle() {
        // The "__param__bundle" key is the property name the script puts in its argument object,
        // and the value is resolved to an Entity before the view switch.
        showBundleContent(((Entity)ControllerOperations.getEventParameter("__param__bundle", Entity.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showFieldSettings")) {
      public void handle() {
        // As with bundles, "__param__field" must match the key the script sends when only a field
        // is present in page state.
        showFieldSettings(((Entity)ControllerOperations.getEventParameter("__param__field", Entity.class)));
      }
    });
  }

  /**
   * Writes the whole panel in one pass: the opening div, the client script, then each child in a
   * fixed order, then the closing div. Every child gets the same treatment: build its parameter
   * map, reuse the previous instance of that name or create one, name it, register it, and render
   * it inline.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is read from the "id" template parameter; the labeled input name for
    // "customFields" is passed as the fallback argument. The same id is later reused for
    // refreshes.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFields"));
    // The refresh id must be set before the hidden check, because an early return skips everything
    // else, including the children.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, this render writes nothing more and builds no child
    // components.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries this component's ref path for "customFields", tying the DOM
    // element back to the server-side component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped, so a caller-supplied id cannot break out of
    // the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFields"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // client-side script: picks the view from page state and follows history changes
    builderContext.appendIndent();
    // The script tag gets the framework's defer marker, so the view selection runs after the page
    // has been parsed.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();

    // Everything is wrapped in one function that is invoked right away, which keeps updateView and
    // the listeners out of global scope.
    builderContext.append("var buildsView = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The generated updateView gives bundle priority over field. For example, if page state holds
    // both bundle "b1" and field "f1", only showBundleContent is called with "b1". With neither
    // set, the field list is shown.
    builderContext.append("var updateView = function (bundle, field) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("if (bundle) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The event path is passed through JsStringUtil.stringLiteral so it is escaped for embedding
    // inside the generated JavaScript string.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showBundleContent")));
    // Only the bundle call sets preventDoubleSubmit; the field and list calls are sent without
    // that option.
    builderContext.append("\", {__param__bundle: bundle}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("} else if (field) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showFieldSettings")));
    builderContext.append("\", {__param__field: field});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showFieldList")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("//on load update");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // On page load, both keys are read from the page-state store, so a reloaded page reopens the
    // view that was last recorded there.
    builderContext.append("updateView(Webr.util.PageStateStore.getInstance().get(\"bundle\"), Webr.util.PageStateStore.getInstance().get(\"field\"));");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // A change to the "bundle" history key passes null for field. If the new token is empty, both
    // branches fail and the field list is shown.
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"bundle\", historyChanged: function (token) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("//on history change update");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("updateView(token.current, null);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The mirror listener for "field" passes null for bundle, so a field change always goes to
    // settings, or to the list when the token is empty.
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"field\", historyChanged: function (token) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("//on history change update");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("updateView(null, token.current);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");

    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Calls the wrapper at once, which runs the initial update and attaches both history
    // listeners.
    builderContext.append("buildsView();");
    builderContext.appendNewLine();

    builderContext.appendNewLine();

    builderContext.append("</script>");
    builderContext.appendNewLine();

    // The field list receives the project taken from this component's "p" parameter, plus the
    // detach and replace callbacks. The casts require the current template component to be an
    // instance of this class.
    Map<String, Object> fieldListParameters = new StringHashMap<Object>();
    fieldListParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    fieldListParameters.put("onDetachDlg", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnDetach()));
    fieldListParameters.put("onReplaceDlg", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnReplace()));

    TemplateComponent parentForFieldList = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldListComponent;
    if (parentForFieldList != null) {
      String childTemplateName = "fieldList";
      // A child of the same name from the previous render is reused and only given new parameters,
      // so its state survives a re-render; a new instance is created only when none exists.
      fieldListComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldListComponent == null) {
        fieldListComponent = new ProjectCustomFieldList_HtmlTemplateComponent(parentForFieldList, childTemplateName, fieldListParameters);
      } else {
        fieldListComponent.setTemplateParameters(fieldListParameters);
      }
    } else {
      // Without a current template component, a detached instance is made with no controller,
      // parent or name.
      fieldListComponent = new ProjectCustomFieldList_HtmlTemplateComponent(null, null, null, fieldListParameters);
    }
    fieldListComponent.setRefName("fieldList");
    TemplateComponent parentForFieldListAdd = builderContext.getCurrentTemplateComponent();
    if (parentForFieldListAdd != null) {
      // Registration under the child's template name is what lets the event handlers find it later
      // via getChildrenTemplateComponents(this).
      parentForFieldListAdd.addChildTemplateComponent(fieldListComponent.getTemplateName(), fieldListComponent);
    }
    AbstractWrapper fieldListWrapper = new AbstractWrapper(fieldListComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    // Renders the child inline inside the div, so the children appear in output order: list,
    // settings, bundle content, replace dialog, confirm dialog.
    TemplateComponent.buildTemplateComponent(fieldListComponent, builderContext);

    Map<String, Object> fieldSettingsParameters = new StringHashMap<Object>();
    fieldSettingsParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    // The settings view gets only the project and the onSave callback; the field to edit is
    // supplied later through update in showFieldSettings.
    fieldSettingsParameters.put("onSave", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnSave()));

    TemplateComponent parentForFieldSettings = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldSettingsComponent;
    if (parentForFieldSettings != null) {
      String childTemplateName = "fieldSettings";
      fieldSettingsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldSettingsComponent == null) {
        fieldSettingsComponent = new ProjectCustomFieldSettings_HtmlTemplateComponent(parentForFieldSettings, childTemplateName, fieldSettingsParameters);
      } else {
        fieldSettingsComponent.setTemplateParameters(fieldSettingsParameters);
      }
    } else {
      fieldSettingsComponent = new ProjectCustomFieldSettings_HtmlTemplateComponent(null, null, null, fieldSettingsParameters);
    }
    fieldSettingsComponent.setRefName("fieldSettings");
    TemplateComponent parentForFieldSettingsAdd = builderContext.getCurrentTemplateComponent();
    if (parentForFieldSettingsAdd != null) {
      parentForFieldSettingsAdd.addChildTemplateComponent(fieldSettingsComponent.getTemplateName(), fieldSettingsComponent);
    }
    AbstractWrapper fieldSettingsWrapper = new AbstractWrapper(fieldSettingsComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    TemplateComponent.buildTemplateComponent(fieldSettingsComponent, builderContext);

    Map<String, Object> bundleContentParameters = new StringHashMap<Object>();
    // Bundle content receives only the project here. The bundle itself is set per event by
    // showBundleContent before that view is loaded or refreshed.
    bundleContentParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));

    TemplateComponent parentForBundleContent = builderContext.getCurrentTemplateComponent();
    TemplateComponent bundleContentComponent;
    if (parentForBundleContent != null) {
      String childTemplateName = "bundleContent";
      bundleContentComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (bundleContentComponent == null) {
        bundleContentComponent = new ProjectBundleContent_HtmlTemplateComponent(parentForBundleContent, childTemplateName, bundleContentParameters);
      } else {
        bundleContentComponent.setTemplateParameters(bundleContentParameters);
      }
    } else {
      bundleContentComponent = new ProjectBundleContent_HtmlTemplateComponent(null, null, null, bundleContentParameters);
    }
    bundleContentComponent.setRefName("bundleContent");
    TemplateComponent parentForBundleContentAdd = builderContext.getCurrentTemplateComponent();
    if (parentForBundleContentAdd != null) {
      parentForBundleContentAdd.addChildTemplateComponent(bundleContentComponent.getTemplateName(), bundleContentComponent);
    }
    AbstractWrapper bundleContentWrapper = new AbstractWrapper(bundleContentComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    TemplateComponent.buildTemplateComponent(bundleContentComponent, builderContext);

    // The replace dialog gets an empty parameter map; everything it shows is passed at call time
    // through showDlg from the onReplace callback.
    Map<String, Object> rpfdParameters = new StringHashMap<Object>();

    TemplateComponent parentForRpfd = builderContext.getCurrentTemplateComponent();
    TemplateComponent rpfdComponent;
    if (parentForRpfd != null) {
      String childTemplateName = "rpfd";
      rpfdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (rpfdComponent == null) {
        rpfdComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(parentForRpfd, childTemplateName, rpfdParameters);
      } else {
        rpfdComponent.setTemplateParameters(rpfdParameters);
      }
    } else {
      rpfdComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(null, null, null, rpfdParameters);
    }
    rpfdComponent.setRefName("rpfd");
    TemplateComponent parentForRpfdAdd = builderContext.getCurrentTemplateComponent();
    if (parentForRpfdAdd != null) {
      parentForRpfdAdd.addChildTemplateComponent(rpfdComponent.getTemplateName(), rpfdComponent);
    }
    AbstractWrapper rpfdWrapper = new AbstractWrapper(rpfdComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    TemplateComponent.buildTemplateComponent(rpfdComponent, builderContext);

    Map<String, Object> confirmDialogParameters = new StringHashMap<Object>();
    // The confirm and dismiss labels are localized on every render by looking up the "localizer"
    // bean, so they follow the current request's locale.
    confirmDialogParameters.put("confirmLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFields.Yes", builderContext));
    confirmDialogParameters.put("dismissLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFields.No", builderContext));

    TemplateComponent parentForConfirmDialog = builderContext.getCurrentTemplateComponent();
    TemplateComponent confirmDialogComponent;
    if (parentForConfirmDialog != null) {
      String childTemplateName = "cd";
      confirmDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (confirmDialogComponent == null) {
        confirmDialogComponent = new ConfirmDialog_HtmlTemplateComponent(parentForConfirmDialog, childTemplateName, confirmDialogParameters);
      } else {
        confirmDialogComponent.setTemplateParameters(confirmDialogParameters);
      }
    } else {
      confirmDialogComponent = new ConfirmDialog_HtmlTemplateComponent(null, null, null, confirmDialogParameters);
    }
    confirmDialogComponent.setRefName("cd");
    TemplateComponent parentForConfirmDialogAdd = builderContext.getCurrentTemplateComponent();
    if (parentForConfirmDialogAdd != null) {
      parentForConfirmDialogAdd.addChildTemplateComponent(confirmDialogComponent.getTemplateName(), confirmDialogComponent);
    }
    AbstractWrapper confirmDialogWrapper = new AbstractWrapper(confirmDialogComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };

    TemplateComponent.buildTemplateComponent(confirmDialogComponent, builderContext);

    // Closing indent and tag balance the increaseIndent and opening div written at the start of
    // the method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same five children without writing output, using the same names and parameters as
   * renderTemplate. The two methods must stay in step, or the handlers would find a different
   * child tree depending on which path created it.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> fieldListParameters = new StringHashMap<Object>();
    fieldListParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    fieldListParameters.put("onDetachDlg", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnDetach()));
    fieldListParameters.put("onReplaceDlg", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnReplace()));
    TemplateComponent parentForFieldList = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldListComponent;
    if (parentForFieldList != null) {
      String childTemplateName = "fieldList";
      fieldListComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldListComponent != null) {
        fieldListComponent.setTemplateParameters(fieldListParameters);
      } else {
        fieldListComponent = new ProjectCustomFieldList_HtmlTemplateComponent(parentForFieldList, childTemplateName, fieldListParameters);
      }
      // Unlike renderTemplate, registration here happens inside the parent branch, right after
      // reuse or creation.
      parentForFieldList.addChildTemplateComponent(fieldListComponent.getTemplateName(), fieldListComponent);
    } else {
      // Without a parent, the single-argument constructor is used, which takes only the parameter
      // map.
      fieldListComponent = new ProjectCustomFieldList_HtmlTemplateComponent(fieldListParameters);
    }
    // Recurses into the child so its own children are built too before the next sibling is
    // handled.
    TemplateComponent.buildComponentTree(fieldListComponent, builderContext);

    Map<String, Object> fieldSettingsParameters = new StringHashMap<Object>();
    fieldSettingsParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    // The onSave callback here is a fresh instance each time, just as in renderTemplate, so it is
    // rebuilt with the tree rather than cached.
    fieldSettingsParameters.put("onSave", (((ProjectCustomFields_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnSave()));
    TemplateComponent parentForFieldSettings = builderContext.getCurrentTemplateComponent();
    TemplateComponent fieldSettingsComponent;
    if (parentForFieldSettings != null) {
      String childTemplateName = "fieldSettings";
      fieldSettingsComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (fieldSettingsComponent != null) {
        fieldSettingsComponent.setTemplateParameters(fieldSettingsParameters);
      } else {
        fieldSettingsComponent = new ProjectCustomFieldSettings_HtmlTemplateComponent(parentForFieldSettings, childTemplateName, fieldSettingsParameters);
      }
      parentForFieldSettings.addChildTemplateComponent(fieldSettingsComponent.getTemplateName(), fieldSettingsComponent);
    } else {
      fieldSettingsComponent = new ProjectCustomFieldSettings_HtmlTemplateComponent(fieldSettingsParameters);
    }
    TemplateComponent.buildComponentTree(fieldSettingsComponent, builderContext);

    Map<String, Object> bundleContentParameters = new StringHashMap<Object>();
    bundleContentParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    TemplateComponent parentForBundleContent = builderContext.getCurrentTemplateComponent();
    TemplateComponent bundleContentComponent;
    if (parentForBundleContent != null) {
      String childTemplateName = "bundleContent";
      bundleContentComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (bundleContentComponent != null) {
        bundleContentComponent.setTemplateParameters(bundleContentParameters);
      } else {
        bundleContentComponent = new ProjectBundleContent_HtmlTemplateComponent(parentForBundleContent, childTemplateName, bundleContentParameters);
      }
      parentForBundleContent.addChildTemplateComponent(bundleContentComponent.getTemplateName(), bundleContentComponent);
    } else {
      bundleContentComponent = new ProjectBundleContent_HtmlTemplateComponent(bundleContentParameters);
    }
    // Bundle content is built with only the project parameter, same as when rendering.
    TemplateComponent.buildComponentTree(bundleContentComponent, builderContext);

    Map<String, Object> rpfdParameters = new StringHashMap<Object>();
    TemplateComponent parentForRpfd = builderContext.getCurrentTemplateComponent();
    TemplateComponent rpfdComponent;
    if (parentForRpfd != null) {
      String childTemplateName = "rpfd";
      rpfdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (rpfdComponent != null) {
        rpfdComponent.setTemplateParameters(rpfdParameters);
      } else {
        rpfdComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(parentForRpfd, childTemplateName, rpfdParameters);
      }
      parentForRpfd.addChildTemplateComponent(rpfdComponent.getTemplateName(), rpfdComponent);
    } else {
      rpfdComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(rpfdParameters);
    }
    // The replace dialog subtree is built with its empty parameter map.
    TemplateComponent.buildComponentTree(rpfdComponent, builderContext);

    Map<String, Object> confirmDialogParameters = new StringHashMap<Object>();
    confirmDialogParameters.put("confirmLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFields.Yes", builderContext));
    confirmDialogParameters.put("dismissLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFields.No", builderContext));
    TemplateComponent parentForConfirmDialog = builderContext.getCurrentTemplateComponent();
    TemplateComponent confirmDialogComponent;
    if (parentForConfirmDialog != null) {
      String childTemplateName = "cd";
      confirmDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (confirmDialogComponent != null) {
        confirmDialogComponent.setTemplateParameters(confirmDialogParameters);
      } else {
        confirmDialogComponent = new ConfirmDialog_HtmlTemplateComponent(parentForConfirmDialog, childTemplateName, confirmDialogParameters);
      }
      parentForConfirmDialog.addChildTemplateComponent(confirmDialogComponent.getTemplateName(), confirmDialogComponent);
    } else {
      confirmDialogComponent = new ConfirmDialog_HtmlTemplateComponent(confirmDialogParameters);
    }
    // The confirm dialog is built last, matching its position in renderTemplate.
    TemplateComponent.buildComponentTree(confirmDialogComponent, builderContext);

  }

  /**
   * Returns to the list view. It queues unload responses for bundle content and settings and a
   * load response for the list, in that order. Each child is fetched by name from the registered
   * children, so it relies on a prior render or tree build.
   */
  public void showFieldList() {
    Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.unload(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    Widget.addCommandResponseSafe(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings")), HtmlTemplate.unload(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings"))));
    Widget.addCommandResponseSafe(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList")), HtmlTemplate.load(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList"))));
  }

  /**
   * Hides the list and shows one bundle. The bundle must be stored on the child before the load or
   * refresh response is built, so the rendered content reflects the new bundle.
   */
  public void showBundleContent(Entity bundle) {
    Widget.addCommandResponseSafe(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList")), HtmlTemplate.unload(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList"))));
    ProjectBundleContent_HtmlTemplateComponent.set$Bundle(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), bundle);
    // load on first show, refresh afterwards
    if (((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")).isTemplateNotLoaded()) {
      Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.load(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    } else {
      Widget.addCommandResponseSafe(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent")), HtmlTemplate.refresh(((ProjectBundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    }
  }

  /**
   * Hides the list and shows settings for one field. update(field) runs before the load or
   * refresh, so the settings render for that field.
   */
  public void showFieldSettings(Entity field) {
    Widget.addCommandResponseSafe(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList")), HtmlTemplate.unload(((ProjectCustomFieldList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldList"))));
    ((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings")).update(field);
    // load on first show, refresh afterwards
    if (((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings")).isTemplateNotLoaded()) {
      Widget.addCommandResponseSafe(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings")), HtmlTemplate.load(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings"))));
    } else {
      Widget.addCommandResponseSafe(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings")), HtmlTemplate.refresh(((ProjectCustomFieldSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fieldSettings"))));
    }
  }

  /**
   * Callback handed to the settings view as "onSave". When invoked, it first queues a script that
   * removes the "field" page-state key, then switches back to the list. Without the removal, a
   * page reload would read the old field at startup and reopen its settings.
   */
  private _FunctionTypes._void_P0_E0 getOnSave() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // drop the "field" page state key on the client, then go back to the field list
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().removeKey(\"field\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFields_HtmlTemplateComponent.this)));
        // showFieldList runs after the eval response is queued, so the client drops the key before
        // the view swap responses are processed.
        showFieldList();
      }
    };
  }

  /**
   * Callback given to the field list as "onDetachDlg". It takes a question, a message and a submit
   * action, and forwards them to the confirm dialog registered as "cd". The dialog is looked up
   * when the callback runs, not when it is created.
   */
  private _FunctionTypes._void_P3_E0<? super String, ? super String, ? super _FunctionTypes._void_P0_E0> getOnDetach() {
    return new _FunctionTypes._void_P3_E0<String, String, _FunctionTypes._void_P0_E0>() {
      public void invoke(final String question, final String message, final _FunctionTypes._void_P0_E0 onSubmit) {
        ((ConfirmDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ProjectCustomFields_HtmlTemplateComponent.this).get("cd")).confirm(question, message, new _FunctionTypes._void_P0_E0() {
          // The submit action is wrapped in a new callback that just invokes it, and that wrapper
          // is what the dialog receives.
          public void invoke() {
            onSubmit.invoke();
          }
        });
      }
    };
  }

  /**
   * Callback given to the field list as "onReplaceDlg". It opens the replace dialog registered as
   * "rpfd" for the given field, passing along the action to run on submit.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super _FunctionTypes._void_P0_E0> getOnReplace() {
    return new _FunctionTypes._void_P2_E0<Entity, _FunctionTypes._void_P0_E0>() {
      public void invoke(final Entity field, final _FunctionTypes._void_P0_E0 onSubmit) {
        ((ReplaceProjectFieldDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ProjectCustomFields_HtmlTemplateComponent.this).get("rpfd")).showDlg(field, onSubmit);
      }
    };
  }
}
