/*
 * Renders an in-place editor for an existing issue comment and writes the edited text back to it.
 * onEnter reads the comment entity from the "comment" template parameter and derives the wrapper
 * and the working text. renderTemplate emits the editor markup: a textarea, a nested settings
 * component "cs", Save and Cancel links, and a preview component "cp". doBuildComponentTree
 * rebuilds those two children under the same names without producing markup. Event handlers send
 * clicks to submit or cancel and refresh the preview when the text changes. Both submit and cancel
 * hand control back to the parent, which must be a CommentText_HtmlTemplateComponent.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditCommentContent_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Built in onEnter from the comment and its issue. renderTemplate and doBuildComponentTree both
   * call wrapper.getIssue(), so onEnter must run before either of them.
   */
  private CommentWrapper wrapper;
  /**
   * Working copy of the comment text. It starts as the stored blob value and is overwritten by the
   * textarea's ValuePopulator when the form is posted. Only submit writes it back to the entity,
   * so cancel leaves the stored text unchanged.
   */
  private String commentText;

  /**
   * The constructors differ only in which of action controller and parent they supply; the missing
   * one is passed as null. Constructors without a templateName use "EditCommentContent".
   */
  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditCommentContent", templateParameters);
  }

  public EditCommentContent_HtmlTemplateComponent() {
    super(null, null, "EditCommentContent");
  }

  /**
   * Each widget name looked up here must match a widget that renderTemplate emits through
   * getRefPath/getFullLabeledInputName. The two "methodCall_" event paths let submit and cancel be
   * triggered by event name, without a button click.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() { public void invoke() {
      EditCommentContent_HtmlTemplateComponent.this.submit();
    }}));
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() { public void invoke() {
      EditCommentContent_HtmlTemplateComponent.this.cancel();
    }}));
    // On a text change, copies the current commentText into the parameters of the child registered
    // under "cp". This way the preview shows the edited text rather than the snapshot taken at
    // render time.
    addEventHandler(new TemplateEventHandler(getWidget("textEditArea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() { public void invoke() {
      (((EditCommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))).getTemplateParameters().put("commentText", EditCommentContent_HtmlTemplateComponent.this.commentText);
      // Queues a refresh of the preview child alone as the command response, so the editor and its
      // textarea are not re-rendered while the user types.
      Widget.addCommandResponseSafe((((EditCommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))), HtmlTemplate.refresh((((EditCommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")))));
    }}));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.cancel();
      }
    });
  }


  /**
   * The "comment" parameter must be an Entity that DnqUtils can map to the "IssueComment"
   * persistent class; getIssue on that instance supplies the issue the wrapper carries.
   */
  protected void onEnter() {
    wrapper = new CommentWrapper(((Entity)getTemplateParameters().get("comment")), (((IssueCommentImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("comment")), "IssueComment"))).getIssue(((Entity)getTemplateParameters().get("comment"))));
    // Reads the "text" blob as a string; this is the value the textarea shows on first render.
    commentText = (PrimitiveAssociationSemantics.getBlobAsString(((Entity)getTemplateParameters().get("comment")), "text"));
  }

  /**
   * Markup is appended in strict document order. Each increaseIndent is paired with a later
   * decreaseIndent, so adding or removing an element means keeping those pairs balanced as well as
   * the tags.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.<EditCommentContent_HtmlTemplateComponent>addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the id derived from the labeled input name before it is HTML-escaped into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel addComment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-tbl\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td colspan=\"2\" class=\"jt-tbl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The posted parameter name is built from the same labeled input name that registerInputValue
    // uses below. That shared name lets the submitted textarea value be matched back to
    // commentText.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditArea"));
    builderContext.append("\"");
    HtmlComponentUtil.<EditCommentContent_HtmlTemplateComponent>addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext.append("\"");
    builderContext.append(" cols=\"");
    builderContext.append(HtmlStringUtil.html(30));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input commentArea\"");
    builderContext.append(">");
    // Registers commentText as the textarea's bound value and writes it, HTML-escaped, as the
    // element body. The populator casts the bound value to String and stores the posted parameter
    // back into commentText when the request is processed.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(commentText, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        BoundValue<String> typedValue = (BoundValue<String>)boundValue;
        EditCommentContent_HtmlTemplateComponent.this.commentText = typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"), true), false)));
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
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-center commentSettingsR\">");
    // The settings child receives the shared wrapper and showSettings set to true.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("wrapper", wrapper);
    childTemplateParameters.put("showSettings", true);

    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent;

    // When a current component exists, the child from the previous build named "cs" is reused and
    // only its parameters are replaced, so its state survives re-rendering. Without a current
    // component, a standalone instance is created with the default constructor and the parameters
    // are set afterward.
    if (parentTemplateComponent1 != null) {
      String childTemplateName = "cs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new CommentSettings_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "cs" is what getRefPath-style lookups and the component map use to find this
    // child later.
    childTemplateComponent.setRefName("cs");
    TemplateComponent parenttemplateComp = builderContext.getCurrentTemplateComponent();
    if (parenttemplateComp != null) {
      // Registering the child with the parent is what lets getChildrenTemplateComponents find it
      // in event handlers.
      parenttemplateComp.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    
    // Renders the child's markup inline, inside the open table cell.
    buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-east commentButtonsR\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext.append("\"");
    HtmlComponentUtil.<EditCommentContent_HtmlTemplateComponent>addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"submit-btn\"");
    // The href does nothing on the client; the click reaches submit only through the
    // "submitButton" handler registered in initEventHandlers.
    builderContext.append(" href=\"javascript:void(0)\">Save</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.<EditCommentContent_HtmlTemplateComponent>addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"btn\"");
    // The same applies here: the click reaches cancel only through the "cancelButton" handler.
    builderContext.append(" href=\"javascript:void(0)\">Cancel</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
    builderContext.append("<td colspan=\"2\" class=\"jt-tbl-south south\">");
    // The preview receives the issue and the text as it stands at render time. Later edits reach
    // it only through the valuechange handler, which overwrites "commentText".
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", wrapper.getIssue());
    childTemplateParameters1.put("commentText", commentText);

    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent2;
    if (parentTemplateComponent != null) {
      // The name must stay "cp" because the valuechange handler looks the preview up under this
      // key and casts it to EditCommentPreview_HtmlTemplateComponent.
      String childTemplateName = "cp";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new EditCommentPreview_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent2 = new EditCommentPreview_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent2.setRefName("cp");
    TemplateComponent parenttemplateComp2 = builderContext.getCurrentTemplateComponent();
    if (parenttemplateComp2 != null) {
      parenttemplateComp2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    
    buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This script goes into a separate JavaScript content block rather than the markup. It looks
    // up the textarea widget by its id and focuses it once the editor appears. JsStringUtil quotes
    // the id as a JavaScript string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditArea"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Rebuilds the child component tree without emitting markup. It uses the same child names and
   * parameters as renderTemplate so that event handling finds the same "cs" and "cp" children.
   * When a current component exists, an existing child is reused with new parameters and added to
   * the parent. Otherwise a standalone child is built through the parameter constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("wrapper", wrapper);
    childTemplateParameters1.put("showSettings", true);
    
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (parentTemplateComponent != null) {
      String childTemplateName = "cs";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent = new CommentSettings_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters1);
      }
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CommentSettings_HtmlTemplateComponent(childTemplateParameters1);
    }
    // Recurses into the settings child so that its own children are rebuilt before the preview is
    // handled.
    buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", wrapper.getIssue());
    childTemplateParameters.put("commentText", commentText);

    TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();

    TemplateComponent childTemplateComponent2;
    if (parentTemplateComponent2 != null) {
      String childTemplateName = "cp";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent2 = new EditCommentPreview_HtmlTemplateComponent(parentTemplateComponent2, childTemplateName, childTemplateParameters);
      }
      parentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new EditCommentPreview_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the preview child in the same way.
    buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Stores commentText in the comment's "text" blob and then calls intermediateCommit on the
   * current transient session, which persists the change without ending the session. Only after
   * that does it ask the parent to leave edit mode. The cast fails with a ClassCastException if
   * the parent is not a CommentText_HtmlTemplateComponent.
   */
  private void submit() {
    PrimitiveAssociationSemantics.setBlob((Entity)getTemplateParameters().get("comment"), "text", commentText);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((CommentText_HtmlTemplateComponent)(getParentTemplateComponent())).toggleEdit();
  }

  /**
   * Returns the parent to display mode without touching the entity, which discards any edits held
   * in commentText.
   */
  public void cancel() {
    ((CommentText_HtmlTemplateComponent)(getParentTemplateComponent())).toggleEdit();
  }

}
