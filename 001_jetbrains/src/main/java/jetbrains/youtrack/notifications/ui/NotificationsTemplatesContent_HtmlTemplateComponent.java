/*
 * Renders the notification templates panel as HTML and keeps its child components in step. With no
 * project entity under parameter "p", it lists one NotificationGroup child for each customizable
 * group in the notification pool. With a project, it builds a table with one NotificationRow child
 * for each per-project customizable notification. Before each render, a handler resets the shared
 * row parity and collects the freemarkerId values of the project's stored templates into a set
 * that every row receives. doBuildComponentTree creates or reuses the same named children as
 * renderTemplate without writing markup, and a click on group 1's switch widget toggles the issue
 * notification scheme and refreshes the panel.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationGroup;
import jetbrains.youtrack.notifications.main.NotificationPool;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Component named "NotificationsTemplatesContent" when created without a name; its two fields are
 * per-render state handed to the row children.
 */
public class NotificationsTemplatesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity, flipped by each invocation of a function from isOdd(). It is set to true at init
   * and reset to false before each render, so the first flip in a render yields true.
   */
  private boolean odd;
  /**
   * freemarkerId values of the templates stored for project p, rebuilt before each render and
   * empty when p is null. The same Set object is passed to every row child.
   */
  private Set<String> customized;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass on;
   * a controller or parent that is not given goes to super as null.
   */
  public NotificationsTemplatesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationsTemplatesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotificationsTemplatesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationsTemplatesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent, controller or name, the template name defaults to
   * "NotificationsTemplatesContent".
   */
  public NotificationsTemplatesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationsTemplatesContent", templateParameters);
  }

  public NotificationsTemplatesContent_HtmlTemplateComponent() {
    super(null, null, "NotificationsTemplatesContent");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = false;
        // The set is recomputed on every render, so templates saved since the last render are
        // picked up. For example, if project p has stored templates with freemarkerId "a", "b" and
        // "a", customized becomes {"a","b"}, because the HashSet drops the duplicate.
        customized = EntityOperations.equals((Entity) getTemplateParameters().get("p"), null) ? SetSequence.fromSet(new HashSet<String>()) : SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(ProjectNotificationTemplateImpl.getForProject((Entity) getTemplateParameters().get("p"))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return ((String) PrimitiveAssociationSemantics.get(it, "freemarkerId", String.class, null));
          }
        }));
      }
    };
    // The event name comes from the "switch" widget of the child named by "gr" with parameter 1,
    // which is the same name given to the group child whose ordinal is 1, so only that child's
    // switch triggers this handler.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, ParameterUtil.getParameterString("gr", new Object[]{1})).getWidget("switch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NotificationPool) ServiceLocator.getBean("notificationPool")).switchIssueNotificationScheme();
        // Refreshing the whole component re-renders it, so the groups and rows reflect the
        // switched scheme.
        Widget.addCommandResponseSafe(NotificationsTemplatesContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(NotificationsTemplatesContent_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void initTemplateProperties() {
    // Starting parity before the first render; beforeRenderHandler then sets it to false ahead of
    // each render.
    odd = true;
  }

  /**
   * Writes a div labelled "templates", whose id is also the refresh target, then either the group
   * list or the per-project table, and closes the div. Each increaseIndent is paired with a
   * decreaseIndent so that nested tags line up.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("templates")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, this component writes nothing further.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("templates"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("templates")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null project parameter selects the global view: a section title followed by one group
    // child per customizable group.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"notification__section__title\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Notifications", new Object[0])));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      for (NotificationGroup group : ((NotificationPool) ServiceLocator.getBean("notificationPool")).getCustomizableGroups()) {
        builderContext.appendIndent();

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("group", group);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Child names such as "gr" with ordinal 3 stay the same across renders, so
          // getOldChildTemplateComponent can return the previous component; only its parameters
          // are then replaced.
          String childTemplateName = ParameterUtil.getParameterString("gr", new Object[]{group.getOrdinal()});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new NotificationGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is created with no controller, parent or name.
          childTemplateComponent = new NotificationGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name and call parameter record the same "gr" prefix and ordinal that were used
        // to name the child.
        childTemplateComponent.setRefName("gr");
        childTemplateComponent.setCallParam(group.getOrdinal());
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name ties it to this component before it is
          // built.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


        builderContext.appendNewLine();
      }
    } else {
      // Project view: a group title and a table with one row child for each notification that can
      // be customized per project.
      builderContext.appendIndent();
      builderContext.append("<div class=\"notification__group__title\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Notifications", new Object[0])));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typedTemplates"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typedTemplates")})));
      builderContext.append("\"");
      builderContext.append(" class=\"table\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(" class=\"template-table-first-column\"");
      builderContext.append(">");

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTemplatesContent.Name_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span");
          builderContext.append(" class=\"table__count\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.renderers_{0}_total", builderContext, new Object[]{Sequence.fromIterable(((NotificationPool) ServiceLocator.getBean("notificationPool")).getPerProjectCustomizableNotifications()).count()});
          builderContext.append("</span>");
        }
      }});

      builderContext.append("</th>");
      builderContext.appendNewLine();


      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Notification_is_sent_when", new Object[0])));
      builderContext.append("</th>");
      builderContext.appendNewLine();

      // The customization column is added when a project is set, which matches the per-project
      // rows below.
      if (!EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
        builderContext.appendIndent();
        builderContext.append("<th");
        builderContext.append(" class=\"template-table-first-column\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Customization", new Object[0])));
        builderContext.append("</th>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      // Rows are rendered in the pool's iteration order, and that order decides the parity each
      // row sees.
      for (Notification notification : ((NotificationPool) ServiceLocator.getBean("notificationPool")).getPerProjectCustomizableNotifications()) {
        builderContext.appendIndent();

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        childTemplateParameters.put("notification", notification);
        childTemplateParameters.put("customized", customized);
        // Each row gets its own function from isOdd(), but every one of them flips the single odd
        // field, so parity advances across rows in call order.
        childTemplateParameters.put("isOdd", ((NotificationsTemplatesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Rows are keyed by "row" plus the notification id, so a row finds its earlier component
          // again as long as its notification id is unchanged.
          String childTemplateName = ParameterUtil.getParameterString("row", new Object[]{notification.getId()});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new NotificationRow_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new NotificationRow_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("row");
        childTemplateComponent.setCallParam(notification.getId());
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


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
  }

  /**
   * Builds the same children as renderTemplate, with the same names and parameters, but only links
   * them into the tree and recurses through buildComponentTree; no HTML is written, and no ref
   * name or call parameter is set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      for (NotificationGroup group : ((NotificationPool) ServiceLocator.getBean("notificationPool")).getCustomizableGroups()) {

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("group", group);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("gr", new Object[]{group.getOrdinal()});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new NotificationGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built from its parameters alone and is not
          // attached to a parent.
          childTemplateComponent = new NotificationGroup_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      for (Notification notification : ((NotificationPool) ServiceLocator.getBean("notificationPool")).getPerProjectCustomizableNotifications()) {

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("p", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        childTemplateParameters.put("notification", notification);
        childTemplateParameters.put("customized", customized);
        // isOdd() only creates the function here; parity changes only when a row invokes it.
        childTemplateParameters.put("isOdd", ((NotificationsTemplatesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("row", new Object[]{notification.getId()});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new NotificationRow_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new NotificationRow_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }

  }


  // Each call of the returned function flips the row parity and returns it.
  private _FunctionTypes._return_P0_E0<? extends Boolean> isOdd() {
    return new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Because odd is false at the start of each render, successive invocations return true,
        // false, true and so on.
        odd = !odd;
        return odd;
      }
    };
  }
}
