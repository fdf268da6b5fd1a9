/*
 * Renders the Zendesk integration settings page as one panel that holds two child templates, "ea"
 * (agreement editor) and "za" (agreements list), and shows only one of them at a time. The
 * rendered HTML includes an inline script that reads the selected agreement from the client page
 * state under agreementParameterName. The script calls the showAgreement or showAgreementsList
 * method events once on load and again on each history change. Those server methods queue an
 * unload of one child and a load of the other. The accept and save click handlers on "ea" call the
 * child and then send script that removes the stored key. The same key name is passed to both
 * children and is used by the script, so every part agrees on where the selection lives.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ZendeskIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Name of the client page-state and history key that holds the selected agreement;
   * initTemplateProperties sets it to "agreement", and it is copied into both children's
   * parameters on each render or tree build.
   */
  private String agreementParameterName;

  public ZendeskIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ZendeskIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ZendeskIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ZendeskIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "ZendeskIntegrationSettings" with no action controller and no
   * parent.
   */
  public ZendeskIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ZendeskIntegrationSettings", templateParameters);
  }

  public ZendeskIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "ZendeskIntegrationSettings");
  }

  /**
   * Registers four handlers: click events of the "accept" and "save" widgets inside child "ea",
   * and two method-call event paths that the inline script invokes by name.
   */
  protected void initEventHandlers() {
    // After the child accepts, an eval response removes the agreement key from PageStateStore, so
    // the client no longer holds the selection; the key is escaped with JsStringUtil before it is
    // placed inside the quoted JavaScript string.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ea").getWidget("accept").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditAgreement_HtmlTemplateComponent) getChildrenTemplateComponents(ZendeskIntegrationSettings_RootHtmlTemplateComponent.this).get("ea")).accept();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().removeKey(\"");
            builderContext.append(JsStringUtil.stringLiteral(agreementParameterName));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ZendeskIntegrationSettings_RootHtmlTemplateComponent.this)));
      }
    }));
    // Same flow as the accept handler, but it calls the child's save; both handlers clear the same
    // key.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ea").getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditAgreement_HtmlTemplateComponent) getChildrenTemplateComponents(ZendeskIntegrationSettings_RootHtmlTemplateComponent.this).get("ea")).save();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().removeKey(\"");
            builderContext.append(JsStringUtil.stringLiteral(agreementParameterName));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ZendeskIntegrationSettings_RootHtmlTemplateComponent.this)));
      }
    }));
    // Fired by the script's update function when no agreement is stored under the key.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showAgreementsList")) {
      public void handle() {
        showAgreementsList();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showAgreement")) {
      public void handle() {
        // The agreement arrives as event parameter "__param__agreement", the same name the script
        // sends, and is converted to an Entity before it is passed on.
        showAgreement((Entity)ControllerOperations.getEventParameter("__param__agreement", Entity.class));
      }
    });
  }

  protected void initTemplateProperties() {
    agreementParameterName = "agreement";
  }

  /**
   * Fluent setter that returns this, so it can be chained after construction.
   */
  public ZendeskIntegrationSettings_RootHtmlTemplateComponent append$AgreementParameterName(String agreementParameterName) {
    this.agreementParameterName = agreementParameterName;
    return this;
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Page title is a fixed prefix plus the application name from the "centralManager" bean; for
    // an application named "App" the title is "Zendesk Integration Settings | App".
    MapSequence.fromMap(templateParameters).put("title", "Zendesk Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Only users who hold ADMIN_APP may see the page; the current resident is both the user
    // checked and the second argument of hasPermission.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id comes from the labeled input name of "zendeskIntegrationPanel" and is also
    // registered as the refresh element, so a partial refresh targets this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("zendeskIntegrationPanel")});
    setRefreshElementId(id);
    // If the framework renders a hidden placeholder for this id it returns true, and nothing else
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // <div>
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("zendeskIntegrationPanel") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // checkId validates the id, and HtmlStringUtil.html escapes it for use inside the attribute.
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("zendeskIntegrationPanel")})) + "\"");
    builderContext.append(" class=\"jt-panel zendesk jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // <div class="jt-panel-title">
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ZendeskIntegrationSettings.Zendesk_Integration", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // <script>
    builderContext.appendIndent();
    // The deferred script wraps everything in an immediately invoked function, so update and its
    // listener do not leak into global scope.
    builderContext.append("<script type=\"text/javascript\"" + LinkUtil.DEFER_STRING + ">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var update = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Reads the stored agreement under the escaped key; any truthy value selects the editor, and
    // anything else falls back to the list.
    builderContext.append("var agreement = Webr.util.PageStateStore.getInstance().get(\"" + JsStringUtil.stringLiteral(agreementParameterName) + "\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (agreement) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Event paths are resolved on the server at render time, so they always match the handlers
    // registered in initEventHandlers.
    builderContext.append("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showAgreement")) + "\", {__param__agreement: agreement});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showAgreementsList")) + "\", {});");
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
    // update runs once when the page loads and again from the history listener registered for the
    // same key below.
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"" + JsStringUtil.stringLiteral(agreementParameterName) + "\", historyChanged: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//on history change update");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("})();");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // The child receives the same key name, so its own history and page-state use lines up with
    // this script.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("agreementParameterName", agreementParameterName);
    {
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ea";
        // A child left from the previous build under the same name is reused with fresh
        // parameters, which keeps its state; otherwise a new one is created.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditAgreement_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        // Without a current component, the child is created detached, with no controller, parent
        // or name.
        childTemplateComponent = new EditAgreement_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // "ea" is the ref name that getChildrenTemplateComponents(...).get("ea") looks up in the
      // handlers and show methods.
      childTemplateComponent.setRefName("ea");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the editor into the panel content at this point; the list follows it in the same
      // content div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Same create-or-reuse sequence for the agreements list under ref name "za".
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("agreementParameterName", agreementParameterName);
    {
      TemplateComponent childTemplateComponent1;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName1 = "za";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new ZendeskAgreements_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      }
      else {
        childTemplateComponent1 = new ZendeskAgreements_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("za");
      {
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
      }
      new AbstractWrapper(childTemplateComponent1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }

    // The two decreaseIndent calls undo the increases made for the root div and the content div;
    // they must stay balanced with those increases.
    builderContext.decreaseIndent();

    // </div>
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    // </div>
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children without writing HTML, following the same rule of reuse by name;
   * "ea" and "za" must match the names in renderTemplate and in the handlers.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("agreementParameterName", agreementParameterName);
    { TemplateComponent childTemplateComponent; TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String childTemplateName = "ea";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditAgreement_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The reused or new child is registered with the parent under its template name before its
        // own subtree is built.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, only the parameters constructor is used, which gives the
        // child its default template name.
        childTemplateComponent = new EditAgreement_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("agreementParameterName", agreementParameterName);
    { TemplateComponent childTemplateComponent1; TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent1 != null) {
        String childTemplateName = "za";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new ZendeskAgreements_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new ZendeskAgreements_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Queues two command responses: unload the editor, then load the list;
   * Widget.addCommandResponseSafe attaches each one to its child.
   */
  public void showAgreementsList() {
    Widget.addCommandResponseSafe(((EditAgreement_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ea")), HtmlTemplate.unload(((EditAgreement_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ea"))));
    Widget.addCommandResponseSafe(((ZendeskAgreements_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("za")), HtmlTemplate.load(((ZendeskAgreements_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("za"))));
  }

  /**
   * Switches to the editor: the list is unloaded first, and then the editor is loaded.
   */
  public void showAgreement(Entity agreement) {
    Widget.addCommandResponseSafe(((ZendeskAgreements_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("za")), HtmlTemplate.unload(((ZendeskAgreements_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("za"))));
    ((EditAgreement_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ea")).setAgreement(agreement);
    Widget.addCommandResponseSafe(((EditAgreement_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ea")), HtmlTemplate.load(((EditAgreement_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("ea"))));
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller drives this component, it starts from an empty parameter map
    // instead of the inherited initialization.
    TemplateActionController action = templateActionController;
    Map<String, Object> rootMap;
    if (action != null) {
      rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Static accessor; returns null for a null template.
   */
  public static String get$AgreementParameterName(ZendeskIntegrationSettings_RootHtmlTemplateComponent template) {
    if (template != null) {
      return template.agreementParameterName;
    }
    return null;
  }

  /**
   * Static setter that returns the assigned value, or null when the template is null and nothing
   * is set.
   */
  public static String set$AgreementParameterName(ZendeskIntegrationSettings_RootHtmlTemplateComponent template, String value) {
    if (template != null) {
      template.agreementParameterName = value;
      return value;
    }
    return null;
  }
}
