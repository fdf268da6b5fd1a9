/*
 * Renders the "by" block of a full-screen issue view as an unordered list: who submitted the issue
 * and when, who last updated it and when, and links to a linked Jira issue. The issue comes from
 * the template parameter "issue", and the reporter and updatedBy users are each rendered by a
 * nested UserInfo component. renderTemplate writes the markup and builds those children in place.
 * doBuildComponentTree creates the same children in the same order under the same update condition
 * without writing markup, so the two paths must be changed together. getTemplateComponent is the
 * factory that reuses a component from a previous build when one exists.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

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
   * Without a name, the template name is fixed to "ByProperties" and there is no controller or
   * parent.
   */
  public ByProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ByProperties", templateParameters);
  }

  public ByProperties_HtmlTemplateComponent() {
    super(null, null, "ByProperties");
  }

  /**
   * Replaces whatever executor is set with a new InheritTransactionExecutor each time it is
   * called.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the list into builderContext in document order. Each open tag raises the indent and
   * each close tag lowers it again, so the increaseIndent and decreaseIndent calls must stay
   * paired.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is read from the request parameter "byProperties" and recorded as the refresh
    // target before the hidden check, so it is set even when the component renders hidden.
    String id = ParameterUtil.<String>getParameterString("byProperties");
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this component.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    // The id written is the one checkId returns for "byProperties", passed through
    // HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("byProperties")));
    builderContext.append("\" class=\"by\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Empty appends still write an indented blank line into the output.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>Submitted by </strong>");
    builderContext.appendNewLine();
    // The child gets the issue and its reporter as "user". The issue is read again from the
    // current component's parameters at each use.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      // A UserInfo child from a previous build is reused and only given the new parameters;
      // otherwise a new one is created with this component as parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is nothing to reuse from, so a standalone child gets the
      // parameters directly.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name ties it to this component; this step is
      // skipped when there is no current component.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child is built into the same context, so its markup appears inside this list item before
    // the date.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The created property is read as a Long timestamp and printed with the "optimalPrecise"
    // format from _FormatTables.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The update item is left out when isUpdatedOnlyInstantly returns true for the issue.
    // doBuildComponentTree checks the same condition, so the children built there match the ones
    // rendered here.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isUpdatedOnlyInstantly(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<strong>Updated by </strong>");
      builderContext.appendNewLine();
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // Same steps as the reporter block, but the user is the issue's updatedBy link.
      childTemplateParameters1.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"));
      TemplateComponent childTemplateComponent1;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "UserInfo";
        // The lookup key is again "UserInfo", the same name used for the reporter child.
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("UserInfo");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The updated property is printed with the same formatter as the created date.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("optimalPrecise"), null, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The Jira item appears only when jiraId is neither null nor empty, as StringUtils.isNotEmpty
    // checks.
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "jiraId", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Jira: <a");
      builderContext.append(" href=\"");
      // The main link points to getJIRAUri for the issue and shows the issue's getId as its text.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("</a><br/>(<a");
      builderContext.append(" href=\"");
      // The history and comments links pass an extra "&page=" query fragment to getJIRAUri, naming
      // the change-history and comment tab panels respectively.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\">history</a>, <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\">comments</a>)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // This decrease matches the increase made after the opening ul tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child tree without output. The reporter UserInfo child is always built, then the
   * updatedBy child only when isUpdatedOnlyInstantly is false, mirroring renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // A reused child only gets new parameters, while a new child is created with this component
      // as parent. Either one is then registered under its template name.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is created with its parameters in the constructor
      // and is not registered anywhere.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isUpdatedOnlyInstantly(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // The parameter map and the locals are reassigned for the second child rather than new ones
      // being declared.
      childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"));
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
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
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the previous build's child registered under templateName when a current component
   * exists; otherwise it creates a new one. Parameters are assigned after the choice in every
   * case, because neither constructor used here takes them.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ByProperties_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ByProperties_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
