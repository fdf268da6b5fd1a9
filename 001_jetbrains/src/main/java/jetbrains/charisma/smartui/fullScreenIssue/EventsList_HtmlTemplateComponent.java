/*
 * Renders an issue's change history as an HTML block: each visible merged event is turned into an
 * HTML string, and every non-empty one becomes a history item with a date, author, content and any
 * related comments. The comments are drawn by reused or new CommentContent child components, and
 * doBuildComponentTree builds the same children under the same conditions. The emptyHistory flag
 * is shared state across one render: beforeRenderHandler sets it, render() clears it while the
 * event loop runs, and the check after the loop relies on that order to decide whether to print
 * the "no history" message.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.CustomFieldCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.LegacyCustomFieldCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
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

public class EventsList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True until some merged event renders to non-empty content; it stays true when the issue is
   * null or unsaved, since no event is then rendered.
   */
  private boolean emptyHistory;

  public EventsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EventsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EventsList", templateParameters);
  }

  public EventsList_HtmlTemplateComponent() {
    super(null, null, "EventsList");
  }

  /**
   * The flag is reset before each render so a value left over from an earlier render cannot hide
   * the "no history" message.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        EventsList_HtmlTemplateComponent.this.emptyHistory = true;
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the labeled input name and the issue, the same arguments passed to
    // checkId below, so the refresh element id matches the div's id attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    this.setRefreshElementId(id);
    // When the hidden path handles this component, nothing is written here, not even the closing
    // div.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueHistory"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The issue is turned into a string by the typeConvertManager bean and HTML-escaped before
    // going into the p0 attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-history\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null or not yet saved issue skips the event loop, so emptyHistory stays true and only the
    // fallback message is written inside the div.
    if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) && !(EntityOperations.isNew(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      {
        // Each tuple pairs a merged event with its rendered HTML; producing these tuples calls
        // render(), which is what clears emptyHistory.
        for (Tuples._2<MergedEvents, String> eventItem : ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMergedEventsWithRendering()) {
          Tuples._2<MergedEvents, String> renderedMergedEvent = eventItem;
          // A null or empty rendering skips the whole item, so that event's related comments are
          // not shown either.
          if (EventsList_HtmlTemplateComponent.isNotEmpty_shttm0_a0a0a0a0a0a0a0a0a5a1a1(renderedMergedEvent._1())) {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"history-item\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h3 class=\"history-item-title\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"history-item-date\">");
            // The update time is converted to the current user's time zone and printed with the
            // "humanDateTime" formatter in the localizer's locale.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(renderedMergedEvent._0().getUpdated(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale())));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            // The author's name becomes a profile link only when the profile allows READ.
            // Otherwise the escaped name is written inline without indent or newline.
            if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(renderedMergedEvent._0().getAuthor(), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(renderedMergedEvent._0().getAuthor(), "profile"))) {
              builderContext.appendIndent();
              builderContext.append("<a href=\"");
              // "<no user>" is the value used when the author has no login.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(renderedMergedEvent._0().getAuthor(), "login", String.class, "<no user>"), (TypeConvertManager) (ServiceLocator.getBean("typeConvertManager")))})));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(renderedMergedEvent._0().getAuthor(), "User")).getVisibleName(renderedMergedEvent._0().getAuthor())));
              builderContext.append("</a>");
              builderContext.appendNewLine();
            } else {
              builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(renderedMergedEvent._0().getAuthor(), "User")).getVisibleName(renderedMergedEvent._0().getAuthor())));
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</h3>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The rendered content is appended without HTML escaping, unlike the date and name, so
            // it is inserted as markup.
            builderContext.append(renderedMergedEvent._1());
            builderContext.appendNewLine();
            if (((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasRelatedComments(renderedMergedEvent._0())) {
              builderContext.appendIndent();
              builderContext.append("<div class=\"change-comment\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<div class=\"comment-change-title\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("IssueHistory.{0}", builderContext, new Object[]{QueryOperations.getSize(((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0()))});
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div class=\"change-block\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                for (Entity commentItem : ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0())) {
                  Entity comment = commentItem;
                  builderContext.appendIndent();
                  builderContext.append("<div");
                  builderContext.append(" class=\"comment-content\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  // show=false is passed to every CommentContent child. A fresh parameter map is
                  // made per comment, so children never share one.
                  Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                  childTemplateParameters.put("comment", comment);
                  childTemplateParameters.put("show", false);
                  TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  TemplateComponent childTemplateComponent;
                  if (currentTemplateComponent != null) {
                    String childTemplateName = "CommentContent";
                    // A child component from the previous render under the same name is reused
                    // with the new parameters; a new one is made only when none exists.
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  } else {
                    // Without a current component the child is built standalone, with no
                    // controller, parent or name.
                    childTemplateComponent = new CommentContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                  }
                  childTemplateComponent.setRefName("CommentContent");
                  TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent_1 != null) {
                    // The child is registered under its template name with the current component
                    // before being built into the output.
                    currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                  }
                  TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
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
          }
        }
      }
    }
    // Checked only after the loop, because the renders that may clear the flag happen while the
    // loop runs.
    if (this.emptyHistory) {
      ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("IssueHistory.Issue_has_no_history", builderContext, new Object[]{});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same CommentContent children as renderTemplate, under the same conditions: a
    // saved issue, a non-empty rendering and related comments. Events are rendered again here,
    // since getMergedEventsWithRendering calls render() each time. Unlike renderTemplate, a null
    // current component leads to the single-argument constructor, and no ref name is set.
    if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) && !(EntityOperations.isNew(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))
      {
        for (Tuples._2<MergedEvents, String> eventItem : ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMergedEventsWithRendering()) {
          Tuples._2<MergedEvents, String> renderedMergedEvent = eventItem;
          if (EventsList_HtmlTemplateComponent.isNotEmpty_shttm0_a0a0a0a0c(renderedMergedEvent._1()) && ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasRelatedComments(renderedMergedEvent._0()))
            {
              for (Entity commentItem : ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0())) {
                Entity comment = commentItem;
                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                childTemplateParameters.put("comment", comment);
                childTemplateParameters.put("show", false);
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                  String childTemplateName = "CommentContent";
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                } else {
                  childTemplateComponent = new CommentContent_HtmlTemplateComponent(childTemplateParameters);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
              }
            }
        }
      }
  }

  /**
   * Pairs each visible, renderable merged event of the "issue" parameter with the HTML that
   * render() gives for it.
   */
  private Iterable<Tuples._2<MergedEvents, String>> getMergedEventsWithRendering() {
    return Sequence.fromIterable(EventMethods.getVisibleRenderableMergedEvents(((Entity) this.getTemplateParameters().get("issue")))).select(new ISelector<MergedEvents, Tuples._2<MergedEvents, String>>() {
      public Tuples._2<MergedEvents, String> select(MergedEvents me) {
        return MultiTuple.<MergedEvents,String>from(me, render(me));
      }
    });
  }

  /**
   * Keeps only events whose category has a renderer, so the render helpers below can call
   * getRenderer(...).render without a null renderer. Any non-empty result clears emptyHistory as a
   * side effect.
   */
  private String render(MergedEvents mergedEvent) {
    Iterable<Event> events = mergedEvent.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
      public Boolean invoke(Event it) {
        return it.getCategory().getRenderer(it) != null;
      }
    });
    // The migration path is taken only when legacy and current custom-field events occur in the
    // same merged event. For example, the events [legacy "state", custom "State"] go to
    // renderChangeWithFieldsMigration, while [custom "State"] alone goes to renderCommonChange.
    String content = EventsList_HtmlTemplateComponent.this.hasFieldsMigration(events) ? EventsList_HtmlTemplateComponent.this.renderChangeWithFieldsMigration(events) : EventsList_HtmlTemplateComponent.this.renderCommonChange(events);
    if (content != null && content.length() > 0) {
      emptyHistory = false;
    }
    return content;
  }

  /**
   * Checks only whether related comment events exist, without resolving their targets.
   */
  private boolean hasRelatedComments(MergedEvents mergedEvent) {
    return Sequence.fromIterable(EventMethods.getRelatedCommentsEvents(mergedEvent)).isNotEmpty();
  }

  /**
   * Maps each related comment event to its target entity, which is then passed to CommentContent
   * as "comment".
   */
  private Iterable<Entity> getRelatedComments(MergedEvents mergedEvent) {
    return Sequence.fromIterable(EventMethods.getRelatedCommentsEvents(mergedEvent)).select(new ISelector<Event, Entity>() {
      public Entity select(Event it) {
        return it.getTarget();
      }
    });
  }

  /**
   * A current custom-field event is detected by identity with the customFieldCategory bean, and a
   * legacy one by type. The result is true only when both kinds are present: [legacy, current]
   * gives true, [current, current] gives false and an empty input gives false.
   */
  private boolean hasFieldsMigration(Iterable<Event> events) {
    boolean wasLegacy = false;
    boolean wasModern = false;
    for (Event e : Sequence.fromIterable(events)) {
      EventCategory cat = e.getCategory();
      if (cat == ((CustomFieldCategory) ServiceLocator.getBean("customFieldCategory"))) {
        wasModern = true;
      } else if (cat instanceof LegacyCustomFieldCategory) {
        wasLegacy = true;
      }
    }
    return wasLegacy && wasModern;
  }

  /**
   * Concatenates the renderings in event order; no events give "".
   */
  private String renderCommonChange(Iterable<Event> events) {
    StringBuilder sb = new StringBuilder();
    for (Event event : Sequence.fromIterable(events)) {
      sb.append(event.getCategory().getRenderer(event).render(event));
    }
    return sb.toString();
  }

  /**
   * Output order is: events of other categories in their original order, then current custom-field
   * events left unpaired, then legacy events left unpaired.
   */
  private String renderChangeWithFieldsMigration(Iterable<Event> events) {
    StringBuilder sb = new StringBuilder();
    Map<String, Event> legacyFieldEvents = MapSequence.fromMap(new HashMap<String, Event>());
    List<Event> modernFieldEvents = ListSequence.fromList(new ArrayList<Event>());
    for (Event event : Sequence.fromIterable(events)) {
      EventCategory category = event.getCategory();
      if (category instanceof LegacyCustomFieldCategory) {
        // Legacy events are keyed by member name, so a later legacy event for the same name
        // replaces an earlier one, and only the last is ever rendered.
        MapSequence.fromMap(legacyFieldEvents).put(event.getMemberName(), event);
      } else if (category == ((CustomFieldCategory) ServiceLocator.getBean("customFieldCategory"))) {
        ListSequence.fromList(modernFieldEvents).addElement(event);
      } else {
        sb.append(category.getRenderer(event).render(event));
      }
    }
    // a custom field event paired with a legacy event of the same field name is a migration: neither is rendered
    for (Event mfe : ListSequence.fromList(modernFieldEvents)) {
      // The key is the field prototype's name in lower case. Legacy member names are used as
      // stored, so a pair is found only when the legacy name is already lower case: "priority"
      // pairs with a prototype named "Priority".
      Entity prototype = AbstractCustomFieldPrototypeImpl.findById(mfe.getMemberName());
      String key = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype).toLowerCase();
      if (MapSequence.fromMap(legacyFieldEvents).containsKey(key)) {
        // Removing the key lets one legacy event cancel at most one current event; a second
        // current event for the same field is rendered.
        MapSequence.fromMap(legacyFieldEvents).removeKey(key);
      } else {
        sb.append(mfe.getCategory().getRenderer(mfe).render(mfe));
      }
    }
    // Leftover legacy events come out in HashMap iteration order, which need not match the order
    // of the events.
    for (Event lfe : Sequence.fromIterable(MapSequence.fromMap(legacyFieldEvents).values())) {
      sb.append(lfe.getCategory().getRenderer(lfe).render(lfe));
    }
    return sb.toString();
  }

  /**
   * Null or zero-length strings both count as empty; this check guards the history items in
   * renderTemplate.
   */
  public static boolean isNotEmpty_shttm0_a0a0a0a0a0a0a0a0a5a1a1(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same check as above, used in doBuildComponentTree so its skip condition matches
   * renderTemplate.
   */
  public static boolean isNotEmpty_shttm0_a0a0a0a0c(String str) {
    return str != null && str.length() > 0;
  }
}
