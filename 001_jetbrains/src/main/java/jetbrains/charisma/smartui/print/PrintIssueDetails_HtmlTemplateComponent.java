/*
 * Writes an HTML summary of the issue entity stored under the template parameter "issue", and
 * builds the matching tree of child template components. renderTemplate writes a votes block and a
 * visibility block itself, then hands off to a tags panel, a link panel, an issue description and,
 * under a condition, an issue tabs child. doBuildComponentTree creates or reuses the same children
 * under the same names and conditions, but writes no markup. Both methods reuse a child that
 * builderContext returns under its name, giving it a fresh parameter map, and construct a new
 * child otherwise. onEnter supplies the "fsi" default that both methods unbox.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTabs_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueDetails_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Value that getMergedHistory returns when it is non-null and the issue history has not grown
   * past prevHistorySize.
   */
  private List<Entity> mergedHistory;
  /**
   * History size recorded at the last recomputation in getMergedHistory; it starts at 0, the int
   * default.
   */
  private int prevHistorySize;

  /**
   * Child constructor: it has no action controller, and the caller chooses the parent and the name
   * the component is registered under.
   */
  public PrintIssueDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  /**
   * Controller-driven constructor with no parent component.
   */
  public PrintIssueDetails_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors use the fixed template name "PrintIssueDetails" and have neither a parent
   * nor an action controller.
   */
  public PrintIssueDetails_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueDetails", templateParameters);
  }

  public PrintIssueDetails_HtmlTemplateComponent() {
    super(null, null, "PrintIssueDetails");
  }

  @Override
  protected void onEnter() {
    // renderTemplate and doBuildComponentTree both cast "fsi" to Boolean and use it in a
    // condition, which needs a non-null value, so an absent entry becomes false.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div opened here is closed right after the tags panel, so the link panel,
    // description and tabs are written outside it.
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The votes block appears only for a positive count. For example, 3 votes gives "Votes: "
    // followed by <b>3</b>, while 0 votes omits the whole block.
    if (PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null).intValue() > 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-votes\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Votes: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<b>");
      // Votes is read a second time for the text, and the value goes through HtmlStringUtil.html
      // before it is appended.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
      builderContext.append("</b>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The visibility block is written only when the issue links to a permittedGroup. The group's
    // name is printed, with "All Users" passed as the fallback argument to the property read.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), null))) {
      builderContext.append("<div class=\"print-visibility\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Issue is visible to: <b>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, "All Users")));
      builderContext.append("</b>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
    }
    // The tags panel gets the issue and plain=true. doBuildComponentTree uses the same map and the
    // same child name "tp".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("plain", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When there is a current component, a panel built earlier under "tp" is taken back from
    // builderContext and given the new map. Only a miss constructs a new panel. Without a current
    // component, a standalone panel is made and receives its parameters afterwards.
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set and the child is registered with the current component before
    // buildTemplateComponent writes its markup into the same builderContext.
    childTemplateComponent.setRefName("tp");
    TemplateComponent _parent0 = builderContext.getCurrentTemplateComponent();
    if (_parent0 != null) {
      _parent0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // This closes the outer div opened at the start of the method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The link panel always gets FSI=false and lightVersion=true, whatever this component's own
    // "fsi" value is.
    Map<String, Object> linkPanelParameters = new StringHashMap();
    linkPanelParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    linkPanelParameters.put("FSI", false);
    linkPanelParameters.put("lightVersion", true);
    TemplateComponent _parent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent linkPanel;
    if (_parent1 != null) {
      String childTemplateName = "lp";
      linkPanel = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (linkPanel == null) {
        linkPanel = new LinkPanel_HtmlTemplateComponent(_parent1, childTemplateName, linkPanelParameters);
      } else {
        linkPanel.setTemplateParameters(linkPanelParameters);
      }
    } else {
      linkPanel = new LinkPanel_HtmlTemplateComponent();
      linkPanel.setTemplateParameters(linkPanelParameters);
    }
    linkPanel.setRefName("lp");
    TemplateComponent _parent2 = builderContext.getCurrentTemplateComponent();
    if (_parent2 != null) {
      _parent2.addChildTemplateComponent(linkPanel.getTemplateName(), linkPanel);
    }
    TemplateComponent.buildTemplateComponent(linkPanel, builderContext);
    Map<String, Object> issueDescriptionParameters = new StringHashMap();
    issueDescriptionParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent _parent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueDescription;
    if (_parent3 != null) {
      // Unlike the other children, this child's name is computed from the issue by
      // ParameterUtil.getParameterString. The ref name set below stays the fixed
      // "IssueDescription".
      String childTemplateName = ParameterUtil.getParameterString("IssueDescription", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      issueDescription = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (issueDescription == null) {
        issueDescription = new IssueDescription_HtmlTemplateComponent(_parent3, childTemplateName, issueDescriptionParameters);
      } else {
        issueDescription.setTemplateParameters(issueDescriptionParameters);
      }
    } else {
      issueDescription = new IssueDescription_HtmlTemplateComponent();
      issueDescription.setTemplateParameters(issueDescriptionParameters);
    }
    issueDescription.setRefName("IssueDescription");
    // The issue is also set as the call parameter, in addition to its entry in the parameter map.
    // Only this render path does that.
    issueDescription.setCallParam((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent _parent4 = builderContext.getCurrentTemplateComponent();
    if (_parent4 != null) {
      _parent4.addChildTemplateComponent(issueDescription.getTemplateName(), issueDescription);
    }
    TemplateComponent.buildTemplateComponent(issueDescription, builderContext);
    // Tabs are rendered only when fsi is true and the issue either has comments or has at least
    // one history entry. With fsi false, the onEnter default, they are skipped even for an issue
    // with comments. hasComments is reached through the persistent class instance for "Issue".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi") && (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasComments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || !(QueryOperations.isEmpty(EntityOperations.getHistory((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      Map<String, Object> issueTabsParameters = new StringHashMap();
      issueTabsParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // printView=true is passed to the tabs child.
      issueTabsParameters.put("printView", true);
      TemplateComponent _parent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent issueTabs;
      if (_parent5 != null) {
        String childTemplateName = "IssueTabs";
        issueTabs = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (issueTabs == null) {
          issueTabs = new IssueTabs_HtmlTemplateComponent(_parent5, childTemplateName, issueTabsParameters);
        } else {
          issueTabs.setTemplateParameters(issueTabsParameters);
        }
      } else {
        issueTabs = new IssueTabs_HtmlTemplateComponent();
        issueTabs.setTemplateParameters(issueTabsParameters);
      }
      issueTabs.setRefName("IssueTabs");
      TemplateComponent _parent6 = builderContext.getCurrentTemplateComponent();
      if (_parent6 != null) {
        _parent6.addChildTemplateComponent(issueTabs.getTemplateName(), issueTabs);
      }
      TemplateComponent.buildTemplateComponent(issueTabs, builderContext);
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("plain", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Here the child is registered with the parent inside this branch, and no ref name is set.
    // Without a parent, the panel receives its parameters through its constructor instead of
    // setTemplateParameters.
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> linkPanelParameters = new StringHashMap();
    linkPanelParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    linkPanelParameters.put("FSI", false);
    linkPanelParameters.put("lightVersion", true);
    TemplateComponent _parent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent linkPanel;
    // The same reuse-or-create step as for the tags panel, under the fixed name "lp", with the
    // same FSI and lightVersion values as in renderTemplate.
    if (_parent7 != null) {
      String childTemplateName = "lp";
      linkPanel = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (linkPanel != null) {
        linkPanel.setTemplateParameters(linkPanelParameters);
      } else {
        linkPanel = new LinkPanel_HtmlTemplateComponent(_parent7, childTemplateName, linkPanelParameters);
      }
      _parent7.addChildTemplateComponent(linkPanel.getTemplateName(), linkPanel);
    } else {
      linkPanel = new LinkPanel_HtmlTemplateComponent(linkPanelParameters);
    }
    TemplateComponent.buildComponentTree(linkPanel, builderContext);
    Map<String, Object> issueDescriptionParameters = new StringHashMap();
    issueDescriptionParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent _parent8 = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueDescription;
    if (_parent8 != null) {
      // The name is computed from the issue exactly as in renderTemplate, so the lookup uses the
      // same key for the same issue. setCallParam is not called on this path.
      String childTemplateName = ParameterUtil.getParameterString("IssueDescription", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      issueDescription = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (issueDescription != null) {
        issueDescription.setTemplateParameters(issueDescriptionParameters);
      } else {
        issueDescription = new IssueDescription_HtmlTemplateComponent(_parent8, childTemplateName, issueDescriptionParameters);
      }
      _parent8.addChildTemplateComponent(issueDescription.getTemplateName(), issueDescription);
    } else {
      issueDescription = new IssueDescription_HtmlTemplateComponent(issueDescriptionParameters);
    }
    TemplateComponent.buildComponentTree(issueDescription, builderContext);
    // The same fsi, comments and history test as in renderTemplate is evaluated again, so the tree
    // gains an IssueTabs child only when the rendered output would include tabs.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi") && (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasComments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) || !(QueryOperations.isEmpty(EntityOperations.getHistory((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      Map<String, Object> issueTabsParameters = new StringHashMap();
      issueTabsParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      issueTabsParameters.put("printView", true);
      TemplateComponent _parent9 = builderContext.getCurrentTemplateComponent();
      TemplateComponent issueTabs;
      if (_parent9 != null) {
        String childTemplateName = "IssueTabs";
        issueTabs = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (issueTabs != null) {
          issueTabs.setTemplateParameters(issueTabsParameters);
        } else {
          issueTabs = new IssueTabs_HtmlTemplateComponent(_parent9, childTemplateName, issueTabsParameters);
        }
        _parent9.addChildTemplateComponent(issueTabs.getTemplateName(), issueTabs);
      } else {
        issueTabs = new IssueTabs_HtmlTemplateComponent(issueTabsParameters);
      }
      TemplateComponent.buildComponentTree(issueTabs, builderContext);
    }
  }


  private List<Entity> getMergedHistory() {
    // The issue history is turned into a list via ListSequence so it can be measured and then
    // handed on to IssueImpl.getMergedHistory.
    List<Entity> historyList = ListSequence.fromList(EntityOperations.getHistory((Entity)getTemplateParameters().get("issue"))).toListSequence();
    int historySize = QueryOperations.getSize(historyList);
    // The stored result is returned only if it is non-null and the history has not grown. For
    // example, with prevHistorySize 5 and 5 entries now, the field is returned; with 6 entries the
    // result is recomputed.
    if (this.mergedHistory != null && historySize <= prevHistorySize) {
      return this.mergedHistory;
    }
    // The local variable shadows the field of the same name. The recomputed list is returned
    // through the local, and prevHistorySize is updated to the current size.
    List<Entity> mergedHistory = IssueImpl.getMergedHistory((Entity)getTemplateParameters().get("issue"), historyList);
    prevHistorySize = historySize;
    return mergedHistory;
  }

}
