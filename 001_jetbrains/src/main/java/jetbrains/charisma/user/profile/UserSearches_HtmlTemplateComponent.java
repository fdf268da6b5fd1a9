/*
 * Renders a user's profile sidebar of issue searches as HTML and builds the matching tree of child
 * components. The before-render handler loads two lists into fields: the user's groups, and the
 * projects where the user is an assignee. renderTemplate and doBuildComponentTree both read those
 * fields. renderTemplate writes a main list with two predefined searches (issues reported by the
 * user and issues voted for by the user), hands the user's saved searches to a Searches child, and
 * adds a projects list and a groups list only when each is non-empty. doBuildComponentTree creates
 * or reuses the same child components without writing markup, and onEnter supplies a missing
 * allowRegularUiUpdate flag, which both paths unbox.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "UserSearches" when no other name is given. It expects a "user" entity
 * in its template parameters and also reads an "onWatchFolderSaveOrDelete" callback and the
 * allowRegularUiUpdate flag, which it passes on to the saved-searches child.
 */
public class UserSearches_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Groups of the "user" parameter, sorted by name. The before-render handler assigns this field,
   * so it stays null until that handler has run once. It drives the groups section, which is
   * skipped when the list is empty.
   */
  private Iterable<Entity> groups;
  /**
   * Projects whose assignees include the "user" parameter, sorted by name. It is filled together
   * with groups in the before-render handler and read both when rendering and when building the
   * component tree, so both paths see the same projects.
   */
  private Iterable<Entity> projects;

  /**
   * Child constructor: attaches the component to a parent under the given template name, with
   * parameters and no action controller.
   */
  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters; the parent and template name are passed through and the
   * action controller is left null.
   */
  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller, with no parent component.
   */
  public UserSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full constructor taking both an action controller and a parent; the other constructors reach
   * the same superclass constructor with null for whichever they omit.
   */
  public UserSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that fixes the template name to "UserSearches" and takes only the
   * parameter map.
   */
  public UserSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSearches", templateParameters);
  }

  /**
   * Standalone constructor with the "UserSearches" template name and no parameters.
   */
  public UserSearches_HtmlTemplateComponent() {
    super(null, null, "UserSearches");
  }

  /**
   * Only stores the handler here; nothing is queried until the framework invokes
   * beforeRenderHandler, so groups and projects stay null before that call.
   */
  protected void initEventHandlers() {
    // Before rendering, collect the user's groups and the projects the user is an assignee of, both sorted by name
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Follows the user's "groups" to-many link and sorts by the UserGroup name property.
        // toListSequence collects the result into a list, so the emptiness check, the size count
        // and the loop in renderTemplate all read the same items instead of separate query
        // results.
        UserSearches_HtmlTemplateComponent.this.groups = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany((Entity) UserSearches_HtmlTemplateComponent.this.getTemplateParameters().get("user"), "groups"), "UserGroup", new SortByProperty(null, "name", true))).toListSequence();
        // Starts from every Project entity and keeps those whose assignees contain the user, so
        // the cost grows with the total number of projects rather than with the user's own
        // projects. The kept projects are then sorted by name and collected into a list like the
        // groups.
        UserSearches_HtmlTemplateComponent.this.projects = Sequence.fromIterable(QueryOperations.query(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Membership test against the unsorted assignee collection; order does not matter for
            // contains, so the unsorted variant is enough here.
            return QueryOperations.contains(IssueAssigneeService.getUnsortedAssignees(it), (Entity) UserSearches_HtmlTemplateComponent.this.getTemplateParameters().get("user"));
          }
        }), "Project", new SortByProperty(null, "name", true))).toListSequence();
      }
    };
  }

  /**
   * Sets allowRegularUiUpdate to false when the caller left it out. renderTemplate casts this
   * value to Boolean and unboxes it in several places, and unboxing null throws
   * NullPointerException, so this default keeps those checks working. A value the caller passed
   * explicitly is left as it is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the whole panel in one pass: the outer div, the main list, the saved searches, the
   * optional projects list, the optional groups list, and the closing div. Each increaseIndent is
   * matched by a decreaseIndent before its closing tag, so the output nests evenly. Keep that
   * pairing when adding or removing a section.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter when one is present; otherwise it falls back to
    // the component's full labeled name for "userSearches". That id is registered as the refresh
    // element before the hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true the method stops here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for the element, and
    // addTemplateParamAttributes then adds the template parameter attributes to the same tag.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSearches"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId with the labeled name as its fallback and is HTML-escaped
    // before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainSideBar"))));
    builderContext.append("\"");
    // This main sidebar is always written, unlike the projects and groups sidebars, which depend
    // on their lists.
    builderContext.append(" class=\"vert-list active\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mSideBarTitleDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mSideBarTitleDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"vert-list-title\"");
    // The title is an anchor with a no-op javascript href, so clicking it does not navigate away.
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"arrow-r_grey\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The heading text is the localized "UserSearches.Main" message, which
    // localizedMsgForTemplateContent writes straight into the builder.
    builderContext.append("<span class=\"vert-list-title-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.Main", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The three conditionals choose the counter style from allowRegularUiUpdate. With false the
    // attribute becomes "vert-list-title-counter sb-border2 ", and with true it becomes "
    // ring-tabs__btn__counter". The two separating spaces are written in either case.
    builderContext.append("<span class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("vert-list-title-counter");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("sb-border2");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("ring-tabs__btn__counter");
    }
    // The counter is the literal 2, matching the two predefined searches written below (reported
    // and voted). Adding or removing one of them means changing this number as well.
    builderContext.append("\">2</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // List that holds the two predefined search rows; each row's markup comes from its child
    // component.
    builderContext.append("<ul class=\"vert-list-content vert-filter-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Parameters for the reported-issues child: a localized label, a title, a query built with
      // QueryBuilder.appendBy for the user, and the user entity itself.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Reported", builderContext));
      // The title uses the "by me" wording when the viewed user equals the current resident user.
      // Otherwise the user's fullName is HTML-escaped and substituted into the {0} message, with
      // null as the fallback if fullName is unset.
      childTemplateParameters.put("title", (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_reported_by_me", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_reported_by_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)))));
      childTemplateParameters.put("query", new QueryBuilder().appendBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      // Reuse pattern shared by every child in this method. If there is a current component, the
      // child kept from the previous build under the same name is looked up and gets the new
      // parameters; if none is found, a new child bound to the current component is created.
      // Without a current component a detached instance is made.
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateNameToUse = "reportedPredefinedSearch";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateNameToUse);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, childTemplateNameToUse, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set after the instance is chosen, so reused and newly created children
      // both carry it.
      childTemplateComponent.setRefName("reportedPredefinedSearch");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered on the current component under its template name before it is
        // built; with no current component it is built without a parent entry.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's markup into the same builder context, at the indentation currently in
      // effect inside the list.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Same steps as the reported search, except that QueryBuilder.appendVoter selects the issues
      // the user voted for, the messages use the voted keys, and the child is named
      // votedPredefinedSearch.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Voted", builderContext));
      childTemplateParameters1.put("title", (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_voted_by_me", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_voted_by_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)))));
      childTemplateParameters1.put("query", new QueryBuilder().appendVoter((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
      childTemplateParameters1.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent childTemplateComponent1 = null;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        // This name matches the one doBuildComponentTree uses, so both paths look up the same kept
        // instance.
        String childTemplateNameToUse1 = "votedPredefinedSearch";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent2, childTemplateNameToUse1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new PredefinedSearch_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("votedPredefinedSearch");

      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // An empty string followed by a newline writes a blank indented line between sections; it does
    // not change the HTML structure.
    builderContext.append("");
    builderContext.appendNewLine();
    {
      // Parameters for the saved-searches child: no folder, hideProjects set to true, and the
      // user, the save-or-delete callback and the allowRegularUiUpdate flag passed through from
      // this component. Because onEnter supplies the flag, the child receives false rather than
      // null when the caller gave none.
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("folder", null);
      childTemplateParameters2.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
      childTemplateParameters2.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters2.put("hideProjects", true);
      childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent childTemplateComponent2 = null;
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        // The child name "s" is also used in doBuildComponentTree; reuse finds the earlier
        // instance by this name, so the two strings have to stay equal.
        String childTemplateNameToUse2 = "s";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse2);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new Searches_HtmlTemplateComponent(currentTemplateComponent4, childTemplateNameToUse2, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new Searches_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("s");

      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The projects section is written only when the before-render handler found at least one
    // project; with none, neither the sidebar div nor its title appears. The field is read through
    // the current component, and the cast requires that component to be a UserSearches component.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"vert-list active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"vert-list-title\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"arrow-r_grey\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"vert-list-title-text\">");
      // The heading switches between the My_Projects and User_Projects messages, depending on
      // whether the viewed user is the current resident user.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.My_Projects", builderContext);
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.User_Projects", builderContext);
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The tooltip is the localized Number_of_projects message, written directly inside the title
      // attribute.
      builderContext.append("<span title=\"");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.Number_of_projects", builderContext);
      builderContext.append("\" class=\"");
      // Same counter style rule as in the main sidebar: two classes when the flag is false, and
      // the ring counter class when it is true.
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("vert-list-title-counter");
      }
      builderContext.append(" ");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("sb-border2");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("ring-tabs__btn__counter");
      }
      builderContext.append("\">");
      // Unlike the main counter, this count is computed from the list size: three matching
      // projects display 3, and the number is HTML-escaped on output.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(projects)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"vert-list-content vert-filter-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One PredefinedSearch row per project, in name order. Every row is built under the child
      // name projectSearch.
      for (Entity project : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects) {
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters3 = new StringHashMap();
          // A project without a name falls back to IssueFolderImpl.getNullName(). The query from
          // appendProject selects issues of that project, and the project entity itself is passed
          // along as well.
          childTemplateParameters3.put("name", PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          childTemplateParameters3.put("query", new QueryBuilder().appendProject(project).toQuery());
          childTemplateParameters3.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters3.put("project", project);
          TemplateComponent childTemplateComponent3 = null;
          TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent6 != null) {
            String childTemplateNameToUse3 = "projectSearch";
            childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse3);
            if (childTemplateComponent3 == null) {
              childTemplateComponent3 = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent6, childTemplateNameToUse3, childTemplateParameters3);
            } else {
              childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
            }
          } else {
            childTemplateComponent3 = new PredefinedSearch_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
          }
          childTemplateComponent3.setRefName("projectSearch");

          TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent7 != null) {
            currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
        }
        // The newline after each child puts every project row on its own output line.
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Groups section, written only when the user belongs to at least one group. Its rows are plain
    // markup rather than child components, which is why doBuildComponentTree builds nothing for
    // groups.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groups))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"vert-list active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"vert-list-title\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"arrow-r_grey\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"vert-list-title-text\">");
      // The heading switches between the My_Groups and User_Groups messages in the same way as the
      // projects heading.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.My_Groups", builderContext);
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.User_Groups", builderContext);
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span title=\"");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSearches.Number_of_groups", builderContext);
      builderContext.append("\" class=\"");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("vert-list-title-counter");
      }
      builderContext.append(" ");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("sb-border2");
      }
      builderContext.append(" ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("ring-tabs__btn__counter");
      }
      builderContext.append("\">");
      // Group count shown in the counter; for example, a user in two groups shows 2.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(groups)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"vert-list-content vert-filter-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity group : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groups) {
        builderContext.appendIndent();
        // Each group becomes one list item, whose content is either a link or plain text.
        builderContext.append("<li class=\"vert-list-item vert-list-item_profile\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Whether a row is a link depends on the current resident user having READ_USERGROUP. The
        // check does not involve the group, so every row in one render takes the same branch. The
        // user's persistent User class instance is fetched in order to call hasPermission.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries the group converted to a string by the typeConvertManager bean. The id is
          // produced by checkId, which receives the group as an extra argument alongside the
          // labeled name.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(group)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupLink"), group)));
          builderContext.append("\"");
          builderContext.append(" class=\"vert-list-value\"");
          builderContext.append(" href=\"");
          // The href points at the EditGroup template with a name query parameter. A group without
          // a name uses the localized all-users group name, both in the URL and in the link text.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span class=\"vert-list-value\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer userSearches div opened at the start, bringing the indentation back to
    // where this component began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML. It creates or reuses the same children
   * as renderTemplate: the reported and voted predefined searches, the saved-searches child "s",
   * and one projectSearch per project. Parameters are computed the same way, so a change to a
   * child's parameters in renderTemplate has to be made here too.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters4 = new StringHashMap();
      childTemplateParameters4.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Reported", builderContext));
      // Same title rule as in renderTemplate: "by me" wording for the current resident user,
      // otherwise the escaped fullName goes into the {0} message.
      childTemplateParameters4.put("title", (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_reported_by_me", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_reported_by_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)))));
      childTemplateParameters4.put("query", new QueryBuilder().appendBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
      childTemplateParameters4.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent childTemplateComponent4 = null;
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent8 != null) {
        String childTemplateNameToUse4 = "reportedPredefinedSearch";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse4);
        // The reuse check is written the other way round but has the same outcome: a kept child
        // gets the new parameters, and otherwise a new child is created. The child is added to the
        // current component only inside this branch.
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent8, childTemplateNameToUse4, childTemplateParameters4);
        }
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        // Without a current component, the detached child is created with the parameters-only
        // constructor and is not added to any parent.
        childTemplateComponent4 = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters4);
      }
      // buildComponentTree continues into the child's own tree instead of writing markup.
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters5 = new StringHashMap();
      // Voted search, built with appendVoter under the name votedPredefinedSearch, so it pairs
      // with the instance renderTemplate uses.
      childTemplateParameters5.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Voted", builderContext));
      childTemplateParameters5.put("title", (EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_voted_by_me", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSearches.Issues_voted_by_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "fullName", String.class, null)))));
      childTemplateParameters5.put("query", new QueryBuilder().appendVoter((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")).toQuery());
      childTemplateParameters5.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent childTemplateComponent5 = null;
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        String childTemplateNameToUse5 = "votedPredefinedSearch";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse5);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent9, childTemplateNameToUse5, childTemplateParameters5);
        }
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    }
    {
      // Saved-searches child with the same parameters as in renderTemplate: no folder, projects
      // hidden, and the user, callback and flag passed through.
      Map<String, Object> childTemplateParameters6 = new StringHashMap();
      childTemplateParameters6.put("folder", null);
      childTemplateParameters6.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
      childTemplateParameters6.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      childTemplateParameters6.put("hideProjects", true);
      childTemplateParameters6.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent childTemplateComponent6 = null;
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent10 != null) {
        String childTemplateNameToUse6 = "s";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse6);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        } else {
          childTemplateComponent6 = new Searches_HtmlTemplateComponent(currentTemplateComponent10, childTemplateNameToUse6, childTemplateParameters6);
        }
        currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      } else {
        childTemplateComponent6 = new Searches_HtmlTemplateComponent(childTemplateParameters6);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    }
    // Builds one projectSearch child per project in the list filled by the before-render handler;
    // when the user is assignee of no project, no such children are built.
    if (!(QueryOperations.isEmpty(((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects))) {
      for (Entity project : ((UserSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects) {
        {
          Map<String, Object> childTemplateParameters7 = new StringHashMap();
          // Parameters match renderTemplate's: the name with the null-name fallback, the project
          // query, the user and the project.
          childTemplateParameters7.put("name", PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          childTemplateParameters7.put("query", new QueryBuilder().appendProject(project).toQuery());
          childTemplateParameters7.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
          childTemplateParameters7.put("project", project);
          TemplateComponent childTemplateComponent7 = null;
          TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent11 != null) {
            String childTemplateNameToUse7 = "projectSearch";
            childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateNameToUse7);
            if (childTemplateComponent7 != null) {
              childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
            } else {
              childTemplateComponent7 = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent11, childTemplateNameToUse7, childTemplateParameters7);
            }
            currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
          } else {
            childTemplateComponent7 = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters7);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
        }
      }
    }
  }
}
