/*
 * Renders an in-place edit form for one issue, with a project combobox, a summary textarea and a
 * description textarea, and handles the form's server events. onEnter fills in default template
 * parameters, requires an onChange callback and loads the summary and description fields from the
 * "issue" entity. Before each render the draft flag is cached; doBuildComponentTree and
 * renderTemplate then create or reuse the same child components under the same conditions. The
 * project combobox gets its list as JavaScript from getprojectData. The save event copies the
 * submitted text into the fields, persists it only for drafts and always reports it through
 * onChange.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The issue entity is read from the "issue" template parameter on every access rather than cached.
 * After dispose it is null, and only save and applyChangesToIssue check for that.
 */
public class EditIssueText_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Text the summary textarea is rendered with. reloadText loads it from the issue, save and
   * applyChangesToIssue set it from submitted input, and clearAndRefresh sets it to null.
   */
  private String summary;
  /**
   * Text the description textarea is rendered with; it follows the same lifecycle as summary, but
   * its value comes from the issue's description blob.
   */
  private String description;
  /**
   * Draft state of the issue, recomputed by the before-render handler. doBuildComponentTree,
   * renderTemplate and getProject read this cached value instead of asking the issue again, so it
   * is false until the first before-render call.
   */
  private boolean isDraft;

  /**
   * Constructors taking a parent component attach this form under that parent with the given
   * template name; the controller-based ones bind it to an action controller instead.
   */
  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors with no controller and no parent use the fixed template name
   * "EditIssueText".
   */
  public EditIssueText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueText", templateParameters);
  }

  public EditIssueText_HtmlTemplateComponent() {
    super(null, null, "EditIssueText");
  }

  /**
   * Registers one before-render hook and two event handlers. The project combobox's Load event is
   * handled by an anonymous function, and the save method call is handled by overriding handle on
   * TemplateEventHandler.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Refreshed before every render so the draft-only branches (summary label versus child
        // panels, the archived-project reassignment, focusToProject) reflect the issue's current
        // state.
        EditIssueText_HtmlTemplateComponent.this.isDraft = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)EditIssueText_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)EditIssueText_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
      }
    };
    // Fired when the project combobox requests its list. The handler reads the prefix and skip
    // event parameters, builds the JavaScript list update with getprojectData and sends it back as
    // a script for the client to evaluate.
    addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        final String data = EditIssueText_HtmlTemplateComponent.this.getprojectData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {

      @Override
      public void handle() {
        // The client sends the two texts as the event parameters "__param___summary" and
        // "__param___description"; both are read as Strings and passed to save.
        EditIssueText_HtmlTemplateComponent.this.save((String)ControllerOperations.getEventParameter("__param___summary", String.class), (String)ControllerOperations.getEventParameter("__param___description", String.class));
      }
    });
  }

  /**
   * Runs when the component is entered. It fills defaults, validates the callback and only then
   * loads the text, so a missing onChange fails before any entity is read.
   */
  @Override
  protected void onEnter() {
    // renderTemplate casts these parameters to Boolean and unboxes them in if conditions.
    // Defaulting them to false here keeps that unboxing from hitting a null when the caller left
    // them out.
    if (getTemplateParameters().get("focusDescription") == null) {
      getTemplateParameters().put("focusDescription", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // onChange is mandatory because save invokes it without a null check. A missing callback is
    // rejected here with IllegalArgumentException instead of failing later during a save event.
    if (((_FunctionTypes._void_P2_E0)getTemplateParameters().get("onChange")) == null) {
      throw new IllegalArgumentException();
    }
    // Initialises summary and description from the issue so the first render shows the stored
    // text.
    reloadText();
  }

  /**
   * Writes the form's HTML into builderContext. It also builds the child templates inline under
   * the same conditions as doBuildComponentTree, and it appends one focus script to the JavaScript
   * content block.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The element id comes from an "id" parameter and falls back to this component's labeled input
    // name "editIssueText". It also becomes the refresh target, and tryRenderHidden can end the
    // render here before any markup is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"edit-issue-form ");
    // Appends the optional cssClass template parameter after the fixed class. When it is null the
    // attribute stays "edit-issue-form " with a trailing space.
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) != null ? ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass")) : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__label ");
    // The "first" label modifier is added only when allowRegularUiUpdate is false. This relies on
    // onEnter having replaced a null value with false.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("edit-issue-form__i__label_first");
    }
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.Project", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field\">");
    // getProject may reassign a draft's archived project before returning it, so rendering can
    // change the issue. The returned entity is registered as the input value for "project" and
    // drives the value text, the empty class and the valueId below.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getProject()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox edit-issue-form__i__project\" customClass=\"edit-issue-form__i__project\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" nocircle=\"true\"");
    builderContext.append(" local=\"true\"");
    builderContext.append("><div class=\"inputWrapper\"><input tabindex=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null project gives the input the "empty" class and blank text. Otherwise the text is the
    // project's name, and IssueFolderImpl.getNullName() is used when no name is stored.
    if ((EntityOperations.equals(value, null))) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {

      public String invoke(final Entity it) {
        return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a>");
    builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
    // Embeds the initial list as the same script getprojectData returns for the Load event, called
    // with prefix "" and skip null, HTML-escaped inside a hidden comboboxList div.
    builderContext.append(HtmlStringUtil.html(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getprojectData("", null)));
    builderContext.append("</div>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Drafts get a plain localized "Summary" label. Non-drafts get the Watches and IssueId child
    // components in that spot instead, built under the names "w" and "ii".
    if (((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDraft) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.Summary", builderContext);
    } else {
      {
        // Child creation pattern used for every child here. A child left from the previous build
        // under the same name is reused with a fresh parameter map, so its own state survives
        // re-rendering; otherwise a new one is created. Without a current component the child is
        // created detached and not registered.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("css", "edit-issue-form__i__id");
        final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName2 = "ii";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent2 = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent2.setRefName("ii");
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

      }

    }
    // The TagsPanel child exists only when allowRegularUiUpdate is true. Its folder is the current
    // user's profile filterFolder, and tagRemoved is given the refreshDraftMessage parameter,
    // which onEnter does not default and may therefore be null.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("folder", AssociationSemantics.getToOne(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
        childTemplateParameters.put("tagRemoved", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage")));
        childTemplateParameters.put("fsi", false);
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        childTemplateParameters.put("css", "tag-list_edit");
        final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName3 = "tp";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName3, childTemplateParameters);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent3 = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent3.setRefName("tp");
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);

      }

    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The textarea's name and cn come from the labeled input "summary". save, applyChangesToIssue
    // and reloadAndUpdate locate the same widget through that name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(1));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(11));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input edit-issue-form__i__summary\"");
    builderContext.append(">");
    // The summary field is registered as the input value of "summary", and the value
    // registerInputValue returns is HTML-escaped as the textarea body.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.summary), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("cssClass", "edit-issue-form__i_block");
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("lp");
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__label\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field__note\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.You_can_use_{wiki_markup}_in_description_{help}", builderContext, new _FunctionTypes._void_P1_E0 <TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
        builderContext.append("\"");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "", new QueryParameter[0])));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueText.wiki_markup", builderContext);
        builderContext.append("</a>"
        );
      }
    }
    );
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description heading comes from getDescriptionTitle and is HTML-escaped like any other
    // text.
    builderContext.append(HtmlStringUtil.html(((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDescriptionTitle()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-issue-form__i__field\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The description textarea follows the summary pattern under the labeled input "description",
    // with tabindex 12 placing it after the project (10) and summary (11) fields.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(12));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input edit-issue-form__i__description username-suggest\"");
    builderContext.append(">");
    // The description field is registered as the "description" input value, and the returned value
    // is written HTML-escaped as the textarea body.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.description), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Exactly one focus script is emitted. The project combobox wins when focusToProject holds,
    // then the description when focusDescription is true, and otherwise the summary. Each script
    // is deferred with window.setTimeout inside the JavaScript content block.
    if (((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).focusToProject()) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
      // The widget id is escaped with JsStringUtil.stringLiteral because it is placed inside a
      // double-quoted JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else {
      // focusDescription is unboxed here. onEnter's default of false keeps this from meeting a
      // null when the caller did not set it.
      if (((Boolean)((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("focusDescription"))) {
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("window.setTimeout(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, 22);");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      } else {
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("window.setTimeout(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, 22);");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
    }
    // Closes the outer div opened at the top. The indent increase made after that div is reversed
    // here.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without producing HTML. It must create the same children under
   * the same names and conditions as renderTemplate ("w" and "ii" for non-drafts, "tp" when
   * allowRegularUiUpdate is set, "lp" always); otherwise the two passes would work on different
   * children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the cached isDraft field, so the result depends on the value last set by the
    // before-render handler.
    if (!((EditIssueText_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isDraft) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Whether reused or new, the child is registered with the parent under its template name
          // before its own tree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Watches_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("css", "edit-issue-form__i__id");
        final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (currentTemplateComponent3 != null) {
          String childTemplateName3 = "ii";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent3 = new IssueId_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName3, childTemplateParameters);
          }
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new IssueId_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);

      }

    }
    // Same condition as in renderTemplate. The parameter is unboxed directly, which depends on
    // onEnter's false default.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("folder", AssociationSemantics.getToOne(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
        childTemplateParameters.put("tagRemoved", ((_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshDraftMessage")));
        childTemplateParameters.put("fsi", false);
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        childTemplateParameters.put("css", "tag-list_edit");
        final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName2 = "tp";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

      }

    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("cssClass", "edit-issue-form__i_block");
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName4 = "lp";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent4 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName4, childTemplateParameters);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);

    }
  }

  /**
   * Writes the submitted form values straight to the issue. A null issue returns before any field
   * changes. Unlike save, it writes whether or not the issue is a draft, does not flush the
   * session and does not call onChange.
   */
  public void applyChangesToIssue() {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issue")), null)) {
      return;
    }
    // Values are read from the labeled inputs by widget id, so they reflect the current request's
    // submitted form data rather than the cached fields.
    this.summary = (String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("summary")).getWidgetId(), String.class);
    this.description = (String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("description")).getWidgetId(), String.class);

    PrimitiveAssociationSemantics.set(((Entity)getTemplateParameters().get("issue")), "summary", summary, String.class);
    // The description is stored as a blob through setBlobWithFixedNewlines, while the summary is a
    // plain String property.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(((Entity)getTemplateParameters().get("issue")), "description", description);
  }

  /**
   * Returns true if either the stored summary or the stored description differs from the submitted
   * input. Example: stored summary "A" and submitted "A" are equal, but a stored description of
   * null against a submitted "" gives null == "" as false, so the method returns true.
   */
  public boolean summaryOrDescriptionHasChange() {
    return !(nullSafeEquals(PrimitiveAssociationSemantics.get(((Entity)getTemplateParameters().get("issue")), "summary", String.class, null), ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("summary")).getWidgetId(), String.class))) || !(nullSafeEqualsOther(PrimitiveAssociationSemantics.getBlobAsString(((Entity)getTemplateParameters().get("issue")), "description"), ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("description")).getWidgetId(), String.class)));
  }

  /**
   * Clears both fields and queues a refresh of this component. The re-render registers null input
   * values unless something reloads the text from the issue first.
   */
  public void clearAndRefresh() {
    this.summary = null;
    this.description = null;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Loads the summary (null when absent) and the description blob as a String from the issue,
   * overwriting any edited values held in the fields.
   */
  public void reloadText() {
    this.summary = (String)PrimitiveAssociationSemantics.get(((Entity)getTemplateParameters().get("issue")), "summary", String.class, null);
    this.description = PrimitiveAssociationSemantics.getBlobAsString(((Entity)getTemplateParameters().get("issue")), "description");
  }

  /**
   * Reloads the text from the issue and pushes it into the already-rendered textareas with a
   * script instead of re-rendering. Child panels and focus are therefore left as they are.
   */
  public void reloadAndUpdate() {
    reloadText();
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0 <TBuilderContext>() {

      // Runs with this component as the builder's current component (the last argument to
      // ContentBuilder.toString), so getWidget resolves "summary" and "description" against this
      // form.
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
        builderContext.append("\", [])).val(\"");
        // The field values are escaped with JsStringUtil.stringLiteral because they are placed
        // inside double-quoted JavaScript strings passed to val.
        builderContext.append(JsStringUtil.stringLiteral(EditIssueText_HtmlTemplateComponent.this.summary));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
        builderContext.append("\", [])).val(\"");
        builderContext.append(JsStringUtil.stringLiteral(EditIssueText_HtmlTemplateComponent.this.description));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this
    );
    // The generated script is queued as an eval response for the client to run.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
  }

  /**
   * Returns the cached summary and description as a pair. It does not read the entity, so it
   * reflects the last reload, save or apply.
   */
  public Tuples._2<String, String> get() {
    return MultiTuple.<String,String>from(this.summary, this.description);
  }

  /**
   * Drops the issue reference. Afterwards save and applyChangesToIssue return early because they
   * check for a null issue.
   */
  public void dispose() {
    getTemplateParameters().put("issue", null);
  }

  /**
   * True only when all three hold: the issue is a draft, the user has no draft initial project or
   * the issue's project differs from it, and the user can create issues in more than one project.
   * Example: a draft, no initial project and 3 projects gives true; with 1 project it gives false.
   */
  private boolean focusToProject() {
    final Entity draftInitialProject = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraftInitialProject(CurrentUserResidence.getResident());
    boolean filterProject = EntityOperations.equals(draftInitialProject, null) || !(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"), draftInitialProject));
    boolean moreThanOneProjectAvailable = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident()).size() > 1;
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)getTemplateParameters().get("issue"))) && (filterProject) && (moreThanOneProjectAvailable);
  }

  /**
   * Handles the save event. A null issue returns before the fields change. The fields always take
   * the submitted text, but the issue entity is written only for drafts, while onChange receives
   * the text in every case.
   */
  private void save(String _summary, String _description) {
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("issue")), null)) {
      return;
    }
    this.summary = _summary;
    this.description = _description;
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity)getTemplateParameters().get("issue")))) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).setSummaryAndDescription(this.summary, this.description, ((Entity)getTemplateParameters().get("issue")));
      // Flushes the current transient session right after a draft's text is set, so the change is
      // stored during this event instead of waiting for later processing.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((_FunctionTypes._void_P2_E0)getTemplateParameters().get("onChange")).invoke(this.summary, this.description);
  }

  /**
   * May change data while rendering. For a draft whose current project is archived, it moves the
   * issue to the first project the user can create issues in, then returns the issue's project as
   * it stands after that move.
   */
  private Entity getProject() {
    if (isDraft && (Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project"), "archived", Boolean.class, null)) {
      // Reassignment goes through the "issues"/"project" aggregation, so the issue is moved
      // between projects through that association.
      AggregationAssociationSemantics.setManyToOne(((Entity)((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident()).get(0)), "issues", "project", ((Entity)getTemplateParameters().get("issue")));
    }
    return AssociationSemantics.getToOne(((Entity)getTemplateParameters().get("issue")), "project");
  }

  /**
   * Looks up the localized "EditIssueText.Description" message on each call through the
   * "localizer" bean.
   */
  private String getDescriptionTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditIssueText.Description");
  }

  /**
   * Builds a script that fills array a with one {text, id, empty: false} entry per project the
   * current user can create issues in, then calls update(a) on the project combobox widget. It
   * serves both the first render and the Load event.
   */
  public String getprojectData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to equals the record count, so the loop below walks the whole result
    // set.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0 <TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0 <? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0 <String, Entity>() {

          public String invoke(Entity it) {
            // Each entry's text is the project name, and IssueFolderImpl.getNullName() is used
            // when no name is stored.
            return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        }
        ;
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Stops when the records run out or count reaches to. Example: 3 projects give from 0 and
        // to 3, so all 3 entries are written.
        while (iter.hasNext() && count < to.value) {
          {
            count++;
            Entity r = iter.next();
            if (!(first)) {
              // A comma is written before every entry except the first, so the array literal has
              // no trailing comma; with no projects it is written as an empty array.
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // Each entry's id is the entity converted to a String by the "typeConvertManager" bean
            // and escaped for a JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
        }
        // With 3 projects the iterator is exhausted after 3 entries, so size becomes 0 + 3, to
        // becomes 3 and exactSize becomes true.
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this
    );
    return data;
  }

  /**
   * Two nulls count as equal, null against a non-null value does not, and otherwise o1.equals(o2)
   * decides. Used for the summary comparison.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Same comparison rule as nullSafeEquals, applied to the description blob against the submitted
   * description.
   */
  private static boolean nullSafeEqualsOther(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

}
