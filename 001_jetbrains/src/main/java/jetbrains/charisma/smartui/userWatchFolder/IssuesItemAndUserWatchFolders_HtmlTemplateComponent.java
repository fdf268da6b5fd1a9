/*
 * Renders the top-menu "Issues" list item. For a signed-in user with the right permission and at
 * least one tag or own saved search, it also renders a drop-down button and a combobox of pinned
 * watch folders. Before each render, the beforeRenderHandler stores userHasWatchFolders() in
 * userHasWatchFolder, and renderTemplate reads that field to choose both the button's classes and
 * whether the menu and combo markup appear. The combo's "Load" event returns JavaScript that fills
 * the widget with getWatchFolders(), which is pinned saved queries followed by pinned tags. Its
 * "change" event redirects to the chosen folder, or shows a message and refreshes when no folder
 * comes back.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.fullScreenIssue.Issue_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssuesItemAndUserWatchFolders_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the result of userHasWatchFolders() for the current render; it is written only by
   * beforeRenderHandler and keeps Java's default false until that handler runs.
   */
  private boolean userHasWatchFolder;

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the template name "IssuesItemAndUserWatchFolders" is used, and
   * there is no action controller or parent component.
   */
  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuesItemAndUserWatchFolders", templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "IssuesItemAndUserWatchFolders");
  }

  /**
   * Registers the combo's "change" and "Load" handlers and installs the hook that runs before each
   * render.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Converts the combo's submitted value back into an Entity, using the widget id of the
        // "userWatchFoldersCombo" parameter.
        Entity folder = (Entity) ControllerOperations.getLabeledInputValue(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("userWatchFoldersCombo")).getWidgetId(), Entity.class);
        if (!EntityOperations.equals(folder, null)) {
          // Builds the redirect URL from the resident's profile filterFolder plus the selected
          // folder's own query, so the issue list opens filtered by that folder.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder"), ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder))));
        } else {

          // When no folder comes back, it shows a localized message (3000 is passed to
          // showInfoMessage) and then refreshes this component so the combo is rebuilt from
          // current data.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders_TemplateController.Element_was_removed"), 3000));
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this));
        }
      }
    }));
    // Recomputes the flag on every render so the markup follows the user's current tags, saved
    // searches and permissions; without this hook the menu and combo would never render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.userHasWatchFolder = IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.userHasWatchFolders();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip event parameters are passed on, but the generated list does not
        // depend on them: it always starts at the first record and includes every record.
        String data = IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.getuserWatchFoldersComboData(((String) ControllerOperations.getEventParameter("prefix", String.class)), ((Integer) ControllerOperations.getEventParameter("skip", Integer.class)));
        // The returned string is JavaScript, sent as an eval response so the client runs it and
        // updates the combo.
        IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" template parameter when given; otherwise it falls back to this component's
    // full labeled name for "issuesListItem".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"));
    // Registers this id as the element to replace when the component is refreshed, which the
    // change handler relies on.
    setRefreshElementId(id);
    // When tryRenderHidden handles the render itself, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesListItem"));
    builderContext.append("\"");

    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"))));
    builderContext.append("\"");

    builderContext.append(" class=\"sb-menu-item sb-toolbar-btn-gr-first\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesBtn"));
    builderContext.append("\"");

    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesBtn"))));
    builderContext.append("\"");

    builderContext.append(" class=\"topmenu-btn sb-border-left3 ");
    // The button is shown pressed only when the page's non-layout root is the issue list or the
    // single-issue page; on any other page it uses the normal style.
    builderContext.append(!(builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof Issue_RootHtmlTemplateComponent) ? "sb-top-btn" : "sb-top-btn-pressed");
    builderContext.append(" ");
    // The extra border class is added only when the watch-folder menu is present; otherwise an
    // empty string is appended.
    builderContext.append(((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userHasWatchFolder ? "sb-border-left3" : "");
    builderContext.append("\"");

    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The split-button span and combobox are written only for users who pass
    // userHasWatchFolders(); other users get a plain link.
    if (((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userHasWatchFolder) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersMenu"));
      builderContext.append("\"");

      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersMenu"))));
      builderContext.append("\"");

      builderContext.append(" title=\"");
      // The tooltip is localized with the presentation of the "MyWatchFolder" key stroke filled
      // in; the presentation is HTML-escaped before substitution, and the whole message is escaped
      // again.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders.My_pinned_saved_searches_and_tags_{shortcut}2", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation()))));
      builderContext.append("\"");

      builderContext.append(" class=\"topmenu-split-btn\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"arrow-d-link\"");

      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // Registers the combo's posted input under its full labeled name; the resulting value,
      // possibly null, is written into the _valueId attribute below.
      final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersCombo"));
      builderContext.append("\"");

      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"))));
      builderContext.append("\"");

      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");

      builderContext.append(" bid=\"");
      // bid carries the HTML component id of the enclosing "issuesListItem" element.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      // The div is written with no children; its entries come from the JavaScript produced for the
      // "Load" event.
      builderContext.increaseIndent();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The localized "Header.Issues" text is the link label and comes after the optional menu
    // markup inside the anchor.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  /**
   * Saved queries come first, then tags, and each group is reduced to the folders the current
   * resident has not unpinned.
   */
  public Iterable<Entity> getWatchFolders() {
    return QueryOperations.concat(wherePinned(SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident())), wherePinned(IssueTagImpl.getTags(CurrentUserResidence.getResident())));
  }

  /**
   * An empty input returns a typed empty "WatchFolder" query without filtering. Otherwise each
   * folder is kept only if its WatchFolder persistent class reports isNotUnpinned for the current
   * resident.
   */
  private Iterable<Entity> wherePinned(Iterable<Entity> watchFolders) {
    if (!QueryOperations.isEmpty(watchFolders)) {
      return Sequence.fromIterable(watchFolders).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), it);
        }
      });
    }
    return QueryOperations.empty("WatchFolder");
  }

  /**
   * Three conditions are combined with short-circuit AND, in this order: not a guest, then
   * CREATE_WATCH_FOLDER permission, then a non-empty "tags" association or a non-empty set of own
   * saved queries. Example: a non-guest with the permission, no tags and one own saved query gets
   * true.
   */
  private boolean userHasWatchFolders() {
    return !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()) && (!QueryOperations.isEmpty(AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "tags")) || !QueryOperations.isEmpty(SavedQueryImpl.getOwn(CurrentUserResidence.getResident())));
  }

  /**
   * Builds a JavaScript snippet: "var a = [ ... ];" followed by a call to update(a) on the global
   * widget found by the combo's widget id. Example with two records named A and B: "var a =
   * [{text: \"A\", id: \"…\", empty: false},{text: \"B\", id: \"…\", empty: false}];".
   */
  public String getuserWatchFoldersComboData(String prefix, Integer skip) {
    final Iterable<Entity> records = getWatchFolders();
    final boolean remote = false;
    final int step = 20;
    // The counters are int and boolean wrappers because the anonymous builder below assigns to
    // them, and Java lambdas and inner classes cannot reassign captured locals.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    // Because to starts at the full size and from at 0, the loop can emit every record.
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();

        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity wf) {

            // Each entry's label is the folder's "name" property, or IssueFolderImpl.getNullName()
            // when the name is unset.
            return (String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // Iterates from the from offset, which is always 0 here, and stops after to.value entries.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma goes before every entry except the first, so an empty record set yields "var a
          // = [];".
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // stringLiteral escapes the name so it is valid inside the surrounding double quotes.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from the typeConvertManager bean; the change
          // handler reads the selection back as an Entity.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after to.value entries, size is capped at to. Otherwise size becomes
        // from + count and is marked exact; for example, 3 records gives size 3, to 3 and
        // exactSize true.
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
        builderContext.append("cr.findGlobal(\"");
        // The combo's widget id is escaped into the findGlobal call, so update(a) reaches the
        // widget rendered by renderTemplate.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersCombo"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
