/*
 * Renders a notice that a command from a VCS commit failed to apply to an issue, as a paragraph
 * linking to the issue of the `change` entity. Unless isForJabber is set, it then embeds a
 * TeamcityChanges child component built from that single change, with isEmailNotification true.
 * Both fields are set before rendering, either through the chained append$ methods or through the
 * static set$ helpers. doBuildComponentTree repeats the child setup without producing output, so
 * the component tree holds the same "TeamcityChanges" child that renderTemplate renders.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChanges_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadCommand_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The entity whose "issue" association provides both the link target and the displayed issue id.
   */
  private Entity change;
  /**
   * Defaults to false, so the TeamcityChanges child is included unless this is set.
   */
  private boolean isForJabber;

  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadCommand", templateParameters);
  }

  public BadCommand_HtmlTemplateComponent() {
    super(null, null, "BadCommand");
  }

  /**
   * Each append$ setter returns this, so calls can be chained after the constructor.
   */
  public BadCommand_HtmlTemplateComponent append$Change(Entity change) {
    this.change = change;
    return this;
  }

  public BadCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    this.isForJabber = isForJabber;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadCommand.Failed_to_apply_command_from_VCS_commit_to_issue_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The issue is resolved from change twice, once for the href and once for the id. Both go
        // through the persistent Issue class and are HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "issue"), "Issue")).getUrl(null, AssociationSemantics.getToOne(change, "issue"))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "issue"), "Issue")).getId(AssociationSemantics.getToOne(change, "issue"))));
        builderContext.append("</a>");
      }
    });
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // When isForJabber is true, only the paragraph is output.
    if (!(isForJabber)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The child receives DTOs built from a one-element sequence holding just this change.
      childTemplateParameters.put("changes", TeamcityChangeDTO.build(Sequence.<Entity>fromArray(change)));
      childTemplateParameters.put("isEmailNotification", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TeamcityChanges";
        // A child already built under the name "TeamcityChanges" is reused with its parameters
        // replaced, instead of a new component being created.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created with no controller, no parent and no
        // name.
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("TeamcityChanges");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name only when a current component exists.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child renders into the same builderContext, so its markup follows the paragraph
      // directly.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * This builds the same TeamcityChanges child as renderTemplate but only adds it to the tree, and
   * it is skipped in the same isForJabber case. In the non-null branch it checks for a reused
   * child first, and it registers the child with the current component there.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(isForJabber)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("changes", TeamcityChangeDTO.build(Sequence.<Entity>fromArray(change)));
      childTemplateParameters.put("isEmailNotification", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TeamcityChanges";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * These static accessors accept null. The getters return null or false for a null instance.
   */
  public static Entity get$Change(BadCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.change;
    }
    return null;
  }

  /**
   * Returns the value just stored, or null without storing anything when the instance is null.
   */
  public static Entity set$Change(BadCommand_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.change = value;
      return value;
    }
    return null;
  }

  public static boolean get$IsForJabber(BadCommand_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.isForJabber;
    }
    return false;
  }

  /**
   * Returns the stored flag, or false when the instance is null and nothing was stored.
   */
  public static boolean set$IsForJabber(BadCommand_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.isForJabber = value;
      return value;
    }
    return false;
  }
}
