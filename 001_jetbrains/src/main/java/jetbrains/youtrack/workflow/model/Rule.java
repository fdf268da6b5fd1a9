/*
 * Base class for a workflow rule that is bound to a persisted rule entity. Subclasses decide which
 * events they accept and how to handle them. This class keeps the rule's type requirements, its
 * owner entity and the fully qualified name derived from that entity. It also moves the owner
 * between its active and archived project links when a project's archived flag changes. setOwner
 * must be called before equals, hashCode, toString, getProjects or any error reporting, because
 * all of them read owner or fqName. When a rule fails, wrapRuntimeException turns the failure into
 * a LogicException. Inside a web request the message is HTML with edit links or a contact; outside
 * a request it is localized plain text that names the rule owner.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.IdentityLocalizationObject;
import jetbrains.mps.internationalization.runtime.Localization;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public abstract class Rule {
  /**
   * Shared by every subclass; messages are written only when error level is enabled.
   */
  protected static Log log = LogFactory.getLog(Rule.class);

  /**
   * Filled only through addRequirements and never cleared here, so the same requirement added
   * twice is kept twice.
   */
  protected List<TypeRequirement> requirements = ListSequence.fromList(new ArrayList<TypeRequirement>());
  /**
   * Persisted WorkflowRule entity behind this rule. It is null until setOwner is called, and
   * equality, project lookups and error messages all read it.
   */
  Entity owner;
  /**
   * Derived from owner in setOwner; hashCode and toString depend on it being set.
   */
  String fqName;

  private String myName;

  public Rule(String name) {
    setName(name);
  }

  public Iterable<TypeRequirement> getRequirements() {
    return requirements;
  }

  /**
   * Appends in the given order and returns this so calls can be chained.
   */
  public Rule addRequirements(Iterable<TypeRequirement> requirements) {
    ListSequence.fromList(this.requirements).addSequence(Sequence.fromIterable(requirements));
    return this;
  }

  /**
   * Requirements named "Issue" are skipped; a null name is not equal to "Issue", so it passes the
   * check. Each call registers one new listener per remaining requirement on the entity type the
   * requirement names.
   */
  public void startListenGlobalRequirements() {
    for (TypeRequirement requirement : ListSequence.fromList(requirements)) {
      if (notEquals(requirement.getName(), "Issue")) {
        // Final copy so the anonymous listener can capture the current requirement.
        final TypeRequirement req = requirement;
        // One resolver per requirement, built here and shared by every later removal event for
        // that type.
        final EntityValueResolver valueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getEntityValueResolver(null, requirement.getName(), requirement.getMultiple());
        EventsMultiplexer.getInstance().addListener(requirement.getName(), new EntityAdapter<Entity>() {
          @Override
          public void removedAsync(Entity removed) {
            // On each removal of an entity of that type, every required value is resolved again
            // before the removal is passed on to the base adapter.
            for (String value : Sequence.fromIterable(req.getValues())) {
              valueResolver.resolveEnumReference(value);
            }
            super.removedAsync(removed);
          }
        });
      }
    }
  }

  /**
   * Called for events the rule accepts; the returned flag comes from the subclass.
   */
  public abstract boolean handle(Event event, EventContext context);

  public void setOwner(Entity owner) {
    this.owner = owner;
    // The qualified name is computed once here, so a later change to the entity is not seen until
    // setOwner is called again.
    this.fqName = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getFqName(owner);
  }

  /**
   * Only active projects; archived ones are kept in the separate archivedProjects link by
   * handleArchivedProjectStateChange.
   */
  public Iterable<Entity> getProjects() {
    return AssociationSemantics.getToMany(owner, "projects");
  }

  /**
   * Two rules are equal when they wrap the same owner entity, whatever their subclass or name.
   * Because fqName comes from owner, equal rules also get equal hash codes.
   */
  public boolean equals(Object object) {
    if (!(object instanceof Rule)) {
      return false;
    }
    return EntityOperations.equals(owner, ((Rule) object).owner);
  }

  public int hashCode() {
    return fqName.hashCode();
  }

  public String toString() {
    return getClass().getName() + "@" + fqName;
  }

  public String getFqName() {
    return fqName;
  }

  /**
   * Keeps the project in exactly one of the two links, based on its archived flag. For example,
   * archiving a project listed in projects adds it to archivedProjects and removes it from
   * projects; unarchiving reverses this. A project found in neither matching link is left alone.
   */
  public void handleArchivedProjectStateChange(Entity project) {
    if ((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null) && QueryOperations.contains(AssociationSemantics.getToMany(owner, "projects"), project)) {
      // The project is added to the new link before it is removed from the old one.
      DirectedAssociationSemantics.createToMany(owner, "archivedProjects", project);
      DirectedAssociationSemantics.removeToMany(owner, "projects", project);
    } else if (!((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) && QueryOperations.contains(AssociationSemantics.getToMany(owner, "archivedProjects"), project)) {
      DirectedAssociationSemantics.createToMany(owner, "projects", project);
      DirectedAssociationSemantics.removeToMany(owner, "archivedProjects", project);
    }
  }

  /**
   * WorkflowExceptions are returned unchanged. Any other runtime exception is logged and wrapped,
   * and the form of the wrapper depends on whether the context has an issue and whether a web
   * request is in progress.
   */
  protected LogicException wrapRuntimeException(RuntimeException ex, final EventContext context) {
    RuntimeException e;
    if (!(ex instanceof WorkflowException)) {
      if (log.isErrorEnabled()) {
        log.error("Workflow runtime exception", ex);
      }
      // With an empty context there is no issue, so no project can be named; the cause is wrapped
      // as is.
      if (context.isEmpty()) {
        e = new LocalizedLogicException(ex);
      } else {
        // Header naming the rule's fqName and the issue's project; a project without a name falls
        // back to the null-name placeholder.
        Localization header = new LocalizationObject("Rule.Workflow_rule_{0}_thrown_exception_in_project_{1}", new Object[]{fqName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(context.getIssue().getIssue(), "project"), "name", String.class, IssueFolderImpl.getNullName())});
        if (BaseApplication.isInsideRequestProcessing()) {
          // UI exception that carries the short header together with an HTML body chosen by
          // getUIErrorMessage.
          e = new WorkflowUILogicException(header.getDefaultMessage(), getUIErrorMessage(ex, context), ex);
        } else {
          // Plain-text message made of the header, a newline, the exception message with a
          // trailing period, a newline, and a line asking the user to contact the rule owner, e.g.
          // header, then "boom.", then the owner line.
          CompositeLocalizationObject l10nMessage = new CompositeLocalizationObject();
          IdentityLocalizationObject newLine = new IdentityLocalizationObject("\n");
          l10nMessage.append(header);
          l10nMessage.append(newLine);
          l10nMessage.append(new IdentityLocalizationObject(ex.getMessage() + "."));
          l10nMessage.append(newLine);
          l10nMessage.append(new LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner), "User")).getVisibleNameWithLoginAndEmail(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner))}));
          e = new LocalizedLogicException(l10nMessage, ex);
        }
      }
    } else {
      e = (WorkflowException) ex;
    }
    return (LogicException) e;
  }

  public abstract boolean canHandleEvent(Event event, EventContext context);

  /**
   * UnknownFieldException gets the missing-field explanation; every other exception gets the
   * generic error message.
   */
  private String getUIErrorMessage(RuntimeException e, EventContext context) {
    String message;
    if (e instanceof UnknownFieldException) {
      message = getUnknownFieldErrorMessage((UnknownFieldException) e, context);
    } else {
      message = getRuntimeErrorMessage(e, context);
    }
    return message;
  }

  /**
   * Builds an HTML span with three parts. First comes the workflow: a link to the project's
   * Workflow tab if the current user may update the project, otherwise its bold name with fqName
   * as the tooltip. Then comes the escaped exception message, and last a contact block.
   */
  private String getRuntimeErrorMessage(final RuntimeException e, EventContext context) {
    Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    getHtmlLinkToEditFields(project);
    // The contact is chosen before the HTML is built, so the check for the current user below
    // compares against the same entity.
    final Entity contact = findContact(project);
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rule.Workflow_{0}_reports_error_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, project)) {
              builderContext.append(linkToEditWorkflows);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\" title=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(fqName));
              builderContext.append("\">");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(webr.framework.function.HtmlStringUtil.html(e.getMessage()));
            builderContext.append("</span>");
          }
        }});
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        // The contact block is left out when the current user is the contact.
        if (!(EntityOperations.equals(CurrentUserResidence.getResident(), contact))) {
          builderContext.append(getHtmlContact(contact, e));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Localized line naming the user by visible name. When the user has an email, a mailto link
   * follows whose subject names the workflow.
   */
  private String getHtmlContact(final Entity user, final RuntimeException e) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rule.Contact_project_admin_{0}", builderContext, new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)});
        // A user without an email gets only the text line, with no link.
        if (PrimitiveAssociationSemantics.get(user, "email", String.class, null) != null) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html("mailto:" + PrimitiveAssociationSemantics.get(user, "email", String.class, null) + "?subject=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Rule.Problem_with_workflow", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)})));
          builderContext.append("\"></a>");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  /**
   * Fallback order: the project leader if not removed and with a non-empty email, then the rule's
   * owner under the same test, then the first user with UPDATE_PROJECT permission on the project
   * if not removed (email not checked), and finally the root user. A non-null result is returned
   * whenever the user service supplies a root user.
   */
  private Entity findContact(Entity project) {
    Entity leader = AssociationSemantics.getToOne(project, "leader");
    if (!(EntityOperations.isRemoved(leader)) && isNotEmptyLeaderEmail((String) PrimitiveAssociationSemantics.get(leader, "email", String.class, null))) {
      return leader;
    }

    Entity ownerUser = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner);
    if (!(EntityOperations.isRemoved(ownerUser)) && isNotEmptyOwnerEmail((String) PrimitiveAssociationSemantics.get(ownerUser, "email", String.class, null))) {
      return ownerUser;
    }

    Entity admin = QueryOperations.getFirst(UserImpl.getUsersWithPermission(Permission.UPDATE_PROJECT, project));
    if (!(EntityOperations.equals(admin, null)) && !(EntityOperations.isRemoved(admin))) {
      return admin;
    }

    return ((UserService) ServiceLocator.getBean("userService")).getRoot();
  }

  /**
   * Explains which field the workflow needs but the project lacks. fieldName is the bare name for
   * issue fields and "Type.name" otherwise, e.g. entity type Build with field version gives
   * "Build.version".
   */
  private String getUnknownFieldErrorMessage(final UnknownFieldException e, EventContext context) {
    Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    final String linkToEditFields = getHtmlLinkToEditFields(project);
    final String fieldName = ((e.isIssueField()) ? e.getFieldName() : e.getEntityType() + "." + e.getFieldName());
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rule.Workflow_{0}_requires_field_{1}that_is_not_attached_to_project_{2}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, project)) {
              builderContext.append(linkToEditWorkflows);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\" title=\"");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(fqName));
              builderContext.append("\">");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(webr.framework.function.HtmlStringUtil.html(fieldName));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(", ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, project)) {
              builderContext.append(linkToEditFields);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\">");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }});
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        // Users who may update the project get a hint to detach the workflow or attach the field,
        // with links to both tabs. Other users get the contact block, and unlike the generic
        // message it is shown even when they are the contact.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, project)) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rule.Detach_workflow_{0}_from_project_or_attach_custom_{1}_field_to_project_{2}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append(linkToEditWorkflows);
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(webr.framework.function.HtmlStringUtil.html(fieldName));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append(linkToEditFields);
            }
          }});
        } else {
          builderContext.append(getHtmlContact(findContact(project), e));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Link to the project's edit page, opened on its Fields tab and addressed by the project's short
   * name, with the project name as the link text.
   */
  private String getHtmlLinkToEditFields(final Entity project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(webr.framework.url.UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new jetbrains.mps.webr.runtime.uri.QueryParameter[]{new jetbrains.mps.webr.runtime.uri.QueryParameter("shortName", PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) + "#project-tab=Fields"));
        builderContext.append("\">");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Same edit page opened on the Workflow tab; the link text is the workflow name and the tooltip
   * is fqName.
   */
  private String getHtmlLinkToEditWorkflow(final Entity project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a title=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(fqName));
        builderContext.append("\" href=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(webr.framework.url.UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new jetbrains.mps.webr.runtime.uri.QueryParameter[]{new jetbrains.mps.webr.runtime.uri.QueryParameter("shortName", PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) + "#project-tab=Workflow"));
        builderContext.append("\">");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(owner, "workflow"), "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false);
  }


  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  /**
   * Null-safe inequality: two nulls are equal, and null against any non-null value is unequal.
   */
  private static boolean notEquals(Object a, Object b) {
    return (a != null ? !(a.equals(b)) : a != b);
  }

  /**
   * True for any non-null, non-empty string, so whitespace-only emails pass. The owner variant
   * below applies the same test.
   */
  public static boolean isNotEmptyLeaderEmail(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyOwnerEmail(String value) {
    return value != null && value.length() > 0;
  }
}
