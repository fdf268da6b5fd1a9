/*
 * Renders a row of icon controls (favorite, votes, watches) for the issue held in the "issue"
 * template parameter, each as a child template component under the ref names "f", "v" and "w".
 * Draft issues get no output at all. The favorite and watch cells appear only when the current
 * user holds CREATE_WATCH_FOLDER, while the votes cell appears for every non-draft issue.
 * renderTemplate and doBuildComponentTree apply the same draft and permission checks, so they
 * produce the same set of children. The click handlers in initEventHandlers find those children by
 * ref name, change the issue's tags or votes, commit the session and send back a refresh of the
 * affected child.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every method reads the issue from the "issue" template parameter and casts it to Entity, so
 * callers must supply that key with an Entity value.
 */
public class IconProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take no controller or no parent pass null for it to TemplateComponent, so a
   * component built from a parent alone has no action controller of its own.
   */
  public IconProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IconProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IconProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IconProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * A standalone instance always uses the fixed template name "IconProperties", whatever
   * parameters it receives.
   */
  public IconProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IconProperties", templateParameters);
  }

  public IconProperties_HtmlTemplateComponent() {
    super(null, null, "IconProperties");

  }

  /**
   * Registers one click handler per child widget, looked up through FakeTemplateComponent by the
   * child ref names "f", "v" and "w" and the widget names "favorite", "vote" and "watch". These
   * ref names must match the ones set in renderTemplate, because the handlers later fetch the live
   * children under the same keys.
   */
  protected void initEventHandlers() {
    // The second function passed here returns the same CREATE_WATCH_FOLDER check that
    // renderTemplate uses to decide whether the favorite cell is drawn.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "f").getWidget("favorite").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The favorite state is a toggle on the issue's "Favorites" tag: a null tag lookup means
        // it is not a favorite yet, so the tag is added, and otherwise it is removed.
        if (EntityOperations.equals(IssueTagImpl.getTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Favorites"), null)) {
          IssueTagImpl.addTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Favorites");
        } else {
          IssueTagImpl.removeTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Favorites");
        }
        // The tag change is committed in the current transient session before child "f" is
        // refreshed, so the refresh is built after the change has been written.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The child is fetched from this component's children map under "f" and cast to
        // Favorites_HtmlTemplateComponent. The cast only holds if renderTemplate or
        // doBuildComponentTree registered a Favorites child under that key.
        Widget.addCommandResponseSafe(((Favorites_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("f")), HtmlTemplate.refresh(((Favorites_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("f"))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));
    // Unlike the favorite and watch handlers, the vote handler is registered without a permission
    // function, matching the votes cell that is rendered for every non-draft issue.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "v").getWidget("vote").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // toggleVote reports its outcome through its return value. A null result takes the
        // commit-and-refresh branch, and any other string is treated as an error message to
        // display.
        String error = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).toggleVote(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
        if (error == null) {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // After a successful vote both the votes child "v" and the watches child "w" are
          // refreshed, so the response redraws two cells.
          Widget.addCommandResponseSafe(((Votes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("v")), HtmlTemplate.refresh(((Votes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("v"))));
          Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("w"))));
        } else {
          // On a failed vote nothing is committed and only an error message is attached to this
          // component; the 3333 argument is passed through to showErrorMessage as it stands.
          Widget.addCommandResponseSafe(IconProperties_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(IconProperties_HtmlTemplateComponent.this, error, 3333));
        }
      }
    }));
    // The watch click toggles the issue's "Watched Issues" tag, and before adding the tag it may
    // first warn the user.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The warning check runs only when the issue does not yet carry "Watched Issues", that is,
        // when this click is about to add the tag.
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).hasTag("Watched Issues", ((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))))) {

          Entity u = CurrentUserResidence.getResident();
          // The tag is looked up on the current user with a third argument of true, and its watch
          // rule for that user is then read through WatchFolderImpl.
          Entity tag = IssueTagImpl.getTag(u, "Watched Issues", true);
          Entity watchRule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(u, tag);
          // A missing watch rule or an empty one triggers the warning. The warning does not stop
          // the handler, so the tag toggle below still runs in both cases.
          if (EntityOperations.equals(watchRule, null) || ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).isEmpty(watchRule)) {
            // The message is assembled as HTML text with ContentBuilder, and the builder's output
            // string becomes the error message shown on this component.
            Widget.addCommandResponseSafe(IconProperties_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(IconProperties_HtmlTemplateComponent.this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("Warning! You have no rules to notify you about ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The tag name is passed through HtmlStringUtil.html before being placed in the
                // markup.
                builderContext.append(HtmlStringUtil.html("Watched Issues"));
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append(" tag set. Go to ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                // The link target is the "userLogin" template of "User" with a "tab" query
                // parameter of 1, converted through the "typeConvertManager" bean. The finished
                // URL is escaped again for use inside the href attribute.
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("tab", 1, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                builderContext.append("\">your profile page</a>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("and check some checkboxes near it.");
                builderContext.appendNewLine();
              }
            }, false)));
          }
        }
        // The same null-lookup toggle as for favorites, applied to the "Watched Issues" tag on the
        // issue. It runs whether or not the warning above was shown.
        if (EntityOperations.equals(IssueTagImpl.getTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Watched Issues"), null)) {
          IssueTagImpl.addTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Watched Issues");
        } else {
          IssueTagImpl.removeTag(((Entity) IconProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Watched Issues");
        }
        // The session is committed before child "w" is refreshed, mirroring the favorite handler.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IconProperties_HtmlTemplateComponent.this).get("w"))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));
  }

  protected void createExecutor() {
    // Installs an InheritTransactionExecutor in the executor field inherited from
    // TemplateComponent.
    executor = new InheritTransactionExecutor();
  }

  /**
   * The component takes no extra bindings; all data comes from the "issue" template parameter.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * No work is needed before rendering, so this hook is left empty.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  /**
   * Writes one table with a single row whose cells hold the child components. Example: for a
   * non-draft issue and a user without CREATE_WATCH_FOLDER, only the votes cell is written. For a
   * draft issue nothing is written at all.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The issue is read from the current template component in the builder context, not from this
    // instance, and the draft check decides whether any output is produced.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {

      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
      builderContext.appendNewLine();
      // Indentation is raised once after the table and once after the row, and lowered twice at
      // the end, so the opening and closing tags line up.
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // This permission check must match the one in doBuildComponentTree and the favorite
      // handler's function, or the handler will look up an "f" child that was never registered.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {

        builderContext.appendIndent();
        builderContext.append("<td class=\"ico\">");
        {
          // Each child gets its own fresh parameter map holding only the issue entity.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // When a current component exists, the child built for "f" in the previous render is
          // reused and given the new parameters. Only when none exists is a new Favorites child
          // created with this component as parent. Reuse keeps the same child instance across
          // renders.
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext.getOldChildTemplateComponent("f");
            if (childTemplateComponent == null) {
              childTemplateComponent = new Favorites_HtmlTemplateComponent(currentTemplateComponent, "f", childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component the child is created standalone, without a parent, and
            // it is not registered anywhere because the check below fails for the same reason.
            childTemplateComponent = new Favorites_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name "f" is what getChild in initEventHandlers resolves, so it must be set on
          // reused and new children alike.
          childTemplateComponent.setRefName("f");
          final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_1 != null) {
            // The child is registered under its template name. The constructor above received "f"
            // as that name, so this is the same key the click handlers read.
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child renders its own markup into the same builder, inside the cell that was just
          // opened.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      // The votes cell is not guarded by a permission check, so every non-draft issue shows it.
      builderContext.append("<td class=\"ico voters\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // Same reuse-or-create pattern as the favorite cell, keyed by "v".
          childTemplateComponent = builderContext.getOldChildTemplateComponent("v");
          if (childTemplateComponent == null) {
            childTemplateComponent = new Votes_HtmlTemplateComponent(currentTemplateComponent, "v", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Votes_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("v");
        final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();

      // The watch cell repeats the favorite cell's permission check; the two checks are evaluated
      // separately.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"ico\">");
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // Same reuse-or-create pattern, keyed by "w", which both the vote and watch handlers
            // refresh.
            childTemplateComponent = builderContext.getOldChildTemplateComponent("w");
            if (childTemplateComponent == null) {
              childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, "w", childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Watches_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("w");
          final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_1 != null) {
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child tree without writing markup, under the same draft and permission conditions
   * as renderTemplate. Both methods must change together, or render and tree building will
   * disagree about which children exist.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {

      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // On this path a reused child gets the new parameters, and a new child is created with its
        // parent. Either way it is registered under its template name only when a current
        // component exists.
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("f");
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Favorites_HtmlTemplateComponent(currentTemplateComponent, "f", childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built from the parameter map alone and stays
          // unregistered.
          childTemplateComponent = new Favorites_HtmlTemplateComponent(childTemplateParameters);
        }
        // The child builds its own subtree recursively after being attached.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

      // The votes child is built unconditionally for non-draft issues, matching the unguarded
      // votes cell.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("v");
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Votes_HtmlTemplateComponent(currentTemplateComponent, "v", childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Votes_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

      // Separate "_1" variables are needed because the votes block above already declared the
      // plain names in the same scope.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {
        Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
        childTemplateParameters_1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_1;
        if (currentTemplateComponent_1 != null) {
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent("w");
          if (childTemplateComponent_1 != null) {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          } else {
            childTemplateComponent_1 = new Watches_HtmlTemplateComponent(currentTemplateComponent_1, "w", childTemplateParameters_1);
          }
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
        } else {
          childTemplateComponent_1 = new Watches_HtmlTemplateComponent(childTemplateParameters_1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
      }
    }
  }

  /**
   * Returns the previous child with this name when the current component has one, and otherwise
   * creates a new component. When there is no current component, the new one is parentless and
   * named "IconProperties".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, final String templateName, Map<String, Object> templateParameters) {

    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // This constructor takes no parameter map; the parameters are supplied by the
        // setTemplateParameters call below.
        templateComponent = new IconProperties_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IconProperties_HtmlTemplateComponent();
    }

    // Parameters are set on every path, so a reused component's old parameters are always replaced
    // by the caller's map.
    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }
}
