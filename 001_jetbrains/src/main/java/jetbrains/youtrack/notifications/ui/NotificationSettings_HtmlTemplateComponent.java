/*
 * Server-side component for a notification settings page that renders one child
 * NotificationsTemplatesContainer component and hands it the entity from parameter p. Rendering
 * and tree building follow the same steps and reuse the child kept from the previous pass when
 * there is one. A click on the child's resetAll widget sends back JavaScript that asks the user to
 * confirm. Only after the user confirms does the browser call the server event that runs
 * resetAllToGlobal. That method resets the entity's templates, reports the outcome as an info
 * message and refreshes the child.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.NotificationPool;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.textBuilder.TBuilderContext;

public class NotificationSettings_HtmlTemplateComponent extends TemplateComponent {
  public NotificationSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The constructors without a parent or controller fall back to the template name
   * "NotificationSettings"; the others take the name they are given.
   */
  public NotificationSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationSettings", templateParameters);
  }
  public NotificationSettings_HtmlTemplateComponent() {
    super(null, null, "NotificationSettings");
  }

  /**
   * Registers two handlers that form one flow: the first answers a browser click with a confirm
   * script, and the second is the server method that script calls back.
   */
  @Override
  protected void initEventHandlers() {
    // Bound to the click event of the resetAll widget in the child referenced as "a"; this handler
    // changes nothing on the server and only queues a script for the browser to evaluate.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "a").getWidget("resetAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            // The localized warning is passed through JsStringUtil.stringLiteral before it is
            // placed between the double quotes of the window.confirm call.
            builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationSettings.All_changes_in_notification_templates_and_template_components_for_this_project_will_be_lost_Do_you_want_to_continue")));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // The callback targets the event path for "methodCall_resetAllToGlobal", the same name
            // the second handler registers, and passes preventDoubleSubmit: true to
            // Webr.Event.callMethod.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetAllToGlobal")));
            builderContext.append("\", {}, {preventDoubleSubmit: true});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NotificationSettings_HtmlTemplateComponent.this)));
      }
    }));
    // Reached through the callMethod issued by the confirm script above, so the reset runs only
    // after the user accepts the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetAllToGlobal")) {
      public void handle() {
        resetAllToGlobal();
      }
    });
  }

  /**
   * Builds the child and writes it to the output. The child's parameters hold only p, it is
   * registered on the current component under its template name, and it is followed by one
   * indented empty line.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("p", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));;

    TemplateComponent currentTemplateComponent = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "a";
      // Reuses the instance from the previous render instead of creating a new one; only its
      // parameters are replaced, so a changed p reaches it on this build.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) { 
        childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters); 
      } else { 
        childTemplateComponent.setTemplateParameters(childTemplateParameters); 
      } 
    } else { 
      // Without a current component the child gets no parent, no controller and no template name,
      // and the parent registration below is skipped.
      childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(null, null, null, childTemplateParameters); 
    }
    // Other code in this class looks the child up as "a", both through getChild and through
    // getChildrenTemplateComponents, which is keyed by template name; this name and the template
    // name above must stay equal to those lookups.
    childTemplateComponent.setRefName("a");
    TemplateComponent parentTemplateComponent = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    if(parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    
  }
  
  /**
   * Handles the child the same way as renderTemplate, reusing or creating it and registering it
   * under its template name, but only builds the component tree and writes no output.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("p", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));;

    TemplateComponent currentTemplateComponent = ((TemplateComponent)builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent;
    
    if(currentTemplateComponent != null) { 
      String childTemplateName = "a";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null) { 
        childTemplateComponent.setTemplateParameters(childTemplateParameters); 
      } else { 
        childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters); 
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent); 
    } else { 
      childTemplateComponent = new NotificationsTemplatesContainer_HtmlTemplateComponent(childTemplateParameters); 
    }
    
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
  }
  /**
   * Resets the entity's notification templates to their global versions for the freemarker ids of
   * the notification pool's locked issue-change group. It gets back one string per reset template
   * and reports them to the user.
   */
  private void resetAllToGlobal() {
    // An unset name falls back to IssueFolderImpl.getNullName(), so every message still has a
    // value for its project placeholder.
    String projectName = (String)PrimitiveAssociationSemantics.get((Entity)this.getTemplateParameters().get("p"), "name", String.class, IssueFolderImpl.getNullName());
    Iterable<String> reseted = ProjectNotificationTemplateImpl.resetAllTemplatesToGlobal((Entity)this.getTemplateParameters().get("p"), ((NotificationPool)ServiceLocator.getBean("notificationPool")).getLockedIssueChangeNotificationGroup().getAllFreemarkerIds());
    if (Sequence.fromIterable(reseted).isNotEmpty()) {
      int size = Sequence.fromIterable(reseted).count();
      String resetTemplates = IterableUtils.join(Sequence.fromIterable(reseted), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.comma_"));
      String msg;
      // Example: two reset templates give size 2 and the plural message, with both joined by the
      // localized comma separator. One template gives the singular message, and none gives the
      // all-default message in the else branch.
      if (size > 1) {
        msg = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationSettings.Templates_{0}_have_been_reset_to_default_values_for_project_{1}", new Object[]{resetTemplates, projectName});
      } else {
        msg = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationSettings.Template_{0}_has_been_reset_to_default_values_for_project_{1}", new Object[]{resetTemplates, projectName});
      }
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.BaseHtmlTemplate.showInfoMessage(this, msg));
    } else {
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.BaseHtmlTemplate.showInfoMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationSettings.All_templates_are_default_for_project_{0}", new Object[]{projectName})));
    }
    // The child container is refreshed in every case, after the info message is queued, so its
    // listing shows the templates' state after the reset.
    Widget.addCommandResponseSafe(((NotificationsTemplatesContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("a")), HtmlTemplate.refresh(((NotificationsTemplatesContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("a"))));
  }
}
