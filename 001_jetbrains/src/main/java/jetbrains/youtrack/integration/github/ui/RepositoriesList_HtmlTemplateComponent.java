/*
 * Renders a project's GitHub repository list as an HTML table and keeps it current as repositories
 * change. Before each render, the before-render handler queries the GithubRepo entities whose
 * "project" link equals the "project" template parameter and stores them in repos; renderTemplate
 * then writes a wrapper div and, only when that result is non-empty, a table with one row per
 * repository. onEnter registers an entity listener for GithubRepo that queues a refresh of this
 * component, and onDestroy removes that same listener. Client events named methodCall_isOdd and
 * methodCall_delete are routed to isOdd and delete.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects a "project" template parameter holding an Entity; the query, the listener filters and
 * the rendering all compare against it.
 */
public class RepositoriesList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Alternation flag flipped by isOdd; initTemplateProperties sets it to true, so the first isOdd
   * call after that returns false.
   */
  private boolean odd;
  /**
   * Kept in a field so onDestroy can remove exactly the instance that onEnter registered with the
   * events multiplexer.
   */
  private IEntityListener<Entity> listener;

  /**
   * Query result assigned in the before-render handler and read by renderTemplate, first to test
   * for emptiness and then to iterate the rows.
   */
  private Iterable<Entity> repos;

  /**
   * Without a controller or parent, the template name is fixed to "RepositoriesList"; the other
   * constructors pass null for whichever of controller or parent they do not take.
   */
  public RepositoriesList_HtmlTemplateComponent() {
    super(null, null, "RepositoriesList");
  }

  public RepositoriesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RepositoriesList", templateParameters);
  }

  public RepositoriesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RepositoriesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public RepositoriesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RepositoriesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render, so every refresh re-queries the repositories for the current
    // "project" parameter instead of reusing an earlier result.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        repos = QueryOperations.query(null, "GithubRepo", new LinkEqual("project", ((Entity)RepositoriesList_HtmlTemplateComponent.this.getTemplateParameters().get("project"))));
      }
    };
    // The handler calls isOdd for its side effect of flipping the flag; the returned value is
    // discarded here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        isOdd();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        // Reads the "__param__repo" event parameter converted to an Entity, then removes that
        // repository through delete.
        delete(((Entity)ControllerOperations.getEventParameter("__param__repo", Entity.class)));
      }
    });
  }

  @Override
  protected void initTemplateProperties() {
    // Resets the alternation flag to true each time template properties are initialized.
    odd = true;
  }

  @Override
  protected void onEnter() {
    // Each callback asks for a full refresh of this component rather than patching a single row;
    // the refresh re-runs the query before rendering.
    listener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        // Only additions linked to this component's project trigger a refresh; repositories added
        // to other projects are ignored.
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(added, "project"), ((Entity)RepositoriesList_HtmlTemplateComponent.this.getTemplateParameters().get("project")))) {
          Widget.addCommandResponseSafe(RepositoriesList_HtmlTemplateComponent.this, HtmlTemplate.refresh(RepositoriesList_HtmlTemplateComponent.this));
        }
      }
      public void removedSync(Entity removed) {
        // Removals are not filtered by project, so deleting any GithubRepo refreshes every list
        // that is open.
        Widget.addCommandResponseSafe(RepositoriesList_HtmlTemplateComponent.this, HtmlTemplate.refresh(RepositoriesList_HtmlTemplateComponent.this));
      }
      public void updatedSync(Entity old, Entity current) {
        // The filter checks only the entity's current project link, so an update that moves a
        // repository away from this project does not pass this check.
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(current, "project"), ((Entity)RepositoriesList_HtmlTemplateComponent.this.getTemplateParameters().get("project")))) {
          Widget.addCommandResponseSafe(RepositoriesList_HtmlTemplateComponent.this, HtmlTemplate.refresh(RepositoriesList_HtmlTemplateComponent.this));
        }
      }
    };
    ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("GithubRepo", listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes sure super.onDestroy still runs even if removing the listener
    // throws.
    try {
      ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("GithubRepo", listener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> __context_params__, final TBuilderContext builderContext) {
    // Uses the "id" parameter when one is supplied and otherwise the full labeled input name for
    // "rl"; this id is recorded as the refresh target, so a refresh replaces this div.
    String __id__ = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rl"));
    setRefreshElementId(__id__);

    // When tryRenderHidden reports true, the component has already been handled and nothing below
    // is written.
    if (tryRenderHidden(__context_params__, builderContext, __id__)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the ref path of "rl" and ties the element back to this component on
    // the client side.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rl"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no repositories only the empty wrapper div is written, with no table and no header row.
    if (!(QueryOperations.isEmpty(repos))) {
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Repository", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Maintainer", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Hook", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Branch", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Committers_group", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      // The sixth header column is left blank and is 10% wide; it sits above the Edit and Delete
      // links in each row.
      builderContext.append(" style=\"width: 10%\"");
      builderContext.append(">");
      builderContext.append("&nbsp;");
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
      // One row is written per repository. Every row has six cells: name link, maintainer, hook
      // state, branch, committers group and actions.
      for (final Entity repo : repos) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The repository URL comes from getRepoUrl, which builds it from the GithubRepo persistent
        // class's full name.
        builderContext.append(HtmlStringUtil.html(((RepositoriesList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRepoUrl(repo)));
        builderContext.append("\"");
        builderContext.append(">");
        // The anonymous function is invoked right away and simply yields the full name, which is
        // HTML-escaped and used as the link text.
        builderContext.append(HtmlStringUtil.html((new _FunctionTypes._return_P0_E0<String>() {
          public String invoke() {
            return ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo);
          }
        }.invoke())));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maintainerLogin"));
        builderContext.append("\"");
        // The p0 attribute carries the repository converted to a string by the type convert
        // manager. Passing repo to checkId makes the id different for each row.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(repo)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maintainerLogin"), repo)));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // Links to the GitHub page for the repository's "login" value, which is also shown as the
        // link text.
        builderContext.append(HtmlStringUtil.html("http://github.com/" + (String)PrimitiveAssociationSemantics.get(repo, "login", String.class, null)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(repo, "login", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The hook cell shows the localized Enabled or Disabled text, depending on the
        // repository's isHookActive flag.
        if ((Boolean)PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null)) {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Enabled", builderContext);
        } else {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Disabled", builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if ((Boolean)PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null)) {
          if (PrimitiveAssociationSemantics.get(repo, "branch", String.class, null) == null) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.All_branches", builderContext);
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(((RepositoriesList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRepoUrl(repo) + "/tree/" + (String)PrimitiveAssociationSemantics.get(repo, "branch", String.class, null)));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(repo, "branch", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.append("&nbsp;");
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if ((Boolean)PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null)) {
          // The committers group name is shown only while the hook is active. The last argument is
          // the localized all-users group name, which is passed as the fallback value for the
          // lookup.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(repo, "committers"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
        } else {
          builderContext.append("&nbsp;");
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The Edit link has no real target (javascript:void(0)); its cn ref path and p0 repository
        // value identify the action on the client.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(repo)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), repo)));
        builderContext.append("\"");
        builderContext.append(" class=\"block\"");
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Edit", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(repo)));
        builderContext.append("\"");
        // The Delete link also carries the hook state as p1, and its id is derived from both the
        // repository and that flag.
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), repo, PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null))));
        builderContext.append("\"");
        builderContext.append(" class=\"block\"");
        builderContext.append(" href=\"javascript:void(0)\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepositoriesList.Delete", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // Closes the table opened above. This branch runs only when repos is non-empty, so the table
      // element is always balanced.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Flips the flag and returns its new value. After initTemplateProperties, successive calls
   * return false, true, false and so on.
   */
  private boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Removes the entity and flushes the current transient session so the removal is written right
   * away rather than left pending.
   */
  private void delete(Entity repo) {
    EntityOperations.remove(repo);
    DnqUtils.getCurrentTransientSession().flush();
  }

  private String getRepoUrl(Entity repo) {
    final GithubRepoImpl ghRepo = ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo"));
    return "http://github.com/" + ghRepo.getFullName(repo);
  }
}
