/*
 * Renders and drives the edit form for a GitHub repository link. The form has an OAuth token
 * field, an optional repository owner and a nested repository selector. When the service hook is
 * enabled it adds committer group, branch and distinct-commit settings. onEnter copies the entity
 * in the "repo" template parameter into the private fields, and renderTemplate writes the HTML,
 * binding each input back to those fields. The handlers registered in initEventHandlers call
 * GitHubRest, clear dependent fields and queue refresh commands for this template or its child
 * "rs" selector. The child reads the repository name and list through closures over the live
 * fields, and the two Load handlers return JavaScript that fills the group and branch comboboxes.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.github.rest.GithubException;

import org.eclipse.egit.github.core.RepositoryHook;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Form state lives in the private fields below, so every handler, closure and populator works on
 * the same instance. A refresh re-renders from these fields, which is why handlers change a field
 * first and only then queue a refresh.
 */
public class EditGithubRepoDialogContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when repositories are listed for an owner other than the token's login. It is bound to
   * the ownerIsTheSame checkbox and decides whether the owner text field is rendered at all.
   */
  private boolean ownerDiffers;
  /**
   * Controls whether the committers, branch and distinct section is rendered. It is set from the
   * entity, from the isHookActive checkbox, or from the hook that resetHook finds on GitHub.
   */
  private boolean hookActive;
  /**
   * OAuth token passed to every GitHubRest call made by this class. When it is null, getBranches
   * returns an empty sequence without calling GitHub.
   */
  private String token;
  private String ownerName;
  /**
   * Selected repository name. The child selector reads it through createNameGetter. It is cleared
   * by resetRepoSelector and by the ownerIsTheSame handler, and it is set from the selector's
   * change event.
   */
  private String repoName;
  /**
   * User group entity shown in the committers combobox. It comes from the repo entity in onEnter,
   * or from the hook config when resetHook finds an existing hook.
   */
  private Entity committers;
  /**
   * Set to -1 by onEnter, and by resetHook when the hook is off or owner or repository is unset.
   * Otherwise it holds the id of the hook GitHub returned. When no hook is found, the previous
   * value is kept.
   */
  private long hookId;
  /**
   * Branch filter, where null stands for all branches and is rendered with the localized
   * all-branches text. resetHook sets it to null before any lookup.
   */
  private String branch;
  /**
   * Process-distinct flag. No populator writes it; the processDistinct change handler flips it on
   * each change event.
   */
  private boolean distinct;

  /**
   * The constructors only forward to TemplateComponent. Forms without a controller pass null for
   * it. The two forms without a template name use the fixed name EditGithubRepoDialogContent and
   * have no parent component.
   */
  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGithubRepoDialogContent", templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent() {
    super(null, null, "EditGithubRepoDialogContent");
  }

  /**
   * Each handler is keyed by a widget's event name. Handlers mutate the fields and then queue
   * client commands through addCommandResponse or Widget.addCommandResponseSafe; they do not
   * render HTML directly.
   */
  @Override
  protected void initEventHandlers() {
    // Token change: when the owner is not overridden, the owner becomes the login of the new
    // token. The repository list is then reloaded for that owner.
    addEventHandler(new TemplateEventHandler(getWidget("token").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // With ownerDiffers set, the user typed the owner, so a new token must not overwrite it.
        if (!ownerDiffers) {
          try {
            // A GithubException from the login lookup is swallowed, which leaves ownerName at its
            // previous value. The repository selector is still reset just after.
            ownerName = getLogin();
          } catch (GithubException ignore) {
          }
        }
        resetRepoSelector();
      }
    }));
    // The owner field's own value reaches ownerName through its populator. This handler only
    // clears and refreshes the repository list so it is fetched for the new owner.
    addEventHandler(new TemplateEventHandler(getWidget("owner").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        resetRepoSelector();
      }
    }));
    // Selecting a repository in the child "rs" component stores its name, then checks GitHub for
    // an existing hook on that repository.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "rs").getWidget("selectRepo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The value is read from the child's selectRepo widget id rather than from this component,
        // because the select input belongs to the RepoSelector child.
        repoName = (String) ControllerOperations.getLabeledInputValue(((RepoSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGithubRepoDialogContent_HtmlTemplateComponent.this).get("rs")).getWidget(ParameterUtil.getParameterString("selectRepo")).getWidgetId(), String.class);
        // resetHook needs repoName already set. With a null name it only sets hookId to -1 and
        // skips the GitHub call.
        resetHook();
      }
    }));
    // Toggling the hook checkbox re-runs the lookup, so turning it on loads any existing hook
    // settings and turning it off sets hookId to -1.
    addEventHandler(new TemplateEventHandler(getWidget("isHookActive").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        resetHook();
      }
    }));
    // The checkbox is registered with a plain InputValue and no populator, so this toggle is the
    // only thing that keeps distinct in step with the box. Two change events in a row leave it
    // unchanged.
    addEventHandler(new TemplateEventHandler(getWidget("processDistinct").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        distinct = !distinct;
      }
    }));
    // Switching the owner mode resets the owner to the token's login and drops the selected
    // repository. It then refreshes the whole form, so the owner field appears or disappears
    // according to ownerDiffers.
    addEventHandler(new TemplateEventHandler(getWidget("ownerIsTheSame").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This call has no try block, so a GithubException from getLogin propagates out of the
        // handler. In that case repoName is not cleared and no refresh is queued.
        ownerName = getLogin();
        repoName = null;
        Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGithubRepoDialogContent_HtmlTemplateComponent.this));
      }
    }));
    // A click on the hook checkbox re-renders the whole form, so the committers, branch and
    // distinct section shows or hides according to hookActive.
    addEventHandler(new TemplateEventHandler(getWidget("isHookActive").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGithubRepoDialogContent_HtmlTemplateComponent.this));
      }
    }));
    // Combobox Load events ask for the option list. The returned string is JavaScript that builds
    // the option array and passes it to the widget's update call, sent back as an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("groupSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = getgroupSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same as the group loader, but the options come from getBranches, so they depend on token,
    // owner and repository being set.
    addEventHandler(new TemplateEventHandler(getWidget("branchSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = getbranchSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Chainable setter that stores the value and returns this. Each append$ method below follows the
   * same pattern for one field.
   */
  public EditGithubRepoDialogContent_HtmlTemplateComponent append$OwnerDiffers(boolean ownerDiffers) {
    this.ownerDiffers = ownerDiffers;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$HookActive(boolean hookActive) {
    this.hookActive = hookActive;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$Token(String token) {
    this.token = token;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$OwnerName(String ownerName) {
    this.ownerName = ownerName;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$RepoName(String repoName) {
    this.repoName = repoName;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$Committers(Entity committers) {
    this.committers = committers;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$HookId(long hookId) {
    this.hookId = hookId;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$Branch(String branch) {
    this.branch = branch;
    return this;
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent append$Distinct(boolean distinct) {
    this.distinct = distinct;
    return this;
  }

  /**
   * Loads the form state from the entity in the "repo" template parameter. isHookActive and
   * processDistinct are unboxed into boolean fields, so the entity must hold non-null values for
   * them.
   */
  @Override
  protected void onEnter() {
    // The persistent GithubRepo class decides whether the stored owner equals the token's login.
    // The negation turns that answer into ownerDiffers.
    ownerDiffers = !((GithubRepoImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("repo"), "GithubRepo")).isOwnerNameSameAsLogin((Entity) getTemplateParameters().get("repo"));
    hookActive = (Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "isHookActive", Boolean.class, null);
    token = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "oauthToken", String.class, null);
    ownerName = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "repoOwnerName", String.class, null);
    repoName = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "repoName", String.class, null);
    committers = (Entity) AssociationSemantics.getToOne((Entity) getTemplateParameters().get("repo"), "committers");
    // No hook id is stored on the entity, so it starts at -1 until resetHook looks one up.
    hookId = -1;
    branch = (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "branch", String.class, null);
    distinct = (Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("repo"), "processDistinct", Boolean.class, null);
  }

  /**
   * Writes the form HTML into builderContext. Each input is registered with registerInputValue,
   * whose result is what gets rendered and whose populator copies the posted value back into the
   * matching field. The owner field and the hook section appear only when ownerDiffers or
   * hookActive is true.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root id is either an explicit "id" parameter or the full labeled name of "egroc".
    // setRefreshElementId makes HtmlTemplate.refresh replace this same element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("egroc"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already handled the output, so nothing more is
    // written for this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("egroc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("egroc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tokenLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tokenLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("token")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.OAoth_Token", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Token input. Its name comes from the labeled input name "token", and attribute values are
    // passed through HtmlStringUtil.html before being written.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("token"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("token"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("token"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    // A password-type input keeps the token masked. The value goes through
    // ParameterUtil.wrapPasswordValue before being HTML-escaped.
    builderContext.append(" type=\"password\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(token, new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> _bv = (BoundValue<String>) bv;
        // The populator copies the posted token back into the field. The token change handler then
        // works with the new value.
        token = _bv.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("token"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("You can create OAuth token ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The link text is fixed English, while the label above it comes from the localizer.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("here"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("here"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("https://github.com/settings/tokens/new?scopes=repo,write:repo_hook,read:org,admin:repo_hook"));
    builderContext.append("\">here</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The deferred script focuses the token input. The widget id is escaped as a JavaScript string
    // literal before being embedded.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "token"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The 30 millisecond timeout runs the focus call after the current script work, when the
    // widget can be looked up with cr.findGlobal.
    builderContext.append("}, 30);");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerIsTheSame"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The ownerIsTheSame checkbox is bound to ownerDiffers, so a checked box means repositories of
    // another owner are shown. Its populator writes the posted state back.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(ownerDiffers, new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> _bv = (BoundValue<Boolean>) bv;
        ownerDiffers = _bv.getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerIsTheSameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Show_repositories_for_another_owner", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The owner text field exists only in the ownerDiffers mode. Otherwise ownerName is whatever
    // login the token handlers last resolved.
    if (ownerDiffers) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Repository_Owner", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("owner"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\"");
      builderContext.append(" value=\"");
      // The posted owner text is written into ownerName by the populator before the owner
      // valuechange handler resets the repository selector.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(ownerName, new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> _bv = (BoundValue<String>) bv;
          ownerName = _bv.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The child receives two closures rather than values. It therefore reads repoName, token and
    // ownerName at refresh time, after handlers have changed them.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("nameGetter", ((EditGithubRepoDialogContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNameGetter());
    childTemplateParameters.put("reposGetter", ((EditGithubRepoDialogContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createReposGetter());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rs";
      // A child kept from the previous render is reused and only gets the new parameters, so its
      // state and widget ids survive a refresh.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new RepoSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so the child is built
      // standalone with null controller, parent and name.
      childTemplateComponent = new RepoSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("rs");
    TemplateComponent enclosingTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (enclosingTemplateComponent != null) {
      // The child must be registered under its template name. The selectRepo handler and
      // resetRepoSelector look it up as "rs" through getChildrenTemplateComponents.
      enclosingTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isHookActive"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The hook checkbox's populator writes hookActive. The change handler then calls resetHook
    // with the new state.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(hookActive, new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> _bv = (BoundValue<Boolean>) bv;
        hookActive = _bv.getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isHookActiveLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActiveLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Enable_service_hook", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The committers, branch and distinct controls exist only while the hook is active. A hidden
    // section registers none of their inputs.
    if (hookActive) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Committers", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The committers combobox value is registered as a plain InputValue over the committers
      // field. The same value goes into both the _valueId and valueId attributes.
      final Entity committersValue = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(((EditGithubRepoDialogContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).committers), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(committersValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
      builderContext.append("\" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // With no group selected, the input gets the "empty" CSS class and blank text.
      if (EntityOperations.equals(committersValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(committersValue, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          // A group's text is its name property, with the all-users group name in the current
          // locale given as the fallback value.
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      }.invoke(committersValue)));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(committersValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Select_YouTrack_user_group_to_search_for_committer_The_group_should_be_specified_if_you_want_to_apply_commands_to_issues_from_commit_comments", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("branchSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("branchSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("branchSelector")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Branch", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The branch combobox is registered the same way, over the branch field.
      final String branchValue = (String)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((EditGithubRepoDialogContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).branch), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("branchSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("branchSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("branchSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(branchValue)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("branchSelector"))));
      builderContext.append("\" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // A null branch is the all-branches choice. It keeps the "empty" class and shows the
      // localized all-branches message instead of blank text.
      if (branchValue == null) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(branchValue == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditGithubRepoDialogContent.All_branches", builderContext) : new _FunctionTypes._return_P1_E0<String, String>() {
        public String invoke(String name) {
          return name;
        }
      }.invoke(branchValue)));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(branchValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processDistinctLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processDistinctLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processDistinct")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditGithubRepoDialogContent.Process_only_distinct_commits", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processDistinct"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processDistinct"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processDistinct"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Checked state comes from distinct. No populator is attached here, so the posted checkbox
      // value does not write the field.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((EditGithubRepoDialogContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).distinct), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processDistinct"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the root div opened with the "egroc" id, matching the indent opened at the start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing HTML. It creates or reuses the "rs" child with the
   * same two closures as renderTemplate, so both paths give the child the same parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("nameGetter", ((EditGithubRepoDialogContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createNameGetter());
    childTemplateParameters.put("reposGetter", ((EditGithubRepoDialogContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createReposGetter());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RepoSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, the child is attached only when a current component exists; the
      // standalone branch attaches nothing.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new RepoSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Returns a closure, not the current value. The child sees later changes to repoName, including
   * the null set by resetRepoSelector.
   */
  private _FunctionTypes._return_P0_E0<? extends String> createNameGetter() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return repoName;
      }
    };
  }

  /**
   * Asks GitHub for the login of the current token. Both ownership handlers use it to fill
   * ownerName. Errors arrive as GithubException.
   */
  public String getLogin() {
    return GitHubRest.getInstance().getUser(token);
  }

  /**
   * The returned closure fetches the repository list for the current token and ownerName each time
   * the child asks for it.
   */
  private _FunctionTypes._return_P0_E0<? extends Iterable<String>> createReposGetter() {
    final EditGithubRepoDialogContent_HtmlTemplateComponent template = this;
    return new _FunctionTypes._return_P0_E0<Iterable<String>>() {
      public Iterable<String> invoke() {
        // The empty default is returned when the call fails, so the selector renders an empty list
        // instead of failing its render.
        Iterable<String> repos = Sequence.<String>fromIterable(Collections.<String>emptyList());
        try {
          repos = GitHubRest.getInstance().getRepos(token, ownerName);
        } catch (GithubException exception) {
          // The failure is shown as an error message on this form, using the exception's localized
          // text.
          Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, exception.getLocalizedMessage()));
        }
        return repos;
      }
    };
  }

  /**
   * Clears the selection first, so the child's nameGetter returns null. It then queues a refresh
   * of only the "rs" child, which calls reposGetter again with the current token and owner.
   */
  private void resetRepoSelector() {
    repoName = null;
    Widget.addCommandResponseSafe(((RepoSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGithubRepoDialogContent_HtmlTemplateComponent.this).get("rs")), HtmlTemplate.refresh((RepoSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGithubRepoDialogContent_HtmlTemplateComponent.this).get("rs")));
  }

  /**
   * Reconciles the hook settings with GitHub for the selected repository. Callers must set
   * hookActive, ownerName and repoName first. When a hook exists, its settings replace the form's
   * values and the user is told that saving will overwrite them.
   */
  public void resetHook() {
    // The branch is cleared before any lookup. A repository with no hook, or an inactive form,
    // therefore ends up with the all-branches choice.
    branch = null;

    // No GitHub call is made unless the hook is on and both names are known. For example, right
    // after the owner mode switches, repoName is null and hookId simply becomes -1.
    if (!(hookActive) || ownerName == null || repoName == null) {
      hookId = -1;
    } else {
      // A null result means GitHub reported no hook for this repository. The fields then keep
      // their values, except the branch already cleared.
      RepositoryHook hook = GitHubRest.getInstance().getHook(token, ownerName, repoName);
      if (hook != null) {
        hookId = hook.getId();
        hookActive = hook.isActive();
        // The committers group is looked up by the name stored in the hook config under
        // "committers".
        committers = UserGroupImpl.findUserGroup((String) hook.getConfig().get("committers"));
        final String branchName = (String) hook.getConfig().get("branch");
        // The stored branch name is kept only if it appears in the repository's current branch
        // list. The match uses equalsNullSafe against each listed name, and the first equal one is
        // taken.
        branch = Sequence.fromIterable(getBranches()).where(new IWhereFilter<String>() {
          public boolean accept(String it) {
            return equalsNullSafe(it, branchName);
          }
        }).first();
        // The flag is true only when the config value equals the string "1". A missing value or
        // any other string gives false.
        distinct = equalsNullSafe(hook.getConfig().get("process_distinct"), "1");
        // A full refresh is needed because hookActive and the loaded values change which controls
        // are shown and what they contain.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditGithubRepoDialogContent_TemplateController.We_ve_found_that_YouTrack_service_hook_is_already_configured_for_this_repository_Your_changes_will_replace_existing_settings")));
      }
    }
  }

  /**
   * Returns an empty sequence without calling GitHub when token, owner or repository is unset. For
   * example, a freshly opened form with no repository selected offers only the all-branches entry.
   */
  private Iterable<String> getBranches() {
    if (token == null || ownerName == null || repoName == null) {
      return Sequence.<String>fromIterable(Collections.<String>emptyList());
    }
    return GitHubRest.getInstance().getBranches(token, ownerName, repoName);
  }

  /**
   * Builds the JavaScript for the committers combobox. It declares an array of {text, id, empty}
   * objects over all UserGroup entities and passes it to the groupSelector widget's update call.
   */
  public String getgroupSelectorData(String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.queryGetAll("UserGroup");
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to at the full count, so the loop below emits every group. For example,
    // with 45 groups, count reaches 45 and the iterator is then exhausted.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Each option's text is the group name, falling back to the localized all-users group
        // name. Its id is the typeConvertManager string form of the entity, which the combobox
        // later posts back.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        {
          Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
          // The first flag puts commas only between entries, so no empty first element or trailing
          // comma is produced.
          while (iter.hasNext() && count < to.value) {
            count++;
            Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // This branch runs only if more records remain than to allowed. With to equal to the
          // full size, the else branch runs: size becomes from plus count (0 + 45 in the example)
          // and exactSize is set.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // Every text and id value is escaped as a JavaScript string literal, and so is the widget
        // id, before being embedded in the script.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Builds the branch combobox script in the same way from getBranches. It first adds an
   * all-branches entry with an empty id and empty set to true.
   */
  public String getbranchSelectorData(String prefix, Integer skip) {
    final Iterable<String> records = getBranches();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The count walks the branch sequence once before the loop walks it again. This relies on the
    // iterable returned by getBranches allowing repeated iteration.
    size.value = Sequence.<String>fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditGithubRepoDialogContent.All_branches", builderContext);
        // The all-branches entry is added only when the localized text is non-empty. It clears the
        // first flag, so the first real branch is then preceded by a comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        final _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String name) {
            return name;
          }
        };
        int count = 0;
        {
          // A branch name is both the text and, through typeConvertManager, the id, so the posted
          // combobox value is the branch name itself.
          Iterator<String> iter = Sequence.<String>fromIterable(records).skip(from.value).iterator();
          while (iter.hasNext() && count < to.value) {
            count++;
            String r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // As in the group loader, to equals the full count, so the loop ends with the iterator
          // exhausted and size fixed at from plus count.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "branchSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * The static get$ and set$ accessors read or write one field of the given instance. A null
   * instance yields the type's default: false, null or 0. Each setter returns the value it stored.
   */
  public static boolean get$OwnerDiffers(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.ownerDiffers;
    }
    return false;
  }

  public static boolean set$OwnerDiffers(EditGithubRepoDialogContent_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.ownerDiffers = value;
      return value;
    }
    return false;
  }

  public static boolean get$HookActive(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.hookActive;
    }
    return false;
  }

  public static boolean set$HookActive(EditGithubRepoDialogContent_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.hookActive = value;
      return value;
    }
    return false;
  }

  public static String get$Token(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.token;
    }
    return null;
  }

  public static String set$Token(EditGithubRepoDialogContent_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.token = value;
      return value;
    }
    return null;
  }

  public static String get$OwnerName(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.ownerName;
    }
    return null;
  }

  public static String set$OwnerName(EditGithubRepoDialogContent_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.ownerName = value;
      return value;
    }
    return null;
  }

  public static String get$RepoName(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.repoName;
    }
    return null;
  }

  public static String set$RepoName(EditGithubRepoDialogContent_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.repoName = value;
      return value;
    }
    return null;
  }

  public static Entity get$Committers(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.committers;
    }
    return null;
  }

  public static Entity set$Committers(EditGithubRepoDialogContent_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.committers = value;
      return value;
    }
    return null;
  }

  /**
   * With a null instance this returns 0, not the -1 that onEnter and resetHook use when no hook id
   * is known.
   */
  public static long get$HookId(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.hookId;
    }
    return 0;
  }

  public static long set$HookId(EditGithubRepoDialogContent_HtmlTemplateComponent instance, long value) {
    if (instance != null) {
      instance.hookId = value;
      return value;
    }
    return 0;
  }

  public static String get$Branch(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.branch;
    }
    return null;
  }

  public static String set$Branch(EditGithubRepoDialogContent_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.branch = value;
      return value;
    }
    return null;
  }

  public static boolean get$Distinct(EditGithubRepoDialogContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.distinct;
    }
    return false;
  }

  public static boolean set$Distinct(EditGithubRepoDialogContent_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.distinct = value;
      return value;
    }
    return false;
  }

  /**
   * Null-tolerant equality: two nulls are equal, a null first argument never equals a non-null
   * second one, and otherwise the first argument's equals decides.
   */
  private static boolean equalsNullSafe(Object first, Object second) {
    return (first != null) ? first.equals(second) : first == second;
  }
}
