/*
 * Renders an issue's watcher list as HTML: an "add watcher" link, a block of direct watchers and a
 * second block of users who watch only duplicate issues, each shown as a Watcher child component.
 * Both watcher collections are filled together by calculate() on the first getter call and cleared
 * by the before-render handler, so they are recomputed for each render. doBuildComponentTree
 * repeats renderTemplate's child loops without markup, so the component tree gets the same
 * children. updateCount sends a script that writes the combined watcher count into the page, and
 * reload queues a refresh followed by that count update.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueWatchersList_HtmlTemplateComponent extends TemplateComponent {

  // Variables in template
  private Iterable<Entity> watchers;
  /**
   * Maps each watcher of a duplicate issue to the entity passed as that watcher's child "issue"
   * parameter; users already in watchers are removed from it.
   */
  private Map<Entity, Entity> duplicatesWatchers;

  // Constructors
  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the fixed template name IssueWatchersList and no controller or parent.
   */
  public IssueWatchersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueWatchersList", templateParameters);
  }

  public IssueWatchersList_HtmlTemplateComponent() {
    super(null, null, "IssueWatchersList");
  }

  @Override
  protected void initEventHandlers() {
    // Nulling both caches makes the next getWatchers or getDuplicateWatchers call run calculate()
    // again; without it a reused component would render watchers from an earlier request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        watchers = null;
        duplicatesWatchers = null;
      }
    };
    // Event Handlers
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCount")) {
      public void handle() {
        updateCount();
      }
    });
  }

  // Template Methods
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter falls back to the full labeled input name of watchersList, and it becomes
    // both the refresh element id and the id of the outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this render, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The add-watcher link appears only when UPDATE_WATCHES is accessible on the issue; viewing
    // the lists below needs VIEW_WATCHERS instead.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addWatcher"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the predefined watcher field converted to a string, and the same field is given
      // to checkId so the link id is derived with it.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PredefinedField.getWatcher())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addWatcher"), PredefinedField.getWatcher())));
      builderContext.append("\"");
      builderContext.append(" class=\"add-watcher\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueWatchersList.Add_watcher", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"column-3\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The direct block needs at least one watcher and VIEW_WATCHERS access; the column div itself
    // is written either way, so it may be empty. Calling getWatchers here is what first triggers
    // calculate().
    if (!(QueryOperations.isEmpty(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchers())) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      // Each direct watcher, in UserPresentation.sort order, gets a Watcher child for the current
      // issue with showInitiallIssue false.
      for (Entity watcher : UserPresentation.sort(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchers())) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name comes from "w" and the watcher, so a child from the previous tree with
          // the same name is reused with fresh parameters instead of being built again.
          String childTemplateName = ParameterUtil.getParameterString("w", watcher);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is built standalone and, below, is not registered
          // with any parent.
          childTemplateComponent = new Watcher_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        childTemplateComponent.setCallParam(watcher);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Writes the child's markup into the same builder, at the current indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // calculate() has already dropped users who watch the issue directly, so such users never get
    // a second "w" child here.
    if (MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).isNotEmpty() && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      // The duplicate block appears only if some duplicate watcher survives calculate()'s removals
      // and VIEW_WATCHERS is accessible.
      builderContext.appendIndent();
      builderContext.append("<div class=\"watchers-role\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueWatchersList.Watchers_for_duplicated_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"column-3\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).keySet())) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // Here the child's issue is this watcher's map value rather than the shown issue, and
        // showInitiallIssue is true.
        childTemplateParameters.put("issue", MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).get(watcher));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", watcher);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Watcher_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        childTemplateComponent.setCallParam(watcher);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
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

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same conditions, sort order and "w" child names as renderTemplate, so the children
    // registered here are the ones the rendered markup refers to.
    if (!(QueryOperations.isEmpty(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchers())) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      for (Entity watcher : UserPresentation.sort(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchers())) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", watcher);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only in the branch that has a current component; the fallback
          // child uses the parameters-only constructor.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so each Watcher child builds its own subtree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if (MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).isNotEmpty() && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      for (Entity watcher : UserPresentation.sort(MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).keySet())) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", MapSequence.fromMap(((IssueWatchersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDuplicateWatchers()).get(watcher));
        childTemplateParameters.put("watcher", watcher);
        childTemplateParameters.put("showInitiallIssue", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("w", watcher);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watcher_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Watcher_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  // Getters
  public Iterable<Entity> getWatchers() {
    // One calculate() call fills both caches, so after either getter runs the other returns its
    // cached value.
    if (watchers == null) {
      calculate();
    }
    return watchers;
  }

  public Map<Entity, Entity> getDuplicateWatchers() {
    if (duplicatesWatchers == null) {
      calculate();
    }
    return duplicatesWatchers;
  }

  /**
   * Collects tag-rule watchers and duplicate-issue watchers, adds star-tag owners to the direct
   * list, then removes every direct watcher from the duplicate map.
   */
  private void calculate() {
    // Only tag rules of these five notification types make a user count as a watcher; both queries
    // use the same list.
    RuleType[] ruleTypes = new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};
    watchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getTagWatchers(ruleTypes, ((Entity) getTemplateParameters().get("issue")));
    duplicatesWatchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getDuplicatesTagWatchers(ruleTypes, ((Entity) getTemplateParameters().get("issue")));
    // Owners of the star tag on the issue count as watchers too
    watchers = QueryOperations.union(watchers, QueryOperations.selectDistinct(QueryOperations.query(AssociationSemantics.getToMany((Entity) getTemplateParameters().get("issue"), "tags"), "IssueTag", new PropertyEqual("name", IssueTagImpl.getStar())), "owner"));
    // A user who watches the issue directly, by tag rules or by its star, is listed once, in the
    // direct block.
    for (Entity user : Sequence.fromIterable(watchers)) {
      // removeKey on a user absent from the map changes nothing. Example: if A watches the issue
      // directly and through a duplicate, A is dropped from the map, so the count in updateCount
      // includes A once.
      MapSequence.fromMap(duplicatesWatchers).removeKey(user);
    }
  }

  // Update methods
  public void updateCount() {
    // The count is sent when either VIEW_WATCHERS or UPDATE_WATCHES is accessible; with neither,
    // no response is added.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS.get(), ((Entity) getTemplateParameters().get("issue"))) || ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE_WATCHES.get(), ((Entity) getTemplateParameters().get("issue")))) {
      // The builder text becomes JavaScript that the client evaluates.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();

          builderContext.append("var size = ");
          // Reads through the getters, so the total is calculated also before the list is loaded.
          // For example, 3 direct watchers plus 2 duplicate watchers gives 5.
          builderContext.append(String.valueOf(QueryOperations.getSize(getWatchers()) + MapSequence.fromMap(getDuplicateWatchers()).count()));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Writes " (5)" into the watchersCount element for a size of 5, or clears it for 0.
          builderContext.append("$(\"#\" + \"watchersCount\").text(size > 0 ?\" (\" + size + \")\" :\"\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Queues a refresh of this component and then the count script, so both the list and the count
   * in the page are updated.
   */
  public void reload() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    updateCount();
  }
}
