/*
 * Renders an admin page that, for one project and a time window taken from the request, builds two
 * child components listing issue changes and comment changes. initTemplateParameters fills the
 * shared parameter map (project, projectShortName, start, end), and renderTemplate,
 * doBuildComponentTree and buildChild all read from it. Rendering and tree building both go
 * through buildChild, which reuses an existing child by name or creates one, then either fully
 * builds it or only registers it in the tree. When the project entry is null, no children are
 * built and a message is written instead.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Admin page that shows the issue and comment changes of one project in a period and lets them be
 * sent as notifications. It reads the request parameters "project" (short name), "start" and "end"
 * (milliseconds); end defaults to now and start to one day before end.
 */
public class SecretNotificationSender_RootHtmlTemplateComponent extends TemplateComponent {
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretNotificationSender_RootHtmlTemplateComponent() {
    super(null, null, "SecretNotificationSender");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title is a fixed prefix followed by the application name taken from the centralManager
    // bean.
    MapSequence.<String, Object>fromMap(templateParameters).put("title", "Sender | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * Only users with the ADMIN_APP permission can open this page.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    // The resident is looked up as a User instance and asked whether it holds ADMIN_APP, with the
    // resident also passed as the second argument.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id request parameter is read with the labeled input name of "sender" as its default. The
    // same id is registered as the refresh target, so it must be set before the hidden check and
    // before the div is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sender"));
    setRefreshElementId(id);
    // When the framework renders this component hidden, nothing more is written and no children
    // are built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sender"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sender"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null project shows a message instead of the children; this null check must stay the same
    // as the one in doBuildComponentTree.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("project"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div>Project not found: \"");
      // The short name comes straight from the request, so it is escaped before it is echoed back.
      builderContext.append(HtmlStringUtil.html((String) getTemplateParameters().get("projectShortName")));
      builderContext.append("\". Request parameters: project (short name), start, end (milliseconds).</div>");
      builderContext.appendNewLine();
    } else {
      // The changed and created issues and the added comments each get their own child with its
      // own send buttons.
      buildChild(builderContext, "issueChanges", true);
      buildChild(builderContext, "commentChanges", true);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate without producing markup, so the send buttons of
   * the children find their handlers.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The children built here must be exactly those that renderTemplate builds, with the same
    // names, or the tree would not match the rendered page.
    if (!(EntityOperations.equals((Entity) getTemplateParameters().get("project"), null))) {
      buildChild(builderContext, "issueChanges", false);
      buildChild(builderContext, "commentChanges", false);
    }
  }

  /**
   * render selects a full build that writes markup (true) or a tree-only build (false). Both modes
   * create children with identical parameters, names and classes.
   */
  private void buildChild(TBuilderContext builderContext, String childTemplateName, boolean render) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // The issue child gets the project's issues association, and the comment child gets the
    // project entity itself; both then get the same start and end.
    if ("issueChanges".equals(childTemplateName)) {
      childTemplateParameters.put("issues", AssociationSemantics.getToMany((Entity) getTemplateParameters().get("project"), "issues"));
    } else {
      childTemplateParameters.put("project", getTemplateParameters().get("project"));
    }
    childTemplateParameters.put("start", getTemplateParameters().get("start"));
    childTemplateParameters.put("end", getTemplateParameters().get("end"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      // Under a current component, a child kept from the previous build under this name is reused
      // with only its parameters replaced; otherwise a new one is created with the current
      // component as parent. Either way it is registered under its template name.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = ("issueChanges".equals(childTemplateName) ? new FoundIssueChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters) : new FoundIssueCommentsChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created on its own and is not added to any
      // parent.
      childTemplateComponent = ("issueChanges".equals(childTemplateName) ? new FoundIssueChanges_HtmlTemplateComponent(childTemplateParameters) : new FoundIssueCommentsChanges_HtmlTemplateComponent(childTemplateParameters));
    }
    // In both branches the ref name is the same string as the template name.
    childTemplateComponent.setRefName(childTemplateName);
    if (render) {
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * When an action controller is present, the parameters are read from the request.
   */
  protected Map<String, Object> initTemplateParameters() {
    // Only when an action controller is present are the parameters read from the request;
    // otherwise the parent class supplies the map.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      TypeConvertManager typeConvertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      // The project parameter is converted to a String and looked up by short name. The raw short
      // name is kept as well, so the not-found message can show what was asked for.
      String shortName = (String) typeConvertManager.fromString((String) action.getActionParameters().get("project"), String.class.getName());
      MapSequence.fromMap(rootMap).put("projectShortName", shortName);
      MapSequence.fromMap(rootMap).put("project", ProjectImpl.findProject(shortName));
      Long end = (Long) typeConvertManager.fromString((String) action.getActionParameters().get("end"), Long.class.getName());
      // end has to be resolved first, because a missing start is computed from it. With neither
      // parameter given, end is the current time and start is one day earlier.
      if (end == null) {
        end = System.currentTimeMillis();
      }
      Long start = (Long) typeConvertManager.fromString((String) action.getActionParameters().get("start"), Long.class.getName());
      if (start == null) {
        start = DateTimeArithmetics.minus(end, Period.days(1));
      }
      MapSequence.fromMap(rootMap).put("start", start);
      MapSequence.fromMap(rootMap).put("end", end);
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
