/*
 * Renders an issue's "created by user at time" line and, when the showUpdated template parameter
 * is true and the issue was not updated only instantly, an "updated by user at time" line, both
 * inside a div with class "by". Each line is a localized message: a callback renders the user as a
 * nested UserInfo child component with its online status hidden, and the time is the issue
 * timestamp formatted in the current user's time zone and locale. renderTemplate writes the HTML,
 * while doBuildComponentTree builds the same UserInfo children without writing output, using the
 * same show-updated condition. Both read the issue entity from the "issue" template parameter.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "ByProperties" template; the constructors differ only in whether an
 * action controller, a parent component, a template name and parameters are passed on to
 * TemplateComponent.
 */
public class ByProperties_HtmlTemplateComponent extends TemplateComponent {
  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ByProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name is fixed to "ByProperties".
   */
  public ByProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ByProperties", templateParameters);
  }

  public ByProperties_HtmlTemplateComponent() {
    super(null, null, "ByProperties");
  }

  /**
   * Both the render and the tree-building condition cast "showUpdated" to Boolean and unbox it,
   * which throws NullPointerException on null, so a missing value is defaulted to false here; a
   * value the caller supplied, true or false, is left untouched.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("showUpdated") == null) {
      this.getTemplateParameters().put("showUpdated", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The resolved id is stored as the refresh element id before the hidden check, so it is set
    // even when tryRenderHidden ends rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("byProperties"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "byProperties".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("byProperties"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id written to the element is HTML-escaped after checkId, so special characters in a
    // caller-supplied id cannot break the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("byProperties"))));

    builderContext.append("\"");
    builderContext.append(" class=\"by\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"fsi-properties-line\">");
    {
      // The message key carries {user} and {time} placeholders; the callback below renders the
      // reporter through UserInfo, and the final argument is the formatted creation time.
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      // The creation time is read as a Long from the "created" property, converted to the current
      // resident user's time zone, printed with the "optimalPrecise" formatter in the localizer's
      // locale, and HTML-escaped.
      localizer.localizedMsgForTemplateContent("ByProperties.Created_by_{user}_{time}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          // The child gets the issue's "reporter" entity as "user" and hides the online status.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
          childTemplateParameters.put("hideOnlineStatus", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserInfo";
            // A UserInfo child left from the previous build is reused and given fresh parameters;
            // only when none exists is a new one created under the current component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, a detached UserInfo is created with no parent, controller
            // or name.
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("UserInfo");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // The child is registered with the current component only when one exists, so a
            // detached child is rendered but not kept.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Rendering the child writes its markup into the same builder context, at the point
          // where the message inserts the user.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    }
    // Closes the created line before the optional updated line is considered.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The updated line is shown only when "showUpdated" is true and IssueImpl reports that the
    // issue was not updated only instantly; the right-hand check is skipped when "showUpdated" is
    // false.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showUpdated") && !(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isUpdatedOnlyInstantly((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("<div class=\"fsi-properties-line\">");
      {
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        // Same structure as the created line, but it uses the issue's "updatedBy" user and its
        // "updated" timestamp.
        localizer.localizedMsgForTemplateContent("ByProperties.Updated_by_{user}_{time}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The child parameters hold the "updatedBy" entity as "user", again with the online
            // status hidden.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
            childTemplateParameters.put("hideOnlineStatus", true);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "UserInfo";
              // As for the reporter, a leftover UserInfo child is reused with the new parameters
              // or, failing that, a new one is created.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("UserInfo");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The updater's UserInfo markup is written into the message at the user placeholder.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      }
      // Unlike the created line, this closing tag is not followed by a new line.
      builderContext.append("</div>");
    }
    // Indentation is reduced before the outer div is closed, matching the increase after it was
    // opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree in the same order as renderTemplate: first the reporter's UserInfo,
   * then, under the same condition, the updater's. No HTML is written here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"));
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A previous child is reused with the new parameters; otherwise a new UserInfo is attached
        // to the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is added under its template name, so a later getOldChildTemplateComponent
        // lookup can find it.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the parameters-only constructor creates a detached child.
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child's own subtree is built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // This is the same condition as in renderTemplate, so the tree gets an updater child exactly
    // when the updated line is rendered.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showUpdated") && !(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isUpdatedOnlyInstantly((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The updater child receives "updatedBy" as its user and hides the online status, the same
        // parameters renderTemplate passes.
        childTemplateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"));
        childTemplateParameters.put("hideOnlineStatus", true);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserInfo";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        // Builds the updater child's subtree the same way as the reporter's.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
