/*
 * Renders the header area that holds a combobox of the current user's pinned watch folders and
 * answers the combobox's client events. Before each render, beforeRenderHandler recomputes
 * userHasWatchFolder, and renderTemplate emits the combo element only when that flag is set. The
 * combo is rendered empty, and its items arrive through the "Load" event. That event evaluates
 * JavaScript which passes the client widget an array of saved queries followed by tags, each one
 * filtered to the pinned ones. The "change" event resolves the chosen entry to an entity. It then
 * either redirects to that folder's issue list or, if the entry no longer resolves, shows a
 * message and refreshes the component.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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

public class UserWatchFolders_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set only by beforeRenderHandler and read by renderTemplate. Its value is the result of
   * userHasWatchFolders at the start of the current render.
   */
  private boolean userHasWatchFolder;

  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserWatchFolders", templateParameters);
  }

  public UserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "UserWatchFolders");
  }

  @Override
  protected void initEventHandlers() {
    // Handles a selection in the combo. The selected value is read back from the combo's labeled
    // input as an Entity.
    addEventHandler(new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity folder = (Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("userWatchFoldersCombo", new Object[0])).getWidgetId(), Entity.class);
        // A null entity is handled as an entry that no longer exists. Instead of redirecting, this
        // branch queues a localized info message, passing 3000 to showInfoMessage, and then a
        // refresh so the combo is rendered again from current data.
        if (!(EntityOperations.equals(folder, null))) {
          // The redirect URL comes from SpecialFolders.getUrl. It takes the user's profile
          // filterFolder as the folder and the selected folder's query as the query, so the target
          // is not the selected folder itself.
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(UserWatchFolders_HtmlTemplateComponent.this, SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder"), ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder))));
        } else {
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(UserWatchFolders_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserWatchFolders.Element_was_removed", new Object[0]), 3000));
          Widget.addCommandResponseSafe(UserWatchFolders_HtmlTemplateComponent.this, HtmlTemplate.refresh(UserWatchFolders_HtmlTemplateComponent.this));
        }
      }
    }));
    // Answers the combo's "Load" event by sending back a JavaScript call that fills the widget
    // with the current pinned folders.
    addEventHandler(new TemplateEventHandler(getWidget("userWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Each folder becomes one object line, {text: "name", empty: false, id: "id"}, and the
        // lines are joined with commas inside brackets. With two folders the result is [ {…},{…}
        // ], and with none it is [].
        builder.append(IterableUtils.join(Sequence.fromIterable(getWatchFolders()).select(new ISelector<Entity, String>() {
          public String select(final Entity it) {
            return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("{text: \"");
                // The name and the converted id are both escaped as JavaScript string literals
                // before they go between the double quotes.
                builderContext.append(JsStringUtil.stringLiteral(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))));
                builderContext.append("\", empty: false, id: \"");
                // The id is the entity's string form from the typeConvertManager bean, and the
                // client sends it back as the combo's value.
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(it)));
                builderContext.append("\"}");
                builderContext.appendNewLine();
              }
            }, false);
          }
        }), ","));
        builder.append("]");
        // The generated script looks up the combo widget on the client by its widget id and calls
        // update with the array built above. builder is final so that this inner function can read
        // it.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersCombo"))));
            builderContext.append("\", []).update(");
            builderContext.append(builder.toString());
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, UserWatchFolders_HtmlTemplateComponent.this)));
      }
    }));
    // Runs before each render, including refreshes, so the flag reflects the user's state when
    // rendering rather than when the component was created.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        userHasWatchFolder = userHasWatchFolders();
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The header's element id is registered as the refresh target, so a refresh re-renders from
    // this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersHeader")});
    setRefreshElementId(id);

    // When tryRenderHidden returns true, it has already handled output for this id, and nothing
    // more is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersHeader"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersHeader")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The header stays as the refresh target; the combo is rendered only for users that pass
    // userHasWatchFolders.
    if (userHasWatchFolder) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo")})));
      builderContext.append("\"");
      // class and customClass both carry the header combo style class. The "bind" class appears
      // only in the class attribute.
      builderContext.append(" class=\"combobox bind yt-header__issues-combo\"");
      builderContext.append(" customClass=\"yt-header__issues-combo\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Writes no content inside the combo; its items come only from the "Load" event handler.
      builderContext.appendIndent();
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

  /**
   * Lists the pinned saved queries first, followed by the pinned tags.
   */
  public Iterable<Entity> getWatchFolders() {
    return QueryOperations.concat(wherePinned(SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident())), wherePinned(IssueTagImpl.getTags(CurrentUserResidence.getResident())));
  }

  /**
   * Keeps the entries that WatchFolder.isNotUnpinned accepts for the current user. An empty input
   * is answered with a typed empty "WatchFolder" query instead of a filtered sequence.
   */
  private Iterable<Entity> wherePinned(Iterable<Entity> watchFolders) {
    if (!(QueryOperations.isEmpty(watchFolders))) {
      return Sequence.fromIterable(watchFolders).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), it);
        }
      });
    }
    return QueryOperations.empty("WatchFolder");
  }

  /**
   * True only for a non-guest user who holds CREATE_WATCH_FOLDER and has at least one entry in the
   * "tags" association or at least one own saved query. Pinning is not checked here, so the combo
   * can render while the "Load" list is empty.
   */
  private boolean userHasWatchFolders() {
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()) && (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "tags"))) || !(QueryOperations.isEmpty(SavedQueryImpl.getOwn(CurrentUserResidence.getResident()))));
  }
}
