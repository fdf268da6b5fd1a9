/*
 * Renders a modal dialog for editing a GitHub repository entity and saves what the user enters
 * onto that entity. `showDlg` records the entity in `repo`, then queues command responses that
 * load this template and make the dialog visible. `renderTemplate` and `doBuildComponentTree` both
 * attach a nested content component under the ref name "egrdc" and pass it `repo` as its "repo"
 * parameter. Clicks on the save or cancel widgets, and the `methodCall_save` or `methodCall_close`
 * event paths, route to `save()` or `close()`. `save()` reads each value from the "egrdc" child,
 * writes it to the entity, flushes the transient session and then closes the dialog.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import org.jetbrains.annotations.Nullable;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditGithubRepoDialog_HtmlTemplateComponent extends TemplateComponent {


  /**
   * The constructors only forward to `TemplateComponent`; the two that take no ref name use
   * "EditGithubRepoDialog" and have no enclosing component or action controller.
   */
  public EditGithubRepoDialog_HtmlTemplateComponent(TemplateComponent enclosedTemplateComp, String refName, Map<String, Object> templateParameters) {
    super(null, enclosedTemplateComp, refName, templateParameters);
  }

  public EditGithubRepoDialog_HtmlTemplateComponent(TemplateComponent enclosedTemplateComp, String refName) {
    super(null, enclosedTemplateComp, refName);
  }

  public EditGithubRepoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public EditGithubRepoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent enclosedTemplateComp, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, enclosedTemplateComp, refName, templateParameters);
  }

  public EditGithubRepoDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGithubRepoDialog", templateParameters);

  }

  public EditGithubRepoDialog_HtmlTemplateComponent() {
    super(null, null, "EditGithubRepoDialog");

  }

  /**
   * The entity being edited is set by `showDlg` and may be null, which makes `save()` create a new
   * repository. It is handed to the child as "repo" on every render and tree build.
   */
  private Entity repo;

  /**
   * Two sources map to each action: the click event of the "save" or "cancel" widget, and the
   * named event paths `methodCall_save` and `methodCall_close`. Either source runs the same
   * private method.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_close")) {
      public void handle() {
        close();
      }
    });

  }

  /**
   * The dialog's element id is the "id" parameter, or the labeled input name of
   * "editGithubRepoDialog" when that parameter is absent. It is registered as the refresh element.
   * If `tryRenderHidden` returns true, no markup is written.
   */
  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext builderContext) {
    String ext__parameters_id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGithubRepoDialog"));
    this.setRefreshElementId(ext__parameters_id);
    if (tryRenderHidden(parameters, builderContext, ext__parameters_id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGithubRepoDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // `checkId` resolves the id, and `HtmlStringUtil.html` escapes it before it goes inside the
    // attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGithubRepoDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel edit-github-repo jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditGithubRepoDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditGithubRepoDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialog.Select_GitHub_Repository", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    // A child "egrdc" left over from the previous build is reused and only gets the new
    // parameters, so its state lasts across re-renders. If there is none, a new child is created
    // under this component. With no current component, the child is built with no parent.
    TemplateComponent child_c = builderContext.getCurrentTemplateComponent();
    Map<String, Object> templateParameters_c = new StringHashMap<Object>();
    templateParameters_c.put("repo", repo);
    if (child_c != null) {
      TemplateComponent oldChildTemplateComponent_c = builderContext.getOldChildTemplateComponent("egrdc");
      if (oldChildTemplateComponent_c == null) {
        child_c = new EditGithubRepoDialogContent_HtmlTemplateComponent(child_c, "egrdc", templateParameters_c);
      } else {
        child_c = oldChildTemplateComponent_c;
        child_c.setTemplateParameters(templateParameters_c);
      }
    } else {
      child_c = new EditGithubRepoDialogContent_HtmlTemplateComponent(null, null, null, templateParameters_c);
    }
    // "egrdc" is the key that `save()` and `close()` use to find the child among this component's
    // children.
    child_c.setRefName("egrdc");
    if (builderContext.getCurrentTemplateComponent() != null) {
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(child_c.getTemplateName(), child_c);
    }
    // The child's markup is written here, inside the centre div, before that div is closed.
    TemplateComponent.buildTemplateComponent(child_c, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The footer holds the Save and Cancel buttons. Their `cn` ref paths "save" and "cancel" name
    // the widgets whose click events are bound in `initEventHandlers`.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialog.Save", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialog.Cancel", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Each `decreaseIndent` plus closing tag below unwinds one open element: panel-content, panel,
    // south, then the outer dialog div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "egrdc" child as `renderTemplate`, reusing an old child or creating one, but
   * writes no markup. The child is added to the current component only when one exists. With no
   * current component, the one-argument constructor is used.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {

    TemplateComponent child_c = builderContext.getCurrentTemplateComponent();
    Map<String, Object> templateParameters_c = new StringHashMap<Object>();
    templateParameters_c.put("repo", repo);
    if (child_c != null) {
      TemplateComponent oldChildTemplateComponent_c = builderContext.getOldChildTemplateComponent("egrdc");
      if (oldChildTemplateComponent_c != null) {
        child_c = oldChildTemplateComponent_c;
        child_c.setTemplateParameters(templateParameters_c);
      } else {
        child_c = new EditGithubRepoDialogContent_HtmlTemplateComponent(child_c, "egrdc", templateParameters_c);
      }
      builderContext.getCurrentTemplateComponent().addChildTemplateComponent(child_c.getTemplateName(), child_c);
    } else {
      child_c = new EditGithubRepoDialogContent_HtmlTemplateComponent(templateParameters_c);
    }
    TemplateComponent.buildComponentTree(child_c, builderContext);
  }

  /**
   * A null `_repo` means the dialog will create a new repository when saved. Two responses are
   * queued in this order: load this template, then set the dialog widget visible.
   */
  public void showDlg(@Nullable final Entity _repo) {
    repo = _repo;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editGithubRepoDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editGithubRepoDialog")).getWidgetId(), true));
  }

  /**
   * If the "egrdc" child is missing, no fields are written, but the dialog still closes.
   */
  private void save() {
    EditGithubRepoDialogContent_HtmlTemplateComponent egrdc = (EditGithubRepoDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("egrdc");
    if (egrdc != null) {
      Entity _repo = repo;
      // When no entity was passed in, a new one is constructed from the "project" template
      // parameter, so that parameter must hold the owning project entity.
      if (EntityOperations.equals(_repo, null)) {
        _repo = GithubRepoImpl.constructor((Entity) getTemplateParameters().get("project"));
      }

      String login = egrdc.getLogin();
      PrimitiveAssociationSemantics
        .set(_repo, "login", login, java.lang.String.class);

      PrimitiveAssociationSemantics
        .set(_repo, "oauthToken", EditGithubRepoDialogContent_HtmlTemplateComponent.get$Token(egrdc), java.lang.String.class);

      // When the owner does not differ, the login doubles as the owner name. For example, login
      // "dev" with `ownerDiffers` false stores repoOwnerName "dev".
      boolean ownerDiffers = EditGithubRepoDialogContent_HtmlTemplateComponent.get$OwnerDiffers(egrdc);
      if (ownerDiffers) {
        PrimitiveAssociationSemantics
          .set(_repo, "repoOwnerName", EditGithubRepoDialogContent_HtmlTemplateComponent.get$OwnerName(egrdc), java.lang.String.class);
      } else {
        PrimitiveAssociationSemantics
          .set(_repo, "repoOwnerName", login, java.lang.String.class);
      }

      PrimitiveAssociationSemantics
        .set(_repo, "isHookActive", EditGithubRepoDialogContent_HtmlTemplateComponent.get$HookActive(egrdc), java.lang.Boolean.class);

      // The committers group is read from the child's "groupSelector" input as an entity.
      Entity value = (Entity) ControllerOperations.getLabeledInputValue(egrdc.getWidget(ParameterUtil.getParameterString("groupSelector")).getWidgetId(), Entity.class);

      // If no group is selected, the existing committers link is left as it was.
      if (!(EntityOperations.equals(value, null))) {
        DirectedAssociationSemantics.setToOne(_repo, "committers", value);
      }
      PrimitiveAssociationSemantics
        .set(_repo, "repoName", EditGithubRepoDialogContent_HtmlTemplateComponent.get$RepoName(egrdc), java.lang.String.class);

      // A negative hook id, such as the -1 that `close()` sets, means "no hook", and the stored
      // hookId is then left unchanged.
      long hookId = EditGithubRepoDialogContent_HtmlTemplateComponent.get$HookId(egrdc);
      if (hookId >= 0) {
        PrimitiveAssociationSemantics
          .set(_repo, "hookId", hookId, java.lang.Integer.class);
      }

      // The branch comes from the child's "branchSelector" input as a string.
      PrimitiveAssociationSemantics
        .set(_repo, "branch", (java.lang.Comparable) ControllerOperations.getLabeledInputValue(egrdc.getWidget(ParameterUtil.getParameterString("branchSelector")).getWidgetId(), java.lang.String.class), java.lang.String.class);

      PrimitiveAssociationSemantics
        .set(_repo, "processDistinct", EditGithubRepoDialogContent_HtmlTemplateComponent.get$Distinct(egrdc), java.lang.Boolean.class);


      // The flush persists every assignment above before the dialog closes.
      DnqUtils.getCurrentTransientSession().flush();
    }
    close();
  }

  /**
   * Clears the child's repo name to null and its hook id to -1, so reopening the dialog does not
   * reuse those values. It then queues responses to hide the dialog and unload the template, in
   * that order.
   */
  private void close() {
    EditGithubRepoDialogContent_HtmlTemplateComponent egrdc = (EditGithubRepoDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("egrdc");
    EditGithubRepoDialogContent_HtmlTemplateComponent.set$RepoName(egrdc, null);
    EditGithubRepoDialogContent_HtmlTemplateComponent.set$HookId(egrdc, -1);
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editGithubRepoDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editGithubRepoDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
}
