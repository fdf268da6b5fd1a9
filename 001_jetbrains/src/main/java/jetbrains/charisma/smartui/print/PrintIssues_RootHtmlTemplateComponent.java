/*
 * Renders a printable list of the issues matched by a search query, optionally limited to one
 * folder. initTemplateParameters copies the request values folderId and q into template
 * parameters. onEnter then resolves the folder, runs the search through the user's search request
 * and derives the page title, keeping the results in fields. renderTemplate and
 * doBuildComponentTree walk the same capped issue list and attach one
 * PrintIssueContent_HtmlTemplateComponent child per issue, reusing a child from an earlier build
 * when one exists under the same name. Both read filterData, which only onEnter assigns.
 */
package jetbrains.charisma.smartui.print;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssues_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Page title computed in onEnter and handed to the layout through fillLayoutParameters.
   */
  private String title;
  /**
   * Search result set by onEnter; rendering and component-tree building read the issues from it.
   */
  private FilterData filterData;
  /**
   * Set to true by the before-render handler registered in initEventHandlers.
   */
  private boolean descriptionExpanded;
  /**
   * Search request entity; if it is still null on entering, onEnter fills it with the current
   * user's search request.
   */
  private Entity searchRequest;
  /**
   * The constructors differ only in which of action controller, parent, name and parameters they
   * pass on; those taking no name use PrintIssues.
   */
  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssues", templateParameters);
  }

  public PrintIssues_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssues");
  }

  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        descriptionExpanded = true;
      }
    };
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // bodyClass is always issueList, while title is whatever onEnter computed, so it stays null if
    // onEnter has not run.
    MapSequence.fromMap(templateParameters).put("bodyClass", "issueList");
    MapSequence.fromMap(templateParameters).put("title", title);
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when the current user holds either READ_ISSUE or CREATE_ISSUE; the
    // CREATE_ISSUE check is skipped once READ_ISSUE passes.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    if (EntityOperations.equals(this.searchRequest, null)) {
      this.searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    }
    final Wrappers._T<Entity> folder = new Wrappers._T<Entity>(null);
    // The folder is looked up only for a non-empty folderId; otherwise folder stays null and null
    // is passed to search as the folder.
    if (isNotEmpty_11bplr_a0c0d(((String) this.getTemplateParameters().get("folderId")))) {
      folder.value = IssueFolderImpl.findById(((String) this.getTemplateParameters().get("folderId")));
      // checkAccess gets a condition that holds only when the folder was found, together with the
      // message to use when it does not.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return !EntityOperations.equals(folder.value, null);
        }
      }, "Project with key [" + ((String) this.getTemplateParameters().get("folderId")) + "] is not found.");
    }
    // The query q is passed to search as read from the parameters, which may be null, along with
    // the folder and the search request entity.
    this.filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(this.searchRequest, "SearchRequest")).search(((String) this.getTemplateParameters().get("q")), folder.value, this.searchRequest);
    // The title uses the folder that the search result reports rather than the folderId parameter,
    // plus the query and the application name.
    this.title = SpecialFolders.getPageTitle(this.filterData.getFolder(), ((String) this.getTemplateParameters().get("q")), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL comes from the applicationMetaData bean and is HTML-escaped, as is every
    // attribute value written into this img tag.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(125));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // At most maxExportItems issues are taken from the search result. For example, a limit of 50
    // with 120 matches prints only the first 50.
    for (Entity issue : Sequence.fromIterable(QueryOperations.take(this.filterData.getIssues(true, true), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)).intValue())).toListSequence()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"issueContainer clearfix ");
      // Resolved issues get an extra resolved class on their container; the trailing space in the
      // class string keeps it apart from clearfix.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A fresh parameter map per issue carries the issue, with fsi set to false, into the child.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", issue);
      childTemplateParameters.put("fsi", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if ((currentTemplateComponent != null)) {
        // The child name is built from the prefix i and the issue, which lets
        // getOldChildTemplateComponent find a component kept under that name from an earlier
        // build. A match is given the new parameters instead of being recreated.
        String childTemplateName = ParameterUtil.getParameterString("i", issue);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if ((childTemplateComponent == null)) {
          childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is nothing to reuse from, so a standalone child is
        // created and given the parameters directly.
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("i");
      childTemplateComponent.setCallParam(issue);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if ((currentTemplateComponent1 != null)) {
        // The child is registered with whichever component is current at this point, keyed by its
        // template name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The builder is flushed once per issue, right after that issue's closing div.
      builderContext.flush();
    }
  }

  /**
   * Builds the same child components as renderTemplate without writing markup: the same issue cap,
   * names and parameters, the same reuse of old children, and registration with the current
   * component when there is one.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity issue : Sequence.fromIterable(QueryOperations.take(this.filterData.getIssues(true, true), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)).intValue())).toListSequence()) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", issue);
      childTemplateParameters.put("fsi", false);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if ((currentTemplateComponent != null)) {
        String childTemplateName = ParameterUtil.getParameterString("i", issue);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if ((childTemplateComponent != null)) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // folderId and q are read from the action's request parameters and converted to String
      // through the typeConvertManager bean.
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("folderId")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("q")), String.class.getName()));
      return rootMap;
    }
    // Without an action controller, the parameters come from the base class instead.
    return super.initTemplateParameters();
  }

  /**
   * True only for a non-null string of at least one character: null and a zero-length string give
   * false, and "x" gives true.
   */
  public static boolean isNotEmpty_11bplr_a0c0d(String s) {
    return s != null && s.length() > 0;
  }
}
