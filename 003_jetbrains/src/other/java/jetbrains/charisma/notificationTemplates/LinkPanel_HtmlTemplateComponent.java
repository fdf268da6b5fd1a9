/*
 * Renders an issue's relations as an HTML list: the meta issue, the subtasks, and, for each issue
 * link type, the issues linked in the outward and the inward direction. Each row is handed to a
 * Links child component with a "text" label and a "to" iterable of issues. renderTemplate writes
 * the markup, and doBuildComponentTree walks the same conditions in the same order without writing
 * anything, so the two must be changed together. getIssues and toName supply the per-link-type
 * rows. Both run inside the component's transaction executor, and both are also reachable through
 * events registered in initEventHandlers.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose parameters must hold the Entity under the key "issue". Every rendering
 * step and getIssues read it from there.
 */
public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child constructor: the component hangs under a parent template component and has no action
   * controller of its own.
   */
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors pass the fixed template name "LinkPanel" and have neither a controller nor a
   * parent.
   */
  public LinkPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPanel", templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }

  /**
   * Binds the event paths "methodCall_getIssues" and "methodCall_toName" to the matching methods,
   * taking the link type and the direction from the event parameters "__param__linkType" and
   * "__param__outward". The return values are discarded. If the outward parameter comes back null,
   * the booleanValue unboxing throws NullPointerException.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssues")) {
      public void handle() {
        LinkPanel_HtmlTemplateComponent.this.getIssues(ControllerOperations.getEventParameter("__param__linkType", Entity.class), ControllerOperations.getEventParameter("__param__outward", Boolean.class).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toName")) {
      public void handle() {
        LinkPanel_HtmlTemplateComponent.this.toName(ControllerOperations.getEventParameter("__param__linkType", Entity.class), ControllerOperations.getEventParameter("__param__outward", Boolean.class).booleanValue());
      }
    });
  }

  /**
   * getIssues and toName both read this executor. If they are called before it is set, they fail
   * on a null executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering, because every value is read from the "issue"
   * parameter while rendering.
   */
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Writes a ul element with one child Links component per non-empty row, in a fixed order: the
   * meta issue, then the subtasks, then the outward and inward rows for each link type.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The list is written only if the issue has a meta issue, at least one subtask, or at least
    // one non-draft link. Otherwise the method outputs nothing at all, not even an empty ul.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"), null)) || !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks")))) || !(QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.appendIndent();
      builderContext.append("<ul style=\"\" style=\"margin: 0.4em 0 0;padding: 0 0 0.5em\">");
      builderContext.appendNewLine();
      // This raised indent is undone at the closing tag further down, so the li-level rows nest
      // one step deeper than the ul.
      builderContext.increaseIndent();
      // The meta issue row appears only when the "metaIssue" association is set.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"), null))) {
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("text", "Meta Issue:");
          // The single meta issue is wrapped with singleton so that "to" is an iterable here, just
          // as in the subtasks and link rows.
          childTemplateParameters.put("to", QueryOperations.singleton(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            // A child kept from the previous build under the name "Links" is reused and only given
            // the new parameters. Otherwise a fresh child is created under the current component.
            templateComponent = builderContext.getOldChildTemplateComponent("Links");
            if (templateComponent == null) {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
            } else {
              templateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component the child is created parentless, and the parameters are
            // set afterwards because the no-argument constructor takes none.
            templateComponent = new Links_HtmlTemplateComponent();
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
          templateComponent.setRefName("Links");
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            // The child is registered under its template name, so the next build can find it
            // through getOldChildTemplateComponent.
            parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          }
          // Renders the child into the same builder context, so its output lands between this
          // row's indent and newline.
          TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
        }
        builderContext.appendNewLine();
      }
      // The subtasks row is added only when the "subtasks" association is non-empty. Its "to" is a
      // fresh view over that association.
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks"))))) {
        builderContext.appendIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("text", "Subtasks:");
          childTemplateParameters.put("to", new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent("Links");
            if (templateComponent == null) {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
            } else {
              templateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            templateComponent = new Links_HtmlTemplateComponent();
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
          templateComponent.setRefName("Links");
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          }
          TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
        }
        builderContext.appendNewLine();
      }
      // Loops over every IssueLinkType entity. Each type can add up to two rows, outward first and
      // then inward, and types with no matching links add none.
      for (Entity linkType : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
        // The current component is cast back to this class because rendering runs with this
        // component as current. getIssues runs once for the emptiness check and again for the "to"
        // value, so the query is issued twice per row.
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, true)))) {
          builderContext.appendIndent();
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            // Link type names come from data, so they are escaped with BaseHtmlStringUtil.html,
            // unlike the fixed "Meta Issue:" and "Subtasks:" labels.
            childTemplateParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, true)));
            childTemplateParameters.put("to", ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, true));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent;
            if (currentTemplateComponent != null) {
              templateComponent = builderContext.getOldChildTemplateComponent("Links");
              if (templateComponent == null) {
                templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
              } else {
                templateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              templateComponent = new Links_HtmlTemplateComponent();
              templateComponent.setTemplateParameters(childTemplateParameters);
            }
            templateComponent.setRefName("Links");
            TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
            if (parentComponent != null) {
              parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
            }
            TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
        // Inward row for the same link type, which uses the inward name and links whose source is
        // not this issue.
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, false)))) {
          builderContext.appendIndent();
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, false)));
            childTemplateParameters.put("to", ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, false));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent;
            if (currentTemplateComponent != null) {
              templateComponent = builderContext.getOldChildTemplateComponent("Links");
              if (templateComponent == null) {
                templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
              } else {
                templateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              templateComponent = new Links_HtmlTemplateComponent();
              templateComponent.setTemplateParameters(childTemplateParameters);
            }
            templateComponent.setRefName("Links");
            TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
            if (parentComponent != null) {
              parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
            }
            TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
      }
      // Closes the list after all rows, restoring the indent level that was raised when the list
      // opened.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Rebuilds the child component tree without writing output. It uses exactly the conditions and
   * row order of renderTemplate so that each rendered row finds a matching child. Unlike
   * renderTemplate, it sets no ref name and calls buildComponentTree instead of
   * buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"), null)) || !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks")))) || !(QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getNonDraftLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // Same meta-issue check and parameters as in renderTemplate.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue"), null))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("text", "Meta Issue:");
          childTemplateParameters.put("to", QueryOperations.singleton(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "metaIssue")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent("Links");
            if (templateComponent != null) {
              templateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
            }
            // Registering the child here is what lets getOldChildTemplateComponent("Links") return
            // it during the next render or rebuild.
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          } else {
            // Without a current component, the parameter-taking root constructor is used, so the
            // child gets the default "Links" name.
            templateComponent = new Links_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses into the child so that its own children are built too.
          TemplateComponent.buildComponentTree(templateComponent, builderContext);
        }
      }
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks"))))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("text", "Subtasks:");
          childTemplateParameters.put("to", new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "subtasks")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent templateComponent;
          if (currentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent("Links");
            if (templateComponent != null) {
              templateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
          } else {
            templateComponent = new Links_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(templateComponent, builderContext);
        }
      }
      // Mirrors the link-type loop of renderTemplate: for each link type, an outward row and then
      // an inward row, each only when it is non-empty.
      for (Entity linkType : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, true)))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, true)));
            childTemplateParameters.put("to", ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, true));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent;
            if (currentTemplateComponent != null) {
              templateComponent = builderContext.getOldChildTemplateComponent("Links");
              if (templateComponent != null) {
                templateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(templateComponent, builderContext);
          }
        }
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, false)))) {
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("text", BaseHtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, false)));
            childTemplateParameters.put("to", ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssues(linkType, false));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent templateComponent;
            if (currentTemplateComponent != null) {
              templateComponent = builderContext.getOldChildTemplateComponent("Links");
              if (templateComponent != null) {
                templateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, "Links", childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
            } else {
              templateComponent = new Links_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(templateComponent, builderContext);
          }
        }
      }
    }
  }

  /**
   * The component has no input bindings to read back from a request.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    // nothing to do
  }

  /**
   * Returns the targets of this issue's non-draft links of the given type. Outward keeps links
   * whose source is the issue, and inward keeps those whose source is anything else. Example: from
   * links L1 (source=issue, type T), L2 (source=X, type T) and L3 (source=issue, type U),
   * getIssues(T, true) gives L1's target, getIssues(T, false) gives L2's target, and L3 appears
   * only for U.
   */
  public Iterable<Entity> getIssues(final Entity linkType, final boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread is already inside this executor's session, the method joins that session.
    // Otherwise prolog opens one, and useExec records that this call owns it and must close it.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        // start runs only for a session this call opened, never for a joined one.
        exec.start();
      }
      // Reads the same "issue" parameter that the renderers use.
      Entity issue = (Entity)getTemplateParameters().get("issue");
      Iterable<Entity> links;
      if (outward) {
        // Narrows the non-draft links of the issue to the IssueLink entities with source equal to
        // the issue and the requested link type.
        links = new TreeKeepingEntityIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("source", issue), new QueryTree.LinkEqual("linkType", linkType)));
      } else {
        // Inward direction: same link type, but the source must not be the issue.
        links = new TreeKeepingEntityIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue), "IssueLink", new QueryTree.And(new QueryTree.UnaryNot(new QueryTree.LinkEqual("source", issue)), new QueryTree.LinkEqual("linkType", linkType)));
      }
      // Maps each matching link to the entity on its "target" association.
      return Sequence.fromIterable(links).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return AssociationSemantics.getToOne(it, "target");
        }
      });
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only when prolog was called, so a joined session is left open for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a row label from the link type's outward or inward name by upper-casing the first
   * character and appending a colon. Example: "duplicates" gives "Duplicates:", and an empty name
   * gives ":". A null name makes StringUtils.substring return null, so toUpperCase throws
   * NullPointerException, which the catch below handles.
   */
  public String toName(final Entity linkType, final boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Uses the same join-or-open session logic as getIssues.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder();
      String name = null;

      if (outward) {
        // The outward name labels rows of links whose source is this issue.
        name = ((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getOutwardName(linkType);
      } else {
        // The inward name labels rows of links coming from other issues.
        name = ((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getInwardName(linkType);
      }
      // substring(name, 0, 1) holds at most the first character, and substring(name, 1) holds the
      // rest, which is empty for a one-character name.
      builder.append(StringUtils.substring(name, 0, 1).toUpperCase()).append(StringUtils.substring(name, 1)).append(':');
      return builder.toString();
    } catch(Throwable ex) {
      // Uses the same failure rules as getIssues: the owning call hands off to handleException and
      // throws DoNothingException, and a joined call rethrows.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Static factory that parents use to obtain this component inside a builder context. With a
   * current component, it reuses the old child of the given name or creates one under it. Without
   * one, it creates a root named "LinkPanel" and ignores templateName. The given parameters
   * replace the component's parameters in every branch.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new LinkPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
