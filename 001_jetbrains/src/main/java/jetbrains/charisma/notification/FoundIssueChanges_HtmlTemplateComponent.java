/*
 * Builds a panel that takes a set of issues and a start/end time window from template parameters.
 * It lists the issues whose history changed inside the window, and separately the issues created
 * inside it without later changes, and lets the user queue notification jobs for either list.
 * Before each render, a handler queries and filters the issues and fills the changed and created
 * maps. Both renderTemplate and doBuildComponentTree read those maps to decide whether to add an
 * IssueHistory child and a send button for each list. The two click handlers reuse the same maps,
 * so they act on whatever the most recent before-render pass computed, and notifyWithCheck decides
 * whether any job is queued at all.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.jobs.CustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.IssueCreatedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.IssueUpdatedCustomNotificationAnalyzerJob;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component named FoundIssueChanges. The state carried from render to the later click
 * events lives in the two map fields below.
 */
public class FoundIssueChanges_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issues with at least one history entry strictly inside the start/end window, keyed by the live
   * issue. Filled in beforeRenderHandler and read by rendering, tree building and the
   * notifyChanges click.
   */
  private Map<Entity, IssueChange> changed;
  /**
   * Issues created inside the window that are not keys of changed and have no history after end,
   * so no issue appears in both maps. Read by rendering, tree building and the notifyCreated
   * click.
   */
  private Map<Entity, IssueChange> created;

  /**
   * The constructors only forward to TemplateComponent. The forms without a template name use
   * FoundIssueChanges, and the forms without a controller or parent pass null for it.
   */
  public FoundIssueChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FoundIssueChanges", templateParameters);
  }

  public FoundIssueChanges_HtmlTemplateComponent() {
    super(null, null, "FoundIssueChanges");
  }

  /**
   * Registers the before-render handler that computes both maps, and the click handlers of the two
   * buttons. The widget names notifyChanges and notifyCreated are the same labels renderTemplate
   * uses for the buttons' cn and id attributes.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The candidates are the issues parameter narrowed to those with updated greater than
        // start, or with created greater than start and less than end, then kept only when
        // IssueImpl.isReported is true. nextGreater and previousLess make both bounds exclusive:
        // with start=100 and end=200, updated=101 passes and updated=100 does not, while
        // created=199 passes the second clause and created=200 does not. The result is turned into
        // a list, so both uses below walk the same elements.
        final Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.query((Iterable) getTemplateParameters().get("issues"), "Issue", new Or(new PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater((Long) getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) getTemplateParameters().get("end"), Long.class)))))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isReported(it);
          }
        }).toListSequence();
        // Start and end are passed as after and before. An issue gets an entry only when its own
        // history has an entry strictly between them, so an issue that passed the query on updated
        // alone can still be absent here.
        FoundIssueChanges_HtmlTemplateComponent.this.changed = selectChangedIssuesBetween(issues, (Long) getTemplateParameters().get("start"), (Long) getTemplateParameters().get("end"));
        // Created candidates are the list re-queried for created strictly inside the window, with
        // every key of changed excluded. Example with start=100 and end=200: an issue created at
        // 150 with no history entry in that window and none after 200 lands here. With a history
        // entry at 250 it is dropped by hasChangesAfter.
        FoundIssueChanges_HtmlTemplateComponent.this.created = selectCreatedIssuesBetween(QueryOperations.exclude(QueryOperations.query(issues, "Issue", new And(new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) getTemplateParameters().get("start"), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) getTemplateParameters().get("end"), Long.class)))), MapSequence.fromMap(changed).keySet()), (Long) getTemplateParameters().get("start"), (Long) getTemplateParameters().get("end"));
      }
    };
    // For each changed issue, queues an update analyzer job on the
    // notificationAnalyzerJobProcessor bean. The job is built from the issue plus the next() and
    // previous() values of its IssueChange, and notifyWithCheck may skip the whole loop.
    addEventHandler(new TemplateEventHandler(getWidget("notifyChanges").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        notifyWithCheck(FoundIssueChanges_HtmlTemplateComponent.this.changed, new _FunctionTypes._void_P1_E0<IMapping<Entity, IssueChange>>() {
          public void invoke(IMapping<Entity, IssueChange> it) {
            CustomNotificationAnalyzerJob job = new IssueUpdatedCustomNotificationAnalyzerJob(it.key(), it.value().next(), it.value().previous());
            ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).queue(job);
          }
        });
      }
    }));
    // Same pattern for created issues, but the job takes only the issue, so the IssueChange value
    // is not read here.
    addEventHandler(new TemplateEventHandler(getWidget("notifyCreated").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        notifyWithCheck(FoundIssueChanges_HtmlTemplateComponent.this.created, new _FunctionTypes._void_P1_E0<IMapping<Entity, IssueChange>>() {
          public void invoke(IMapping<Entity, IssueChange> it) {
            ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).queue(new IssueCreatedCustomNotificationAnalyzerJob(it.key()));
          }
        });
      }
    }));
  }

  @SuppressWarnings(value = "unchecked")
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is the id parameter when given, otherwise the full labeled input name of
    // resultPanel. It is set as the refresh element id before the hidden check, so it is set even
    // when the body is not written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The cn attribute carries the ref path of resultPanel and the id passes through checkId. Both
    // derive from the same resultPanel label as the refresh id above.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resultPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resultPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-panel");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    {
      // Each increaseIndent is matched by a decreaseIndent before the corresponding closing tag,
      // which keeps the nested divs' indentation balanced.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Issue changes for project ");
            // The project name is taken only from the first element of the issues parameter. It
            // falls back to <noname> when the name property has no value.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(QueryOperations.getFirst((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issues")), "project"), "name", String.class, "<noname>")));
            builderContext.append(" between ");
            // Start is shown as - when its comparison with null under CompareType.EQ succeeds.
            // Otherwise it is converted to the current user's time zone and printed with the short
            // date-time format; end below follows the same rule.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            builderContext.append(" and ");
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert((Long) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("end"), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            builderContext.append(" : ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
          }
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          // This section is written only when changed has entries. doBuildComponentTree uses the
          // same test, the same child name and the same parameter key, so the tree it builds
          // matches the children rendered here.
          if (MapSequence.fromMap(changed).isNotEmpty()) {
            builderContext.appendIndent();
            builderContext.append("<h1>Changed issues:</h1>");
            builderContext.appendNewLine();
            // The IssueHistory child receives its map under the key changed.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("changed", changed);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "changed";
              // A child named changed left from the previous pass is reused with fresh parameters
              // rather than recreated. Only when there is no current component is a detached child
              // built and given its parameters afterwards.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssueHistory_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("changed");
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
              currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child appends its own markup at this point, between the heading and the button,
            // into the same builder context.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendIndent();
            // The button's cn and id come from the notifyChanges label, the same name whose click
            // event initEventHandlers subscribes to.
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyChanges"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyChanges"))));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append("jt-button");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            {
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Send ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The label shows the entry count; three changed issues give Send 3 notifications.
              // That is the number of jobs a click queues when notifyWithCheck lets the loop run.
              builderContext.append(HtmlStringUtil.html(Integer.valueOf(MapSequence.fromMap(changed).count())));
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" notifications");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
            }
            builderContext.appendIndent();
            builderContext.append("</button>");
            builderContext.appendNewLine();
          }
          // Same structure as the section above, with the child named created and the button
          // labeled notifyCreated.
          if (MapSequence.fromMap(created).isNotEmpty()) {
            builderContext.appendIndent();
            builderContext.append("<h1>Created issues and not changed in period:</h1>");
            builderContext.appendNewLine();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            // The key stays changed, the same key as in the section above, but here it is bound to
            // the created map.
            childTemplateParameters.put("changed", created);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "created";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssueHistory_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("created");
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
              currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyCreated"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyCreated"))));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append("jt-button");
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            {
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Send ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(Integer.valueOf(MapSequence.fromMap(created).count())));
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" notifications");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
            }
            builderContext.appendIndent();
            builderContext.append("</button>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without appending markup, using the same non-empty checks,
   * child names and parameter key as renderTemplate. Unlike renderTemplate, it registers the child
   * on the current component directly, and with no current component it uses the IssueHistory
   * constructor that takes parameters.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (MapSequence.fromMap(changed).isNotEmpty()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("changed", changed);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "changed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueHistory_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if (MapSequence.fromMap(created).isNotEmpty()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("changed", created);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "created";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueHistory_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Walks every issue and lets findIssueChangeBetween add entries to one shared map. The result
   * therefore holds only issues that have a matching history entry, and an empty input gives an
   * empty map.
   */
  public Map<Entity, IssueChange> selectChangedIssuesBetween(Iterable<Entity> issues, final Long after, final Long before) {
    final Map<Entity, IssueChange> changed = MapSequence.fromMap(new HashMap<Entity, IssueChange>());
    Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        FoundIssueChanges_HtmlTemplateComponent.this.findIssueChangeBetween(it, after, before, changed);
      }
    });
    return changed;
  }

  /**
   * For each issue without history after before, pairs its last history entry (or the issue
   * itself) with the live issue. After is used only by the guard below, and before is the bound
   * passed to hasChangesAfter.
   */
  public Map<Entity, IssueChange> selectCreatedIssuesBetween(Iterable<Entity> issues, final Long after, final Long before) {
    final Map<Entity, IssueChange> created = MapSequence.fromMap(new HashMap<Entity, IssueChange>());
    // The whole walk is skipped, leaving the returned map empty, unless after compares as not
    // equal to null.
    if (DateTimeOperations.compare(after, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          if (!(hasChangesAfter(it, before))) {
            // The last history entry fills the first IssueChange slot. When that entry equals null
            // by EntityOperations.equals, the issue itself is used in its place.
            Entity lastHistorical = QueryOperations.getLast(EntityOperations.getHistory(it));
            MapSequence.fromMap(created).put(it, new IssueChange(!(EntityOperations.equals(lastHistorical, null)) ? lastHistorical : it, it));
          }
        }
      });
    }
    return created;
  }

  /**
   * The filter keeps the history entries whose historyUpdated lies strictly between after and
   * before. If none match, nothing is added. Otherwise the entry is built from the last match and
   * from a second snapshot chosen below, which falls back to the live issue when it is null. For
   * example, with after=100 and before=200, entries at 150 and 180 pair the last match with the
   * version that follows the first match. A single entry at 150 is paired with the version that follows it, or with the
   * issue itself when there is none.
   */
  public void findIssueChangeBetween(Entity issue, final Long after, final Long before, final Map<Entity, IssueChange> changes) {
    // Each history entry's historyUpdated is read through IssueImpl. Both comparisons are strict,
    // so with after=100 and before=200 the entries stamped exactly 100 or 200 are left out.
    Iterable<Entity> matched = ListSequence.fromList(EntityOperations.getHistory(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.GT, after, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.LT, before, DateTimeFieldType.millisOfSecond());
      }
    });
    if (!(QueryOperations.isEmpty(matched))) {
      Entity next;
      // With several matches the version that follows the first match is used. With exactly one,
      // the version that follows it is used.
      if (QueryOperations.getSize(matched) > 1) {
        next = EntityOperations.getNextVersion(QueryOperations.getFirst(matched));
      } else {
        next = EntityOperations.getNextVersion(QueryOperations.getFirst(matched));
      }
      // The key is the live issue, so a second call for the same issue with the same map replaces
      // the earlier entry.
      MapSequence.fromMap(changes).put(issue, new IssueChange(QueryOperations.getLast(matched), !(EntityOperations.equals(next, null)) ? next : issue));
    }
  }

  /**
   * True when at least one history entry has historyUpdated strictly greater than after. With
   * after=200, an entry at 200 alone gives false and an entry at 201 gives true; an issue with no
   * history gives false.
   */
  public boolean hasChangesAfter(Entity issue, final Long after) {
    return !(QueryOperations.isEmpty(ListSequence.fromList(EntityOperations.getHistory(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DateTimeOperations.compare(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getHistoryUpdated(it), CompareType.GT, after, DateTimeFieldType.millisOfSecond());
      }
    })));
  }

  /**
   * Runs how over every entry of what only when the notificationsConfig bean has enableSmtp or
   * enableJabber set and WatchRuleImpl.isNotificationEnabled() returns true. Otherwise nothing is
   * visited and no job is queued. The Jabber flag is read only when the SMTP flag is false.
   */
  public void notifyWithCheck(Map<Entity, IssueChange> what, _FunctionTypes._void_P1_E0<? super IMapping<Entity, IssueChange>> how) {
    if ((PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null).booleanValue() || PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null).booleanValue()) && WatchRuleImpl.isNotificationEnabled()) {
      MapSequence.fromMap(what).visitAll(how);
    }
  }
}
