/*
 * Renders an in-place editor for an issue's project, summary and description, and writes the
 * edited summary and description back to the issue entity. onEnter copies the issue's summary and
 * description into template variables. renderTemplate emits the form and binds the summary and
 * description inputs so that submitted values flow back into those same variables. apply then
 * stores the variables on the issue inside a transaction. A "Load" event on the project widget
 * replies with JavaScript that fills the project combobox with the projects in which the current
 * user may create issues. Signed-in users who are not guests also get a nested visibility
 * component, which both renderTemplate and doBuildComponentTree create or reuse under the child
 * name "visibility".
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds no fields of its own; all state lives in the inherited template parameters (the "issue"
 * entity) and template variables ("summary", "description") of TemplateComponent.
 */
public class EditIssueText_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in what they pass to the superclass: an action controller, a
   * parent component, both, or neither. A null controller or parent is passed explicitly where one
   * is absent.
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
   * These two have no parent and no controller and fix the template name to "EditIssueText", so
   * they suit a component that is built as a root rather than as a named child.
   */
  public EditIssueText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueText", templateParameters);
  }
  public EditIssueText_HtmlTemplateComponent() {
    super(null, null, "EditIssueText");
  }
  /**
   * Registers two handlers: the project widget's Load event, which streams the list of selectable
   * projects to the client, and the "methodCall_apply" path, which saves the form through apply.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0(){
      public void invoke() {
        // The projects are those the current user holds PermissionImpl.CREATE_ISSUE on. They are
        // looked up on each Load event, not at render time, so the list reflects the permissions
        // in force when the combobox loads.
        Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
        // The reply is one JavaScript eval response. Its text is built with a TBuilderContext tied
        // to this component, so getCurrentTemplateComponent inside the builder resolves the
        // "project" widget of this editor.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(){
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id for use inside the double-quoted JavaScript
            // string that this line closes.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("project").getWidgetId()));
            builderContext.append("\", []).update([");
            // The first flag puts a comma before every entry except the first. Two projects give
            // update([{...},{...}]) with no trailing comma, and an empty result gives update([]).
            boolean first = true;
            // The renderer reads the project's "name" and falls back to the literal "<undefined>"
            // when the name is unset. renderTemplate uses the same rule for the text shown in the
            // input.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>(){
              public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
              }
            };
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The entry id is the TypeConvertManager string form of the project entity.
              // renderTemplate writes the same form into _valueId and valueId, so the client can
              // match the current selection against the loaded entries.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              // Every entry is sent with empty set to false and an empty style class; only the
              // text and id vary from project to project.
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditIssueText_HtmlTemplateComponent.this)));
      }
    }));
    // The apply method runs on the server when the client fires this component's
    // "methodCall_apply" event path.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_apply")) {
      public void handle() {
        EditIssueText_HtmlTemplateComponent.this.apply();
      }
    });
  }
  /**
   * apply reads this executor. The inheriting executor lets a save join a transaction that is
   * already open for the request rather than always opening its own (see apply).
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  /**
   * Loads the editable copies before rendering: renderTemplate reads "summary" and "description"
   * from the template variables, not from the entity. A missing summary becomes null. The
   * description is read from a blob as a string.
   */
  protected void onEnter() {
    this.getTemplateVariables().put("summary", (String)PrimitiveAssociationSemantics.get((Entity)this.getTemplateParameters().get("issue"), "summary", String.class, null));
    this.getTemplateVariables().put("description", PrimitiveAssociationSemantics.getBlobAsString((Entity)this.getTemplateParameters().get("issue"), "description"));
  }
  /**
   * Emits a div wrapping a table with one row each for project, summary and description, plus an
   * optional visibility child. It ends with a focus script whose target depends on the issue's
   * draft state and the user's filter project.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else of the form is emitted for this pass. The
    // refresh id has already been set by then.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("editIssueText")));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue in its TypeConvertManager string form, HTML-escaped because it sits
    // inside an attribute value.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("projectLabel")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is computed with the same "id" parameter form used for the project
    // widget's id, so the label points at the combobox. Unlike the id attribute, this value is not
    // HTML-escaped.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")}));
    builderContext.append("\">Project</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issueWikiHelp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("You can use");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The wiki markup link points to the WikiHelpWrapper template URI with an empty second
    // argument and opens in a new window.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\">wiki markup</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("in description ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("help")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help"))));
    builderContext.append("\"");
    builderContext.append(" class=\"help\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help link is YouTrackInit.helpBaseUrl followed by a fixed, already URL-encoded page
    // path. The whole URL is HTML-escaped for the href attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Create%2C+Edit+Issue"));
    builderContext.append("\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Registers the issue's current project as the input value under the project parameter name.
    // The returned entity, possibly null, drives the _valueId, the "empty" class and the visible
    // text below. apply does not write the project back.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("project")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\" _valueId=\"");
    // _valueId here and valueId on the inner input carry the same converted id that the Load
    // handler sends for each option.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\" class=\"");
    builderContext.append(("combobox"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input tabindex=\"");
    // Tab order runs 10, 11, 12 through project, summary and description.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(10));
    builderContext.append("\" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // An issue without a project gets class="empty" and an empty value. Otherwise the class
    // attribute stays empty and the value is the project name.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The null check comes before the name lookup so the renderer is only called on a real
    // project. A project with no name shows "<undefined>".
    builderContext.append(webr.framework.function.HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>(){
      public String invoke(Entity p) {
        return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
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
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("summaryLabel")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")}));
    builderContext.append("\">Summary</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("summary")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(11));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append(("jt-input summary"));
    builderContext.append("\"");
    builderContext.append(" type=\"text\" value=\"");
    // Binds the summary input. The bound value starts from the "summary" template variable set in
    // onEnter. On submit, the populator stores the posted string back into that variable, where
    // apply picks it up. The string that registerInputValue returns is what is HTML-escaped into
    // the value attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("summary"), new ValuePopulator() {
      // This builderContext parameter is an ITemplateComponentProvider and shadows the outer
      // TBuilderContext. getCurrentTemplateComponent is called on whichever provider is passed at
      // populate time.
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        builderContext.getCurrentTemplateComponent().getTemplateVariables().put("summary", __bv.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")}));
    builderContext.append("\">Description</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(((String)builderContext.getCurrentTemplateComponent().getRefPath("description")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(12));
    builderContext.append("\"");
    builderContext.append(" cols=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(50));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(20));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append(("jt-input description"));
    builderContext.append("\"");
    builderContext.append(">");
    // Binds the description in the same way as the summary, but renders the escaped text as the
    // textarea body. Its populator writes the posted value into the "description" variable.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("description"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        builderContext.getCurrentTemplateComponent().getTemplateVariables().put("description", __bv.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Guests get no visibility row. doBuildComponentTree applies the same test, so the component
    // tree and the rendered HTML contain the same children.
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      // The child receives only the issue. A fresh map is built on each render, so parameters from
      // an earlier render are replaced rather than merged.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "visibility";
        // A child from the previous tree under the name "visibility" is reused and given the new
        // parameters; only when none exists is a new IssueVisibility component created under this
        // parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built standalone, with no parent, and receives
        // its parameters afterward.
        childTemplateComponent = new IssueVisibility_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("visibility");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is attached before buildTemplateComponent renders it in place, and only when a
        // current component exists.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // Focus goes to the project combobox when the issue is a draft and either the user's profile
    // has no filter project or that filter project differs from the issue's project. For example,
    // a draft in project A with filter project B focuses the combobox, while a non-draft issue
    // always focuses the summary field.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"), null) || !(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"))))) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Both focus scripts go into the "__JAVASCRIPT_CONTENT__" content block rather than inline
      // into the div markup. Each is wrapped in a window.setTimeout with a 22 ms delay.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The combobox is focused through ComboBoxComponent.safeFocus, whereas the summary widget
      // below is focused by calling focus on it directly.
      builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("project").getWidgetId()));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("summary").getWidgetId()));
      builderContext.append("\", []).focus();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 22);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree without emitting HTML, using the same guest check and child name as
   * renderTemplate. The children found here then exist before rendering or event handling looks
   * them up.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "visibility";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // A reused child gets fresh parameters; otherwise a new child is created with this
        // component as parent. In both cases the child is registered under its template name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from the parameter map alone and is not
        // attached to any parent.
        childTemplateComponent = new IssueVisibility_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * Stores the edited summary and description on the issue. If the thread already runs in the
   * executor's own session, the writes join it. Otherwise, including when the thread has no
   * session, the executor's prolog opens a session, start begins the work, and epilog in the
   * finally block always closes it.
   */
  public void apply() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    {
      tran = exec.getThreadSession();
      // useExec is true when the thread has no session or its session is not the executor's. This
      // decides both who manages the transaction and how errors are reported.
      useExec = tran == null || tran != exec.getSession();
      if (useExec) {
        tran = exec.prolog();
      }
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The values come from the template variables, so they hold whatever onEnter loaded or
      // whatever the bound inputs populated last; a null summary is passed through unchanged.
      PrimitiveAssociationSemantics.set((Entity)this.getTemplateParameters().get("issue"), "summary", (String)this.getTemplateVariables().get("summary"), String.class);
      // The description is stored as a blob through setBlobWithFixedNewlines, matching the
      // getBlobAsString read in onEnter.
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity)this.getTemplateParameters().get("issue"), "description", (String)this.getTemplateVariables().get("description"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Factory used by parent templates: inside a parent it reuses the previous child under
   * templateName or creates one attached to the parent; with no parent it creates a root component
   * named "EditIssueText". In every case the given parameters replace the component's current ones
   * before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditIssueText_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditIssueText_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
