/*
 * Renders an issue title as HTML: a link showing the issue id, struck through when the issue is
 * resolved, then a second link showing the issue summary. Both links use the URL that the Issue
 * persistent class computes from the "user" and "issue" parameters. Every value is read from the
 * current component's parameter map and HTML-escaped before output. The static factory reuses or
 * creates the component and sets its parameters before rendering.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Title_HtmlTemplateComponent extends TemplateComponent {

  public Title_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Title_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Title_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Title_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Title_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Title", templateParameters);
  }

  public Title_HtmlTemplateComponent() {
    super(null, null, "Title");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An indent is written here and again inside whichever branch runs, so the id link line begins
    // with two indents.
    builderContext.appendIndent();
    // Resolution affects only styling. The resolved branch adds a line-through style to the id
    // link, and the other branch writes the same href and text with no style.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        if (true) {
          builderContext.append(" style=\"");
          builderContext.append("text-decoration: line-through");
          builderContext.append("\"");
        }
        if (true) {
          builderContext.append(" href=\"");
          // getUrl receives the "user" entity as well as the issue, so the href is computed per
          // user passed in.
          builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
          builderContext.append("\"");
        }
        builderContext.append(">");
        // The visible text is the issue id from the Issue persistent class, escaped for HTML.
        builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    } else {
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        if (true) {
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    {
      // There is no appendIndent before this link, so it starts at column zero on the line after
      // the id link.
      builderContext.append("<a");
      if (true) {
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getUrl(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
        builderContext.append("\"");
      }
      builderContext.append(">");
      // The summary is HTML-escaped, with null given as the default when the summary is absent.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent render, an old child named templateName is reused, or a new child is created.
   * Without a parent, a root named "Title" is created. The parameters are set afterwards in either
   * case, replacing earlier ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Title_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
