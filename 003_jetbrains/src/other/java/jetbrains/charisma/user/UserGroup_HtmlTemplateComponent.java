/*
 * Renders a small badge for the group that UserImpl.getMostRelatedGroup returns for the "user" and
 * "issue" template parameters. onEnter stores that group as the template variable targetGroup.
 * renderTemplate then writes a span holding an image whose title names the group and whose source
 * is the group's icon file, and it writes nothing when targetGroup equals null.
 * getTemplateComponent creates an instance or reuses one, then hands it its parameters.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller, parent and parameters they pass
   * on. Those without a template name use "UserGroup".
   */
  public UserGroup_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserGroup_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserGroup_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "UserGroup", templateParameters);
  }

  public UserGroup_HtmlTemplateComponent() {
    super(null, null, "UserGroup");
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // The user entity supplies the UserImpl and is also passed as the second argument, after the
    // issue. The result is stored without a check, so a null group reaches renderTemplate, which
    // then writes nothing.
    Object targetGroup = ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("user"), "User")).getMostRelatedGroup((Entity)this.getTemplateParameters().get("issue"), (Entity)this.getTemplateParameters().get("user"));
    this.getTemplateVariables().put("targetGroup", targetGroup);
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // targetGroup is read from the builder context's current component, not from this. The value
    // stored by onEnter is therefore found only while this component is current.
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("targetGroup"), null))) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"userGroup\">");
      builderContext.appendNewLine();

      // The indent is raised for the img line and lowered again before the closing span, which
      // keeps the pair balanced.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<img");
        {
          // The group's name is put into the title and the whole text is HTML-escaped. A group
          // named Developers gives the title Member of 'Developers' group.
          String titleValue = HtmlStringUtil.html("Member of '" + PrimitiveAssociationSemantics.<String>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("targetGroup"), "name", String.class, "All Users") + "' group");

          builderContext.append(" title=" + "\"");
          builderContext.append(titleValue);
          builderContext.append("\"");
        }
        {
          String altValue = HtmlStringUtil.html("");

          builderContext.append(" alt=" + "\"");
          builderContext.append(altValue);
          builderContext.append("\"");
        }
        {
          // The src is the URL of the file held in the group's to-one "icon" association, escaped
          // before it goes into the attribute.
          String srcValue = HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("targetGroup"), "icon"), null, null, true));

          builderContext.append(" src=" + "\"");
          builderContext.append(srcValue);
          builderContext.append("\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Under a parent, an old child of the same name is reused if the builder context has one;
   * otherwise a new child is made. With no parent, a standalone UserGroup component is created. In
   * every case the given parameters are set on the returned component.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UserGroup_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new UserGroup_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }
}
