/*
 * Renders a toolbar button holding a tag combobox that lets the current user put a tag on selected
 * issues, and serves the combobox's paged list of tags. renderTemplate writes the wrapper div and
 * the combo div, then a script that builds a UserToolbarTagCombo whose callback posts the
 * methodCall_addTag event. initEventHandlers sends the combo's Load event to getuserTagsComboData,
 * which returns a script that fills the combo with at most 20 tags from a skip offset. The same
 * method sends methodCall_addTag to addTag. addTag resolves the tag and applies it either to every
 * issue of a folder query or to a packaged list of issue ids, then reloads the window or refreshes
 * the parent component.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.restInternal.CommandRestUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors pass null for whichever of controller or parent is not given; the two that take
 * no name use "UsersToolbarTags" as the template name.
 */
public class UsersToolbarTags_HtmlTemplateComponent extends TemplateComponent {
  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersToolbarTags", templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent() {
    super(null, null, "UsersToolbarTags");
  }
  /**
   * The parameter names read in both handlers must match what the client sends: prefix and skip
   * from the combo's Load request, and the six __param__ keys written into the
   * Webr.Event.callMethod call that renderTemplate emits.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("userTagsCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getuserTagsComboData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // The generated text is JavaScript, so it goes back as an eval response instead of as
        // markup.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_addTag")) {
      public void handle() {
        addTag((String) ControllerOperations.getEventParameter("__param__tagId", String.class), (String) ControllerOperations.getEventParameter("__param__tagName", String.class), (Boolean) ControllerOperations.getEventParameter("__param__allIssuesAreSelected", Boolean.class), (String) ControllerOperations.getEventParameter("__param__packagedIssueIds", String.class), (String) ControllerOperations.getEventParameter("__param__folderId", String.class), (String) ControllerOperations.getEventParameter("__param__query", String.class));
      }
    });
  }
  /**
   * Gives asLinks a default of false, so the Boolean casts in renderTemplate never unbox a missing
   * value.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("asLinks") == null) {
      this.getTemplateParameters().put("asLinks", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id defaults to the labeled input name of userToolbarTags and is also set as the refresh
    // element id, so a refresh of this component replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and none of the markup below is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userToolbarTags"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"))));
    builderContext.append("\"");
    // With asLinks true the class becomes "ring-btn yt-btn_as-link ", and with false it becomes
    // "ring-btn  btn_wide", so exactly one of the two extra classes is added.
    builderContext.append(" class=\"ring-btn ");
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-tag-ico font-icon icon-tag\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    // The posted value of userTagsCombo is registered as this input's value; its string form is
    // written below as the combo's _valueId attribute.
    Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTagsCombo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userTagsCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTagsCombo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox bind toolbar-user-tags-combo\" customClass=\"toolbar-user-tags-combo\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" bid=\"");
    // bid ties the combo div to the wrapper's component id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"))));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the __JAVASCRIPT_CONTENT__ block and not inline. It passes the wrapper
    // element, the combo widget, the localized tooltip and a callback that forwards its six
    // arguments to addTag through the methodCall_addTag event.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.UserToolbarTagCombo($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "userToolbarTags"))));
    builderContext.append("\", [])), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "userTagsCombo"))));
    builderContext.append("\", []), \"");
    builderContext.append(JsStringUtil.stringLiteral(((UsersToolbarTags_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAddTagTooltip()));
    builderContext.append("\", function (tagId, tagText, allIssuesAreSelected, packagedIssueIds, folderId, query) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_addTag")));
    builderContext.append("\", {__param__tagId: tagId, __param__tagName: tagText, __param__allIssuesAreSelected: allIssuesAreSelected, __param__packagedIssueIds: packagedIssueIds, __param__folderId: folderId, __param__query: query});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Finds the tags from IssueTagImpl.getTags for the current user whose name starts with prefix.
   * The caller passes "" for a missing prefix. The tags that isNotUnpinned accepts for the user
   * are moved to the front, and the rest follow. For example, query order B, A, C with A and C
   * pinned gives A, C, B.
   */
  private Iterable<Entity> getTagsFiltered(String prefix) {
    final Entity user = CurrentUserResidence.getResident();
    final Iterable<Entity> allTags = QueryOperations.query(IssueTagImpl.getTags(user), "IssueTag", new PropertyStartsWith("name", prefix));
    final Iterable<Entity> pinned = Sequence.fromIterable(allTags).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(user, it);
      }
    });
    // pinned tags come first, followed by the remaining ones
    return QueryOperations.concat(pinned, QueryOperations.exclude(allTags, pinned));
  }
  /**
   * Used by renderTemplate as the tooltip argument of the client-side combo.
   */
  public String getAddTagTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersToolbarTags.Add_tag");
  }
  /**
   * Order matters here. First the tag is resolved, and if none is found a localized error is shown
   * and nothing else happens. Then issues are tagged, and last a response is queued. A
   * LogicException thrown anywhere inside becomes an error message with its localized text, in
   * place of the reload or refresh.
   */
  public void addTag(String tagId, String tagName, boolean allIssuesAreSelected, String packagedIssueIds, String folderId, String query) {
    try {
      final Entity tag = getTag(tagId, tagName);
      if (EntityOperations.equals(tag, null)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UsersToolbarTags.Cannot_find_tag_by_given_name")));
        return;
      }
  
      // Issues are tagged only when the tag is visible to the current user. When it is not, the
      // loop is skipped, but the reload or refresh below still runs.
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isVisibleFor(CurrentUserResidence.getResident(), tag)) {
        // The allIssuesAreSelected flag picks the issue source: the whole folder query result, or
        // the ids packaged by the client.
        for (Entity issue : Sequence.fromIterable(((Iterable<Entity>)(allIssuesAreSelected ? this.getAllIssues(folderId, query) : this.getIssues(packagedIssueIds))))) {
          jetbrains.charisma.smartui.persistent.IssueTagImpl.addTag(issue, tag);
        }
      }
      if (allIssuesAreSelected) {
        // Tagging a whole query result can change issues the page never showed, so the window is
        // reloaded rather than refreshing one component.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.reloadWindow(this));
      } else {
        // tagsChanged is an optional template parameter; it is invoked before the parent is
        // refreshed.
        if ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("tagsChanged") != null) {
          ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("tagsChanged")).invoke();
        }
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      }
    } catch (LogicException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getLocalizedMessage()));
    }
  }
  /**
   * Builds the lookup key from the tag name, a dash and the local id of the parsed entity id. For
   * example, name "bug" and an id with local id 42 give "bug-42". Any Throwable thrown while
   * parsing or looking up yields null, which addTag reports as a tag that cannot be found.
   */
  private Entity getTag(String id, String name) {
    try {
      final EntityId entityId = PersistentEntityId.toEntityId(id);
      final String tagFqName = name + "-" + entityId.getLocalId();

      return IssueTagImpl.findById(tagFqName);
    } catch (final Throwable e) {
      return null;
    }
  }
  /**
   * Runs the folder search again on the server with the current user, so every issue that matches
   * the query is tagged and not only those loaded on the client.
   */
  private Iterable<Entity> getAllIssues(String folderId, String query) {
    final Entity folder = IssueFolderImpl.findById(folderId);
    final FilterData filterData = new FilterData(folder, query, CurrentUserResidence.getResident(), 10);
    return filterData.getIssues(true, true);
  }
  /**
   * Decodes the client's packaged id string into issue entities.
   */
  private Iterable<Entity> getIssues(String packagedIssueIds) {
    return CommandRestUtil.toIssues(packagedIssueIds);
  }
  /**
   * Handles one page request from the combo. A null prefix is treated as "", which keeps every
   * tag. size starts at Integer.MAX_VALUE because the total is unknown. to is computed by
   * FilterUtil.skip from skip with a page of 20, and from is to minus 20 as computed by
   * FilterUtil.substract. The body writes a JS array named a and then calls update on the combo
   * widget.
   */
  public String getuserTagsComboData(String prefix, Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>,String>(){
      public Iterable<Entity> invoke(String prefix) {
        return getTagsFiltered(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    final boolean remote = true;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, 20);
    from.value = FilterUtil.substract(to.value, 20);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Each entry's text is the tag's name property, or IssueFolderImpl's null name when it has
        // none. Its styleClass comes from the IssueFolder persistent class.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity wf) {
            return (String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity wf) {
            return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(wf, "IssueFolder")).getCssClass(wf);
          }
        };
        int count = 0;
        // Skips from records of the ordered list of tags, then the loop takes at most 20 of them.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < 20) {
          count++;
          Entity r = iter.next();
          // A comma is written before every entry except the first, so the array literal stays
          // valid.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from typeConvertManager. Like text and styleClass,
          // it is escaped with JsStringUtil.stringLiteral before it is embedded.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false, styleClass: \"");
          builderContext.append(JsStringUtil.stringLiteral(styleRenderer.invoke(r)));
          builderContext.append("\"}");
        }
        // If records remain after this page, the total is still unknown, and size is set to to as
        // a lower bound. Otherwise the total is exact. For example, from 40 with 7 records left
        // gives size 47, to 47 and exactSize true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // update receives the array, size, from, to, a flag that is true when size is below 20
        // (everything fits on one page), the page size 20, and whether size is exact.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "userTagsCombo"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(size.value < 20));
        builderContext.append(", ");
        builderContext.append(String.valueOf(20));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
