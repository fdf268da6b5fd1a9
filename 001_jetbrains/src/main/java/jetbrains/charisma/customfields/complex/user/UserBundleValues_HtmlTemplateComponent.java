/*
 * Renders the HTML view of the users bundle entity held in template parameter "bundle". An empty
 * bundle gets a message, plus add actions when editing is allowed. Any other bundle gets a table
 * of its groups and individual users, an optional action bar, and a hidden list of all users
 * resolved from the bundle. Before each render, beforeRenderHandler resets odd and stores editable
 * from JobUtil.getEditableAndListen; editable then decides every action link and the extra table
 * column. onEnter fills in missing flags and registers a bundle listener with EventsMultiplexer;
 * update and onDestroy remove that listener. doBuildComponentTree repeats the render's branch
 * tests so the UserLogin children it builds match the users that renderTemplate draws.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.user2.UserLogin_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose state is a few flags set around rendering, plus the listener registered
 * for the current bundle entity.
 */
public class UserBundleValues_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by beforeRenderHandler before each render and read many times inside renderTemplate. It
   * decides whether action links, the second column and the remove cells are emitted, so the
   * table's shape follows it.
   */
  private boolean editable;
  /**
   * Row-parity toggle used by isOdd and resetOdd. beforeRenderHandler resets it to true, so parity
   * restarts on each render.
   */
  private boolean odd;
  /**
   * Listener created by JobUtil.createBundleListener for the bundle current when addListener ran.
   * removeListener detaches it from whatever entity "bundle" holds at that moment, which is why
   * update removes it before replacing the parameter.
   */
  private IEntityListener<Entity> bundleListener;

  /**
   * Child form with no action controller; the parent and template name come from the caller.
   */
  public UserBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public UserBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form that fixes the template name to "UserBundleValues" and leaves both controller
   * and parent null.
   */
  public UserBundleValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserBundleValues", templateParameters);
  }

  /**
   * Same as the map form, but without template parameters.
   */
  public UserBundleValues_HtmlTemplateComponent() {
    super(null, null, "UserBundleValues");
  }

  /**
   * Installs the hook that runs before each render, so editable and odd are fresh when
   * renderTemplate reads them.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Resets parity so any alternation during this render starts from the same state, whatever
        // an earlier render left behind.
        odd = true;
        // The bundle is read from template parameters on every render, so a bundle swapped in by
        // update is seen here. The component itself is passed in as well as the entity. The result
        // is cached in editable for the rest of this render.
        editable = JobUtil.getEditableAndListen(((Entity) getTemplateParameters().get("bundle")), UserBundleValues_HtmlTemplateComponent.this);
      }
    };
  }

  /**
   * Runs when the component is entered, before renderTemplate reads the flags. It defaults them
   * and attaches the bundle listener.
   */
  protected void onEnter() {
    // renderTemplate unboxes canCopy and canMerge with a (Boolean) cast. Putting false here when a
    // flag is absent keeps those casts from meeting null, which would throw NullPointerException
    // on unboxing.
    if (getTemplateParameters().get("canMerge") == null) {
      getTemplateParameters().put("canMerge", false);
    }
    if (getTemplateParameters().get("canCopy") == null) {
      getTemplateParameters().put("canCopy", false);
    }
    // Registers only when a bundle is present; see addListener.
    addListener();
  }

  @Override
  protected void onDestroy() {
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the whole markup through builderContext, and its output forks on two tests. First,
   * whether the bundle is empty: a message and optional add list, or an action bar plus tables.
   * Second, inside the non-empty branch, whether getUsers returns any users: a hidden paragraph,
   * or a hidden table of UserLogin children. Nested tags keep indent balanced by pairing each
   * increaseIndent with a decreaseIndent.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and this component's full labeled input name
    // for "usersBundleValues". It is registered as the refresh element id so a later refresh can
    // find this block.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundleValues")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing below is emitted, not even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "usersBundleValues"; the action links
    // below use the same pattern with their own names.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersBundleValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The div id is built with checkId from the same name used for the refresh id above. Both
    // paths start from the same inputs.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersBundleValues")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isEmpty is asked of the UsersBundleImpl persistent instance for the "UsersBundle" type, with
    // the bundle entity passed back in. Its answer chooses between the empty-bundle message and
    // the tables branch. doBuildComponentTree makes the same test.
    if (((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).isEmpty(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"empty-users-bundle\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Users_bundle_is_empty", builderContext, new Object[]{});
      // Editable empty bundle: a list of ways to fill it. Otherwise only a no-rights message
      // follows.
      if (editable) {
        builderContext.appendIndent();
        // Appends an empty string between the indent and the newline, so the line holds only
        // indentation before the next message.
        builderContext.append("");
        builderContext.appendNewLine();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.You_may_perform_the_following_actions", builderContext, new Object[]{});
        builderContext.appendIndent();
        builderContext.append("<ul>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p class=\"bold\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Add_users_group_{Add}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addGroupWhenEmptyLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 holds the bundle converted to a string by the typeConvertManager bean,
            // HTML-escaped for the attribute. The add and remove links in both branches carry the
            // bundle the same way.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The bundle entity is part of the checkId key along with the link name, so the id
            // differs per bundle; the copy links below key on the name alone.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupWhenEmptyLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append("yt-link-action\"");
            builderContext.append(" href=\"");
            builderContext.append("javascript:void(0)");
            builderContext.append("\">");
            // The visible link text is the shared "General.Add" message, escaped because
            // localizedMsg returns plain text rather than writing markup.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Add", new Object[]{})));
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Add_individual_user_{Add}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIndividualWhenEmptyLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIndividualWhenEmptyLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append("yt-link-action\"");
            builderContext.append(" href=\"");
            builderContext.append("javascript:void(0)");
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Add", new Object[]{})));
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // The (Boolean) cast relies on onEnter having stored false when the caller gave no
        // canCopy; a null here would throw on unboxing.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<p>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Add_users_from_another_bundle_to_this_bundle_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle")})));
              builderContext.append("\"");
              builderContext.append(" class=\"");
              builderContext.append("yt-link-action\"");
              builderContext.append(" href=\"");
              builderContext.append("javascript:void(0)");
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Add", new Object[]{})));
              builderContext.append("</a>");
            }
          }});
          builderContext.append("</p>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.You_have_no_rights_to_modify_it", builderContext, new Object[]{});
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Non-empty bundle: an action bar is emitted above the table only when editable, holding
      // add-group and add-user links and then the optional copy and merge links.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"table__action-before\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addGroupLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("yt-link-action\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Add_Group", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIndividualLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIndividualLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("yt-link-action\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Add_User", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // "copyValuesFromBundle2" is a different ref name from the empty branch's
        // "copyValuesFromBundle". Only one of the two branches renders on a given pass, but the
        // names stay distinct.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The title text passes builderContext as the only message argument, and the result is
          // escaped because it goes into an attribute.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Copy_users_from_another_bundle", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("yt-link-action\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Cope_Users", builderContext, new Object[]{});
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        // Merge is offered only here, in the editable non-empty branch; the empty-bundle branch
        // never renders a merge link. The cast relies on onEnter's default, as with canCopy.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Merge_this_bundle_into_another", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("yt-link-action\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Merge", new Object[]{})));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Main table: one row per group, then one row per individual user, all in one tbody.
      builderContext.append("<table class=\"");
      builderContext.append("table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col");
      builderContext.append(" span=\"");
      builderContext.append("1\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      // The 20% column exists only when editable, matching the extra header cell and the per-row
      // remove cells, so every row has the same cell count as the header.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col");
        builderContext.append(" width=\"");
        builderContext.append("20%\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.Groups_and_Users", builderContext, new Object[]{});
      builderContext.append("</th>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>");
        // The second header cell holds a non-breaking space so the cell is not empty.
        builderContext.append("&nbsp;");
        builderContext.append("</th>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Rows follow the bundle's "groups" to-many association; the double cast turns the raw
      // Iterable into Iterable<Entity>. Each row holds a name link to EditGroup, a user-count link
      // and, when editable, a remove link.
      for (final Entity g : (Iterable<Entity>) (Iterable) AssociationSemantics.getToMany((((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))), "groups")) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        builderContext.append("align-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Edit_group", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The group name is read with UserGroupImpl.getAllUsersGroupNameInLocale() as its default,
        // and that same value is both the EditGroup "name" query parameter and the link text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get((g), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((g), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.View_users", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("table__count\"");
        builderContext.append(" href=\"");
        // allUsersGroup is read as a Boolean and unboxed. When true, the Users link gets an empty
        // QueryParameter array. When false, it gets groupName set to the group's name. For a group
        // named "dev" the query carries groupName=dev, while the all-users group links with no
        // filter at all.
        builderContext.append(HtmlStringUtil.html((((Boolean) PrimitiveAssociationSemantics.get((g), "allUsersGroup", Boolean.class, null)).booleanValue() ? (UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[0])) : (UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{new QueryParameter("groupName", PrimitiveAssociationSemantics.get((g), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues._{0}_users", builderContext, new Object[]{QueryOperations.getSize(((UserGroupImpl) DnqUtils.getPersistentClassInstance((g), "UserGroup")).getUsers((g)))});
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // Remove cell: present only when editable, matching the 20% column declared above.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(" class=\"");
          builderContext.append("align-right\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeGroupLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          // p1 carries the group next to p0's bundle, so the remove link names both the bundle and
          // the group it removes. The checkId key below includes both entities as well.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((g))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeGroupLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), (g)})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Remove_group_from_bundle", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.UnassignGroup", builderContext, new Object[]{});
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // Individual users follow the groups in the same tbody, taken from the "individuals"
      // association, so a user who is also in a listed group still gets a row of their own here.
      for (final Entity u : (Iterable<Entity>) (Iterable) AssociationSemantics.getToMany((((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))), "individuals")) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        builderContext.append("align-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Edit_user", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The login is read with default "<no user>", and that value becomes the EditUser "login"
        // query parameter. The link text comes instead from UserImpl.getVisibleName, so text and
        // parameter can differ.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter[]{new QueryParameter("login", PrimitiveAssociationSemantics.get((u), "login", String.class, "<no user>"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((u), "User")).getVisibleName((u))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(" class=\"");
          builderContext.append("align-right\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeUserLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          // As for groups, p1 names the user to remove, and the id key combines the link name, the
          // bundle and this user.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((u))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUserLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), (u)})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserBundleValues.Remove_user_from_bundle", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.UnassignUser", builderContext, new Object[]{});
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("block-delimiter\"");
      builderContext.append("></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The "viewAllAssignees" link is emitted whether or not editable, placed between two
      // delimiter divs above the assignee list.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewAllAssignees"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewAllAssignees")})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("yt-link-action\"");
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"");
      builderContext.append("arrow-r_link_small\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.View_all_assigned_users", builderContext, new Object[]{});
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("block-delimiter\"");
      builderContext.append("></div>");
      builderContext.appendNewLine();
      // getSize of UsersBundleImpl.getUsers for the bundle decides between a hidden paragraph,
      // when the size is zero or less, and a hidden table. Both forms use the fixed id
      // allAssigneesTable and the class hidden. doBuildComponentTree repeats this test so children
      // exist only when the table is drawn.
      if (QueryOperations.getSize(((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getUsers(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) <= 0) {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(" id=\"");
        builderContext.append("allAssigneesTable\"");
        builderContext.append(" class=\"");
        builderContext.append("hidden\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues.No_users_assigned", builderContext, new Object[]{});
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<table");
        builderContext.append(" id=\"");
        builderContext.append("allAssigneesTable\"");
        builderContext.append(" class=\"");
        builderContext.append("table-light hidden\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The header shows the locale's all-users group name, HTML-escaped, with the total count
        // beside it.
        builderContext.append(HtmlStringUtil.html(UserGroupImpl.getAllUsersGroupNameInLocale()));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"");
        builderContext.append("table__count\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleValues._{0}_total", builderContext, new Object[]{QueryOperations.getSize(((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getUsers(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))});
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Rows come from getSortedUsers(true, bundle), and each user's cell is filled by a
        // UserLogin child component rather than by inline markup.
        for (Entity u : ((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getSortedUsers(true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(" class=\"");
          builderContext.append("align-left\"");
          builderContext.append(">");
          // Fresh parameters for each user; the child reads the user from the "user" key.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", u);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserLogin";
            // The framework is asked for a child left over from an earlier render under the name
            // "UserLogin". If one exists it gets the new parameters instead of a new child being
            // built. Every user uses the same child name.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserLogin_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, a child is built with no controller, parent or template
            // name, only the parameters.
            childTemplateComponent = new UserLogin_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }

          // Sets the ref name to "UserLogin" whichever path created the child.
          childTemplateComponent.setRefName("UserLogin");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // The child is registered on the current component under its template name; when there
            // is no current component it is built but not attached.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Writes the child's markup at this point, inside the open td, which is closed right
          // after.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }

    }
    // Closes the outer div opened at the top. Both the empty and non-empty branches reach this
    // point, so the outer div is always closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without emitting markup. It repeats the isEmpty and getUsers
   * size tests of renderTemplate and walks the same getSortedUsers(true, bundle) sequence, so a
   * UserLogin child is prepared for each row that render will draw.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // child components exist only for the all-assignees table of a non-empty bundle
    if (((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).isEmpty(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
    } else {
      // Zero users means render emits only the paragraph, so no children are needed here either.
      if (QueryOperations.getSize(((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getUsers(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) <= 0) {
      } else {
        for (Entity u : ((UsersBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "UsersBundle")).getSortedUsers(true, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("user", u);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserLogin";
            // A child left over under "UserLogin" is reused with new parameters; otherwise one is
            // created with this component as parent.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new UserLogin_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registration happens here only when there is a current component, as in
            // renderTemplate.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // With no current component, this path uses the map-only constructor, not the
            // four-argument null form renderTemplate uses.
            childTemplateComponent = new UserLogin_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses into the child's own tree building.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Flips odd and returns the new value. After the reset to true, successive calls return false,
   * true, false and so on, which suits alternating row styles.
   */
  private boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Resets parity to true and returns an empty string, so calling it where output is expected
   * appends nothing.
   */
  private String resetOdd() {
    odd = true;
    return "";
  }

  /**
   * Reports the value computed by the last beforeRenderHandler run; before the first render it is
   * false, the field default.
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Points the component at a bundle and always queues a refresh, even when the bundle is
   * unchanged. Listeners are swapped only when EntityOperations.equals reports a different entity,
   * so repeated updates with the same bundle leave registration as it is.
   */
  public void update(Entity newBundle) {
    if (!(EntityOperations.equals(((Entity) getTemplateParameters().get("bundle")), newBundle))) {
      // Must come before put, because removeListener reads the "bundle" parameter to find the
      // entity the listener was attached to; after the put it would look on the new bundle
      // instead.
      removeListener();
      getTemplateParameters().put("bundle", newBundle);
      // addListener creates a listener for the new bundle, or skips when newBundle is null.
      addListener();
    }
    // HtmlTemplate.refresh(this) builds the refresh response, which Widget.addCommandResponseSafe
    // adds to the current command's responses.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Attaches a new listener for the current bundle. A null bundle, tested through
   * EntityOperations.equals, leaves bundleListener unchanged and registers nothing.
   */
  private void addListener() {
    if (!(EntityOperations.equals(((Entity) getTemplateParameters().get("bundle")), null))) {
      // The listener is built for this component and this bundle and kept in the field so
      // removeListener can detach the same instance later.
      bundleListener = JobUtil.createBundleListener(this, ((Entity) getTemplateParameters().get("bundle")));
      EventsMultiplexer.getInstance().addListener(((Entity) getTemplateParameters().get("bundle")), bundleListener);
    }
  }

  /**
   * Detaches only when a listener was ever created, and uses the bundle currently in template
   * parameters as the entity to detach from.
   */
  private void removeListener() {
    if (bundleListener != null) {
      EventsMultiplexer.removeListenerSafe(((Entity) getTemplateParameters().get("bundle")), bundleListener);
    }
  }


}
