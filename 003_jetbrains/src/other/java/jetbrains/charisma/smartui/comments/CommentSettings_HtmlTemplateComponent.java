/*
 * Renders the comment options area: a "Comment preview" checkbox bound to the wrapper's preview
 * flag, and, only when the template parameter "showSettings" is true, a "Visible to" combobox
 * bound to the wrapper's group. Both inputs are registered as bound values, whose populators write
 * submitted values back into the CommentWrapper stored under "wrapper". The combobox options are
 * filled later by its Load event, which answers with JavaScript that replaces the list with a
 * placeholder entry followed by the groups from getSortedGroupsForVisibility for the issue's
 * project. A separate method-call event returns the getLabelForGroup text as a JavaScript string
 * literal. onEnter puts a default of false into "showSettings", so the Boolean cast during
 * rendering finds a value.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class CommentSettings_HtmlTemplateComponent extends TemplateComponent {
  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommentSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentSettings", templateParameters);
  }
  public CommentSettings_HtmlTemplateComponent() {
    super(null, null, "CommentSettings");
  }

  /**
   * Three handlers are registered: the combobox's Submit and Load events, and the
   * "methodCall_getLabelForGroup" event path.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity value = ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("permittedGroup")).getWidgetId(), Entity.class);
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Candidate groups come from the project of the wrapper's issue, in the order
        // getSortedGroupsForVisibility returns them.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(((CommentWrapper)getTemplateParameters().get("wrapper")).getIssue(), "project"));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            {
              // The emitted script has the shape cr.findGlobal("<widgetId>",
              // []).update([{...},{...}]); each entry has text, id, empty and styleClass fields,
              // and string values pass through stringLiteral.
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("permittedGroup").getWidgetId()));
              builderContext.append("\", []).update([");
              builderContext.append("{text: \"");
              // The placeholder entry reads "Same as issue" when the issue has a permittedGroup
              // and "All Users" when it has none; its id is the empty string, empty is true and
              // styleClass is "empty".
              builderContext.append(BaseHtmlStringUtil.stringLiteral((!(EntityOperations.equals(AssociationSemantics.getToOne(((CommentWrapper)getTemplateParameters().get("wrapper")).getIssue(), "permittedGroup"), null))?"Same as issue":"All Users")));
              builderContext.append("\", id: \"");
              builderContext.append("\", empty: true, styleClass: \"");
              builderContext.append("empty");
              builderContext.append("\"}");
              // Option text is the group's "name" property, with "All Users" passed as the default
              // to PrimitiveAssociationSemantics.get.
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity it) {
                  return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
                }
              };
              // The placeholder entry is always written first, so first starts as false and every
              // group entry is prefixed with a comma; two groups give [{placeholder},{g1},{g2}].
              boolean first = false;
              for (Entity r : Sequence.fromIterable(records)) {
                if (!(first)) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                // Option ids are the typeConvertManager string form of the entity, the same form
                // the render writes into _valueId and valueId, so the client can match the current
                // value to an option.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"");
                builderContext.append("");
                builderContext.append("\"}");
              }
              builderContext.append("]);");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }, false, CommentSettings_HtmlTemplateComponent.this)));
      }
    }));
    // The client passes the group in the "__param__value" event parameter; the label is escaped
    // and wrapped in double quotes, so evaluating the response yields a JavaScript string.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLabelForGroup")) {
      @Override
      public void handle() {
        String label = getLabelForGroup(ControllerOperations.<Entity>getEventParameter("__param__value", Entity.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse("\"" + BaseHtmlStringUtil.stringLiteral(label) + "\""));
      }
    });
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * The default is added only when the key is absent; a caller-supplied true or false is kept.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("showSettings") == null) {
      getTemplateParameters().put("showSettings", false);
    }
  }

  /**
   * The preview checkbox is always rendered; the visibility block follows only when "showSettings"
   * is true.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"commentPreviewR\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The checkbox name, id and label "for" attribute are all derived from the labeled input name
    // "previewCommentCheckbox", so the label stays tied to the input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCommentCheckbox"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewCommentCheckbox"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCommentCheckbox"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue binds the wrapper's current preview flag, with false as the last
    // argument, and returns the value to show; when it converts to true, checked is written. On
    // submit the populator calls setPreviewEnabled with the posted boolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getPreviewEnabled(), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        ((CommentWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).setPreviewEnabled(__bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCommentCheckbox")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewCommentCheckboxLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCommentCheckboxLabel"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The label title combines the description and the presentation of the "TogglePreview"
    // keystroke from the keyContainer bean, in the form "description (presentation)".
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getDescription() + " (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getPresentation() + ")"));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewCommentCheckbox"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Comment <span class=\"accelerator\">p</span>review");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The value is cast to Boolean and unboxed, so a missing "showSettings" entry would throw
    // here; onEnter's default prevents that.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings")) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"commentVisibilityR\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroupLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Visible to ");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      final Entity value;
      // The bound value starts as the wrapper's current group; on submit the populator calls
      // setGroup with the posted Entity. In both places the current component is cast to this
      // class to reach the wrapper.
      value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CommentWrapper)((CommentSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("wrapper")).getGroup(), new ValuePopulator() {
        @SuppressWarnings("unchecked")
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
          ((CommentWrapper)((CommentSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("wrapper")).setGroup(__bv.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup")), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
      builderContext.append("\"");
      builderContext.append(" _valueId=\"");
      // _valueId on the container and valueId on the input carry the same converted form of the
      // value, the form that the Load handler uses for option ids.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
      builderContext.append("\" autocomplete=\"");
      builderContext.append("off");
      builderContext.append("\" class=\"");
      // The input gets the class "empty" only when no group is selected, matching the styleClass
      // of the placeholder option.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // With no group selected, the visible text follows the placeholder rule used by the Load
      // handler ("Same as issue" or "All Users"); otherwise it is the group's name, with "All
      // Users" as the default.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null)?(!(EntityOperations.equals(AssociationSemantics.getToOne(((CommentWrapper)((CommentSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("wrapper")).getIssue(), "permittedGroup"), null))?"Same as issue":"All Users"):new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"arrow\"");
      builderContext.append(">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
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
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the reporter-visibility wording for a group: null or the all-users group gives "Show
   * to issue reporter only", and any other group gives "and for issue reporter". If the thread has
   * no session, or one other than the executor's, prolog opens a transaction that start begins and
   * epilog ends in finally; otherwise the code runs inside the current session.
   */
  public String getLabelForGroup(final Entity value) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder();
      String reporter = "issue reporter";
      if (EntityOperations.equals(value, null) || EntityOperations.equals(value, UserGroupImpl.getAllUsersGroup())) {
        builder.append("Show to ").append(reporter).append(" only");
      } else {
        builder.append("and for ").append(reporter);
      }
      return builder.toString();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses an existing child of this template name under the current component or creates one,
   * then sets the caller's parameters, so "wrapper" and "showSettings" come from this map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent!=null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CommentSettings_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
