/*
 * Builds a printable HTML page that shows either a single issue or the list of issues that a
 * search returns. The path is chosen by whether the template parameter "issue" holds an entity.
 * onEnter resolves the data for that path. On the list path it runs the search into filterData and
 * points the back link at the Issues page. On the single-issue path it takes the title from the
 * issue and links back to that issue. renderTemplate writes the header and then one child
 * component per issue, per top hierarchy node, or for the single issue. doBuildComponentTree
 * creates the same children without writing any markup. Both read the filterData, searchRequest
 * and compactMode fields, so those must be filled before either runs.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Print_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Page title handed to the layout by fillLayoutParameters. onEnter sets it from the folder,
   * query and application name on the list path, or from the issue's own title on the single-issue
   * path.
   */
  private String title;
  /**
   * Search result that supplies the folder, the filter's input query and the issues. Only the list
   * path of onEnter assigns it, and getContext allows for it being null.
   */
  private FilterData filterData;
  /**
   * Search request that drives the search, the detail level and hierarchy mode. onEnter keeps a
   * value that is already set and only falls back to the current user's request when the field is
   * null.
   */
  private Entity searchRequest;
  /**
   * Target of both header links: the Issues page with folderId and q on the list path, or the
   * Issue page on the single-issue path.
   */
  private String backLink;
  /**
   * True when the search request's detail level is SUMMARY. It adds the compact CSS class to the
   * list and is passed to every list child as "compactMode".
   */
  private boolean compactMode;

  /**
   * Constructors differ only in whether an action controller and a parent component are supplied.
   * The two constructors without either fix the template name to "Print".
   */
  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public Print_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Print", templateParameters);
  }
  public Print_RootHtmlTemplateComponent() {
    super(null, null, "Print");
  }

  /**
   * The before-render handler recomputes compactMode on each render by comparing the search
   * request's "detailLevel" association with DetailLevelImpl.SUMMARY. Any other level, or no level
   * at all, gives false.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        compactMode = EntityOperations.equals(AssociationSemantics.<Entity>getToOne(searchRequest, "detailLevel"), DetailLevelImpl.SUMMARY.get());
      }
    };
  }

  /**
   * Passes the title to the layout, together with an "fsi" flag. The flag is true exactly when the
   * current component's "issue" parameter is a non-null entity.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    MapSequence.fromMap(templateParameters).put("fsi", !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)));
  }

  /**
   * Access is granted if the current user holds READ_ISSUE or CREATE_ISSUE. Because of ||, the
   * CREATE_ISSUE check runs only when the READ_ISSUE check fails.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // A null "issue" parameter selects the list path. Any issue entity selects the single-issue
    // path below.
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issue")), null)) {
      if (EntityOperations.equals(searchRequest, null)) {
        searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
      }
      // The folder sits in a mutable holder because the anonymous predicate below must capture a
      // final local, while its value is assigned after that local is declared.
      final Wrappers._T<Entity> folder = new Wrappers._T<Entity>(null);
      // The folder is looked up only when folderId is non-null and non-empty. Otherwise it stays
      // null and the search runs without a folder.
      if (isNotEmpty((String)getTemplateParameters().get("folderId"))) {
        folder.value = IssueFolderImpl.findById((String)getTemplateParameters().get("folderId"));
        // checkAccess receives a predicate that is true when the folder was found, plus a
        // localized message that names the requested folderId.
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return !(EntityOperations.equals(folder.value, null));
          }
        }, (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("PrintIssues_RootTemplateController.Project_with_key_{0}_is_not_found", new Object[]{
          (String)getTemplateParameters().get("folderId")
        }));
      }
      // Runs the query q, limited to the folder when one was found, against the stored search
      // request. The resulting filterData then feeds the title, the header query text and
      // getIssues.
      this.filterData = ((SearchRequestImpl)DnqUtils.getPersistentClassInstance(this.searchRequest, "SearchRequest")).search((String)getTemplateParameters().get("q"), folder.value, this.searchRequest);

      // The title is derived from the folder the search actually resolved to, not from the raw
      // folderId parameter.
      this.title = SpecialFolders.getPageTitle(this.filterData.getFolder(), (String)getTemplateParameters().get("q"), (((CentralManager)ServiceLocator.getBean("centralManager"))).getApplicationName());

      // Back link to the "Issues" template. It carries the same folderId and q, so the user
      // returns to the list this page printed.
      this.backLink = (UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{
        new QueryParameter("folderId", (String) getTemplateParameters().get("folderId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("q", (String)getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      }));
    } else {
      // Single-issue path: the title comes from the issue. The back link targets the "Issue"
      // template, passing the issue id and forwarding q under the name "query" rather than "q".
      this.title = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getTitle(((Entity)getTemplateParameters().get("issue")));
      this.backLink = UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{
        new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getId(((Entity)getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("query", (String)getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      });
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Every increaseIndent here is paired with a decreaseIndent before the matching closing tag.
    // Adding markup without keeping the pair balanced shifts the indentation of everything written
    // after it.
    builderContext.appendIndent();
    builderContext.append("<div class=\"print__content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"print__header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"print__header_back-link print__header_logo-back-link ");
    // The logo link gets the extra class print__header_logo-fsi only on the single-issue path. The
    // class attribute is closed by the quote appended just after.
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null))) {
      builderContext.append("print__header_logo-fsi");
    }
    builderContext.append("\" href=\"");
    builderContext.append(HtmlStringUtil.html(backLink));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The logo URL is read from the applicationMetaData bean on each render. Application name, URL
    // and back link are all HTML-escaped before being written into attributes.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity)ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html((((CentralManager)ServiceLocator.getBean("centralManager"))).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html((((CentralManager)ServiceLocator.getBean("centralManager"))).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" class=\"print__logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The query block appears only on the list path. Its link text is the folder's query plus a
    // space from getContext, then the filter's input query on the next line. For example, a folder
    // query Q and input "bug" print "Q " and then "bug". A missing or hidden folder prints only a
    // space.
    if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print__query\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"print__header_back-link\" href=\"");
      builderContext.append(HtmlStringUtil.html(backLink));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The current component is cast back to this class to reach the private getContext.
      builderContext.append(HtmlStringUtil.html(((Print_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getContext()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(filterData.getFilter().getInputQuery()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) {
      builderContext.appendIndent();
      // The compact and hierarchy classes are optional and separated by a literal space. When
      // neither applies, the attribute is "print__issue-list " followed by a trailing space.
      builderContext.append("<div class=\"print__issue-list ");
      if (compactMode) {
        builderContext.append("print__issue-list_compact");
      }
      builderContext.append(" ");
      // Hierarchy mode is looked up once for the CSS class and again to choose the loop below.
      // Both lookups read the same searchRequest, so they should agree.
      if (IssueRequestDataHolder.get().isHierarchyMode(searchRequest)) {
        builderContext.append("print__issue-list_hierarchy");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (IssueRequestDataHolder.get().isHierarchyMode(searchRequest)) {
        // In hierarchy mode the issue list, capped by getIssues, is turned into a tree. Only the
        // top-level nodes get a tree-view child here.
        for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(), filterData).getChildren()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("hierarchy", hierarchy);
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // The child name combines "i" with the node's issue. An existing child registered
            // under that name is reused with fresh parameters instead of being rebuilt.
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, a detached child is created with no controller, parent
            // or name.
            childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The reference name "i" and the call parameter (the node's issue) are set on the child
          // whether it is new or reused.
          childTemplateComponent.setRefName("i");
          childTemplateComponent.setCallParam(hierarchy.getIssue());
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // The child is registered under its name, which is what lets a later
            // getOldChildTemplateComponent find it again.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          // Output is flushed after each child, so every issue's markup is written out before the
          // next child is built.
          builderContext.flush();
        }
      } else {
        // Flat mode: one PrintIssuesContent child per issue, keyed by "i" and the issue. The setup
        // is otherwise the same as the hierarchy loop.
        for (Entity i : ((Print_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", i);
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{i});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("i");
          childTemplateComponent.setCallParam(i);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.flush();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Single-issue path: one child under the fixed name "PrintIssuesContent". It gets "fsi" set
      // to true and receives no "compactMode" parameter.
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("searchRequest", searchRequest);
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("fsi", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssuesContent";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintIssuesContent");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the print__content div opened at the start of this method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, with the same names, classes and parameters, but
   * writes nothing. The two methods must be changed together, or the components built here will
   * not match what renderTemplate looks up. Here, registration with the parent happens only when a
   * current component exists. Without one, the one-argument constructor is used.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) {
      if (IssueRequestDataHolder.get().isHierarchyMode(searchRequest)) {
        // getIssues re-runs the capped issue query on each call, so this walk and the one in
        // renderTemplate each fetch the list separately.
        for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(), filterData).getChildren()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("hierarchy", hierarchy);
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      } else {
        for (Entity i : ((Print_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues()) {
          TemplateComponent childTemplateComponent;
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", i);
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{i});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    } else {
      // Mirrors the single-issue branch of renderTemplate, including the fixed child name and fsi
      // set to true.
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("searchRequest", searchRequest);
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("fsi", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssuesContent";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns at most maxExportItems issues, a limit read from the applicationMetaData bean, and
   * turns them into a list. For example, with a limit of 100 and 250 matches, only the first 100
   * are printed.
   */
  private Iterable<Entity> getIssues() {
    return Sequence.fromIterable(QueryOperations.take(this.filterData.getIssues(true, true), ((Integer)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)))).toListSequence();
  }

  /**
   * Returns the folder's query followed by one space. A null filterData, a null folder or a hidden
   * folder gives an empty string plus the space, i.e. " ".
   */
  private String getContext() {
    Entity folder = (this.filterData != null) ? this.filterData.getFolder() : null;
    return ((EntityOperations.equals(folder, null) || SpecialFolders.isHidden(folder)) ? "" : ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder)) + " ";
  }


  /**
   * When the component is reached through an action controller, folderId, q and issue are read
   * from the action parameters as strings. TypeConvertManager converts them, with issue becoming
   * an Entity. Otherwise the parent class's parameters are used.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if(action!=null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("folderId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("q"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("issue"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }


  /**
   * Only null and "" count as empty. A string of spaces such as " " has length 1 and counts as not
   * empty.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
