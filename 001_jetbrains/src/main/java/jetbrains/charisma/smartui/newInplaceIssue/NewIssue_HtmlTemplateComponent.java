/*
 * Renders and drives an inline pane for composing a new issue from a persistent draft entity, and
 * reports that draft as a real issue when the user submits. onEnter fills in parameter defaults,
 * and the before-render handler caches whether the current user may run commands. renderTemplate
 * and doBuildComponentTree then build the same children: issue subcontent, an optional commands
 * toolbar, draft options, an optional tags panel and the edit form. The draft field is shared
 * state: every child receives it, and child names are computed from it, so the callbacks handed to
 * children find their siblings again by recomputing those names. Showing, hiding, refreshing and
 * submitting work by queuing command responses (load, unload, refresh and JavaScript snippets) on
 * the component.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftFlushException;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueSubcontent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.VerticalProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.DraftOptions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssueText_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.IssuePreview_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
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
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Holds three pieces of per-instance state: the visibility flag, the draft entity and the cached
 * command permission. The render path, the child callbacks and the show and hide logic all read
 * and update them.
 */
@SuppressWarnings("unchecked")
public class NewIssue_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared logger, used only for a trace message written just before a draft is reported.
   */
  protected static Log log = LogFactory.getLog(NewIssue_HtmlTemplateComponent.class);
  /**
   * Tri-state visibility: null until the pane is first shown or hidden, then true or false.
   * isVisible reports null as false, and setVisible treats null like false, so its first call
   * always runs show or hide.
   */
  private Boolean visible;
  /**
   * The draft being edited. It is passed to every child as the "issue" or call parameter, and it
   * is also the second input to ParameterUtil.getParameterString when child names are computed.
   * Replacing it therefore changes the names under which children are later looked up. It is null
   * after a successful submit until getDraft creates a new one.
   */
  private Entity draft;
  /**
   * Cached result of the current user's hasAccessToCommands check, set by the before-render
   * handler. renderTemplate and doBuildComponentTree both read it to decide whether the commands
   * toolbar child exists.
   */
  private boolean hasAccessToCommands;
  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameter map they forward to TemplateComponent; any they do not take is passed as null.
   */
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * This constructor and the next fix the template name to "NewIssue" and pass neither an action
   * controller nor a parent.
   */
  public NewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssue", templateParameters);
  }
  public NewIssue_HtmlTemplateComponent() {
    super(null, null, "NewIssue");
  }
  /**
   * Registers two hooks. The before-render handler sets hasAccessToCommands so the toolbar
   * condition sees the current user's permission. The "methodCall_login" event handler is what the
   * script emitted by isAccessible invokes from the browser.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Re-evaluated each time the handler runs, so a different resident user or a changed
        // permission shows up in the next render rather than being fixed at construction.
        hasAccessToCommands = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident());
      }
    };
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        // The return address arrives as the event parameter "__param__returnTo", which the browser
        // script fills with window.location; it is read as a String and handed to login.
        NewIssue_HtmlTemplateComponent.this.login((String) ControllerOperations.getEventParameter("__param__returnTo", String.class));
      }
    });
  }
  
  /**
   * Fluent setter for the draft that returns this so it can be chained after construction. If the
   * preSetDraft template parameter is non-null, onEnter assigns that value to the same field.
   */
  public NewIssue_HtmlTemplateComponent append$Draft(Entity draft) {
    this.draft = draft;
    return this;
  }
  /**
   * Normalises the template parameters. Both flags are later cast to Boolean and unboxed directly,
   * for example in the negated if on allowRegularUiUpdate, so a missing key would raise a
   * NullPointerException there; defaulting them to false here lets a caller omit either one.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("visibleByDefault") == null) {
      getTemplateParameters().put("visibleByDefault", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // A non-null preSetDraft replaces whatever draft the field holds. A null or absent one leaves
    // the field unchanged, and getDraft then creates a draft lazily when the pane is shown.
    if (!EntityOperations.equals(((Entity) getTemplateParameters().get("preSetDraft")), null)) {
      draft = (Entity) getTemplateParameters().get("preSetDraft");
    }
    // With visibleByDefault true the pane opens at once: setVisible(true) calls show, which
    // creates the draft if needed and queues the load response, the body-class toggle and the
    // create-button update.
    if (((Boolean) getTemplateParameters().get("visibleByDefault"))) {
      setVisible(true);
    }
  }
  
  /**
   * Writes the pane's HTML and builds its children in one pass, in this order: the outer pane div,
   * IssueSubcontent ("s"), a centre div with the optional commands toolbar ("t"), DraftOptions
   * ("cd"), an inner div holding the optional TagsPanel ("tp"), and the newIssueContainer div with
   * EditIssue ("ei"). Each child block follows one pattern. It computes the child name from its
   * ref and the draft, then reuses an old child of that name with fresh parameters or creates a
   * new one. It sets ref name and call parameter, registers the child on the current component and
   * builds it into the same builder context.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labelled name of "newIssuePane" unless an "id" parameter
    // is given. The same value is registered with setRefreshElementId and written, escaped, into
    // the div's id attribute below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing below is written and no child is built in this
    // pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the reference path of the ref name "newIssuePane"; show resolves
    // the same ref name to a widget id when it makes the pane visible in the browser.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssuePane"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before insertion, with the same default as
    // the refresh id computed above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssuePane"))));
    builderContext.append("\"");
    builderContext.append(" class=\"newIssue fsi-layout container_padding\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Parameters for IssueSubcontent: the draft, the allowRegularUiUpdate flag, and callbacks for
    // a project change and for flipping properties. newIssue is fixed to true in this pane.
    // projectChanged() and onFlipProperties() create new callback objects on every render, each
    // bound to this component.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters.put("onProjectChange", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChanged());
    childTemplateParameters.put("newIssue", true);
    childTemplateParameters.put("onFlipProperties", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
    // The flag is passed through unchanged to the children; it was defaulted to false in onEnter
    // if the caller left it out.
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The child name is computed from the ref "s" and the current draft. Callbacks such as
        // getOnDraftReset and refreshProperties later find this child by recomputing the same name
        // from the then-current draft, so they reach it only while that value matches.
        String childTemplateName = ParameterUtil.getParameterString("s", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        // getOnDraftReset and the other callbacks depend on getOldChildTemplateComponent returning
        // the child kept from an earlier render under this name. If it does, only its parameter
        // map is swapped for the new one, so the existing child object is kept. A null result
        // means no such child is kept, and a fresh IssueSubcontent is constructed.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent to attach to, so the child is created
        // detached, with null controller, parent and name, and is not registered.
        childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("s");
      // The call parameter is the draft, the same value the child name was computed from.
      childTemplateComponent.setCallParam(((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // Children registered here are what TemplateComponent.getChildrenTemplateComponents is
      // queried for by name in the callbacks and in refresh.
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The commands toolbar and its wrapper div are emitted only when the before-render handler
    // found that the user may run commands. Otherwise no "t" child is built, and tagsChanged is
    // not handed to any toolbar in this render.
    if (((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAccessToCommands) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandToolbar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandToolbar"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      // The toolbar receives actions gathered by the actionProviders bean for every Project
      // entity, not only for the draft's project. attachActions is passed through from this
      // component's own parameters and is null if the parent did not put one in the map.
      childTemplateParameters1.put("actions", ((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
      childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      // tagsChanged lets the toolbar trigger a refresh of both tags panels: the top-level "tp" and
      // the one nested in the edit text.
      childTemplateParameters1.put("tagsChanged", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).tagsChanged());
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("t", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("t");
        childTemplateComponent1.setCallParam(((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // DraftOptions gets the draft, the update flag and the callback from getOnDraftReset. That
    // callback clears the draft and refreshes the children that display its content.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters1.put("onDraftReset", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDraftReset());
    {
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = ParameterUtil.getParameterString("cd", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new DraftOptions_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new DraftOptions_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("cd");
      childTemplateComponent1.setCallParam(((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The standalone tags panel is built only when allowRegularUiUpdate is false, which is the
    // default set in onEnter. With the flag true, no "tp" child is created in this render.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
      // The tags panel is scoped to the filterFolder of the current user's profile, read through a
      // to-one association.
      childTemplateParameters2.put("folder", AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
      // tagRemoved reuses refreshDraftMessage, so removing a tag queues a refresh of the
      // DraftOptions child.
      childTemplateParameters2.put("tagRemoved", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
      childTemplateParameters2.put("css", "tag-list_fsi" + ((((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")).booleanValue()) ? " tag-list_fsi_inplace" : ""));
      {
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = ParameterUtil.getParameterString("tp", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("tp");
        childTemplateComponent2.setCallParam(((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      }
    }
    builderContext.appendIndent();
    // The newIssueContainer div is opened without a newline or indent increase and is closed
    // directly after EditIssue is built. Because of that it does not shift the indentation
    // bookkeeping used by the closing tags below.
    builderContext.append("<div class=\"newIssueContainer\">");
    // EditIssue receives isNew true, onEditFinish from createOnEditFinish, the refreshProperties
    // and refreshDraftMessage callbacks, the passed-through attachActions and both flags.
    // onEditFinish is where both submit and cancel from the edit form end up.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters2.put("onEditFinish", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnEditFinish());
    childTemplateParameters2.put("isNew", true);
    childTemplateParameters2.put("refreshProperties", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
    childTemplateParameters2.put("visibleByDefault", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters2.put("refreshDraftMessage", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
    // onDraftUpdated is taken from this component's own "draftUpdated" parameter under a different
    // key, and it is null if the parent did not supply it.
    childTemplateParameters2.put("onDraftUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draftUpdated"));
    {
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = ParameterUtil.getParameterString("ei", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new EditIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("ei");
      childTemplateComponent2.setCallParam(((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    // The four closing tags match the four divs opened above: newIssueContainer, the inner div,
    // the centre div and the outer pane. Each of the last three is preceded by decreaseIndent,
    // undoing the increaseIndent made when that div was opened.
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
   * Builds the same child tree as renderTemplate without writing HTML, using the same parameter
   * maps, child names and conditions, so both paths agree on which children exist. The
   * differences: here a child is registered only when a current component exists, detached
   * children use the parameter-map constructor, and no ref name or call parameter is set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters.put("onProjectChange", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectChanged());
    childTemplateParameters.put("newIssue", true);
    childTemplateParameters.put("onFlipProperties", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("s", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created from its parameters alone and is not
        // attached to any parent.
        childTemplateComponent = new IssueSubcontent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Reads the same cached hasAccessToCommands as renderTemplate. The toolbar child is therefore
    // built here exactly when it is rendered there, as long as the flag does not change between
    // the two passes.
    if (((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAccessToCommands) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("actions", ((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
      childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
      childTemplateParameters1.put("tagsChanged", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).tagsChanged());
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("t", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters1.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters1.put("onDraftReset", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDraftReset());
    {
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = ParameterUtil.getParameterString("cd", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new DraftOptions_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new DraftOptions_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    // Same allowRegularUiUpdate gate for the tags panel as in renderTemplate.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
      childTemplateParameters2.put("folder", AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
      childTemplateParameters2.put("tagRemoved", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
      childTemplateParameters2.put("css", "tag-list_fsi" + ((((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")).booleanValue()) ? " tag-list_fsi_inplace" : ""));
      {
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = ParameterUtil.getParameterString("tp", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    }
    // The edit form child is built on every pass, regardless of either flag.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("issue", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters2.put("onEditFinish", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnEditFinish());
    childTemplateParameters2.put("isNew", true);
    childTemplateParameters2.put("refreshProperties", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
    childTemplateParameters2.put("visibleByDefault", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("visibleByDefault"));
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters2.put("refreshDraftMessage", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshDraftMessage());
    childTemplateParameters2.put("onDraftUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draftUpdated"));
    {
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = ParameterUtil.getParameterString("ei", ((NewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new EditIssue_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }
  
  /**
   * Returns the callback handed to DraftOptions as onDraftReset. When invoked, it replaces the
   * draft with the result of DraftUtil.clearDraft and then walks the child tree to update what
   * shows draft content. The edit text inside EditIssue ("eit") is cleared through
   * clearAndRefresh. The preview ("ip") is refreshed only if present. The attachment panel
   * ("atch"), the vertical properties inside IssueSubcontent ("vp") and the top-level tags panel
   * ("tp") each get a refresh response.
   */
  public _FunctionTypes._void_P0_E0 getOnDraftReset() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The field is reassigned before any lookup, so every child name below is recomputed from
        // the draft that clearDraft returned.
        NewIssue_HtmlTemplateComponent.this.draft = DraftUtil.clearDraft(NewIssue_HtmlTemplateComponent.this.draft);
        ((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("eit")).clearAndRefresh();
        // The preview child is optional, so it is refreshed only when the lookup finds it, and it
        // is passed two empty strings.
        if (((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("ip")) != null) {
          ((IssuePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("ip")).refresh("", "");
        }
        // Each refresh response is queued against the component it targets; here the attachment
        // panel is located inside EditIssue by the child name "atch".
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("atch"))));
        // The vertical properties sit one level deeper, inside IssueSubcontent, so the lookup goes
        // through the "s" child first.
        Widget.addCommandResponseSafe(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("s", NewIssue_HtmlTemplateComponent.this.draft)))).get("vp")), HtmlTemplate.refresh(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("s", NewIssue_HtmlTemplateComponent.this.draft)))).get("vp"))));
        Widget.addCommandResponseSafe(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("tp", NewIssue_HtmlTemplateComponent.this.draft))), HtmlTemplate.refresh(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("tp", NewIssue_HtmlTemplateComponent.this.draft)))));
      }
    };
  }
  /**
   * Shows or hides the pane and keeps the page in step. One case skips that work: if the pane is
   * already visible and visible is requested, only a refresh of this component is queued. Every
   * other case runs show or hide, toggles the new-issue-on class on the document body and updates
   * the create button. Example: the first setVisible(true), with visible null, shows the pane; a
   * second setVisible(true) only refreshes; a later setVisible(false) hides it and toggles the
   * class again.
   */
  public void setVisible(boolean visible) {
    if (this.visible == null || !this.visible || !visible) {
      if (visible) {
        show();
      } else {
        hide();
      }
      // toggleClass flips new-issue-on each time this branch runs, rather than setting it from the
      // requested state.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(document.body).toggleClass(\"new-issue-on\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      // Called after show or hide has assigned visible, which setCreateButtonVisiblity reads.
      setCreateButtonVisiblity();
      return;
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
  /**
   * Queues a script that calls ringController.setCreateButtonVisible with the current visible
   * value. ContentBuilder.toString runs the closure when this method is called, so the value is
   * captured at queue time. Because the value is unboxed, visible must be non-null by then; in
   * setVisible, show or hide has just set it.
   */
  private void setCreateButtonVisiblity() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("ringController.setCreateButtonVisible(");
        builderContext.append(Boolean.toString(NewIssue_HtmlTemplateComponent.this.visible));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Null, meaning the pane was never shown or hidden, is reported as not visible.
   */
  public boolean isVisible() {
    return visible == null ? false : visible;
  }
  /**
   * Returns the draft, first replacing it when the field is null or the entity has been removed.
   * The replacement comes from the current user's getNewDraft. It uses the project named by the
   * projectKey parameter if that project exists and the user has CREATE_ISSUE in it, and null
   * otherwise. Example: projectKey names a project where the user lacks CREATE_ISSUE, so project
   * becomes null and getNewDraft(null, true, resident) is called.
   */
  public Entity getDraft() {
    if (EntityOperations.equals(draft, null) || EntityOperations.isRemoved(draft)) {
      Entity project = ProjectImpl.findProject(((String) getTemplateParameters().get("projectKey")));
      project = (!EntityOperations.equals(project, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, project, CurrentUserResidence.getResident()) ? project : null);
      // The new draft is stored in the field, so later calls return it until it is cleared, reset
      // or removed.
      draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getNewDraft(project, true, CurrentUserResidence.getResident());
    }
    return draft;
  }
  /**
   * Decides whether the current user can open the pane and, when not, queues an error message
   * saying why. Without CREATE_ISSUE at all, the message carries a log-in link. With CREATE_ISSUE
   * but no project granting it, the message links to CreateProject if the user may create projects
   * and licenseAllowToCreateProject holds, or is a plain "no projects" message otherwise. Only a
   * user with CREATE_ISSUE in at least one project gets true.
   */
  public boolean isAccessible() {
    boolean accessible = false;
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident())) {
      // Having the permission in general still yields false when getProjects returns no project
      // that grants it.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident()).isEmpty()) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident()) && ProjectImpl.licenseAllowToCreateProject()) {
          // The localized message has a placeholder filled by a nested closure, which writes an
          // HTML-escaped link to the CreateProject template with no query parameters.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Create_{new_project}_first", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a href=\"");
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateProject", "", new QueryParameter[]{})));
                  builderContext.append("\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.new_project", builderContext, new Object[]{});
                  builderContext.append("</a>");
                }
              }});
              builderContext.appendNewLine();
            }
          }, false)));
        } else {
          // Without CREATE_PROJECT, or when licenseAllowToCreateProject is false, there is nothing
          // to link to, so only the localized no-projects text is shown.
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.There_re_no_projects_to_create_issue_in", new Object[]{})));
        }
      } else {
        accessible = true;
      }
    } else {
      // The permission message embeds a link whose href is the authentication manager's logout
      // URL. Its label is the log_in_first message for a guest and the relogin message otherwise.
      // The deferred script written after it intercepts clicks on that link.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Insufficient_permissions_for_creating_a_new_issue_Please_{log_in_first_or_relogin}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
              builderContext.append("\" id=\"");
              // The fixed id "logout" is what the script's document.getElementById looks up, so
              // the two strings must stay identical.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("logout", new Object[]{})));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.log_in_first", new Object[]{}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.relogin", new Object[]{})));
              builderContext.append("</a>");
            }
          }});
          builderContext.appendIndent();
          builderContext.append("<script type=\"text/javascript\"");
          builderContext.append(LinkUtil.DEFER_STRING);
          builderContext.append(">");
          builderContext.appendIndent();
          builderContext.appendIndent();
          // Clicking the link calls this component's methodCall_login event with window.location
          // as returnTo and returns false, which stops the browser from following the href. The
          // server side then runs login with that address.
          builderContext.append("$(document.getElementById(\"logout\")).click(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.Event.callMethod(\"");
          // The event path is escaped as a JavaScript string literal before being embedded in the
          // script.
          builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_login")));
          builderContext.append("\", {__param__returnTo: window.location});");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("return false;");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("});");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("</script>");
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
    return accessible;
  }
  /**
   * Calls getDraft first so the draft field is set before the load response and the children built
   * from it. It then queues the load and a script that shows the pane element found by its widget
   * id, and only then marks the component visible.
   */
  private void show() {
    getDraft();
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        // The widget for ref "newIssuePane" is resolved against the builder context's current
        // component; this component is passed as the last argument to ContentBuilder.toString.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newIssuePane"))));
        builderContext.append("\", [])).show();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    visible = true;
  }
  /**
   * Queues refreshes of the edit form, the tags panel, the vertical properties and the draft
   * options, each found by recomputing its child name from the current draft. When
   * outlineLastAttachment is true, the attachment panel inside EditIssue is flagged with
   * set$OutlineLast before the EditIssue refresh is queued.
   */
  public void refresh(boolean outlineLastAttachment) {
    if (outlineLastAttachment) {
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("ei", draft)))).get("atch")), true);
    }
    Widget.addCommandResponseSafe(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("ei", draft))), HtmlTemplate.refresh(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("ei", draft)))));
    Widget.addCommandResponseSafe(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("tp", draft))), HtmlTemplate.refresh(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("tp", draft)))));
    Widget.addCommandResponseSafe(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", draft)))).get("vp")), HtmlTemplate.refresh(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("s", draft)))).get("vp"))));
    // DraftOptions is refreshed last, after the panels showing draft content.
    Widget.addCommandResponseSafe(((DraftOptions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("cd", draft))), HtmlTemplate.refresh(((DraftOptions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("cd", draft)))));
  }
  /**
   * The flag is cleared before the unload response is queued.
   */
  private void hide() {
    visible = false;
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
  /**
   * Builds the onEditFinish callback given to EditIssue. With submit true it checks CREATE_ISSUE
   * on the draft's project, failing with the localized no-rights message. It then checks the
   * summary, flushes the transient session, reports the draft, announces the new issue with a link
   * and clears the draft field. With submit false it only hides the pane. Either way it then calls
   * the parent's onFinish callback, which must be present in the template parameters, and updates
   * the create button.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> createOnEditFinish() {
    final NewIssue_HtmlTemplateComponent self = this;
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean submit) {
        if (submit) {
          // The permission is checked against the draft's current project, read through its
          // "project" association at submit time, not against the project used when the draft was
          // created.
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(NewIssue_HtmlTemplateComponent.this.draft, "project"), CurrentUserResidence.getResident());
            }
          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.You_have_no_rights_to_create_issues", new Object[]{}));
          ((IssueImpl) DnqUtils.getPersistentClassInstance(NewIssue_HtmlTemplateComponent.this.draft, "Issue")).checkSummary(NewIssue_HtmlTemplateComponent.this.draft);
          // The transient session is flushed before reportDraft so that pending changes to the
          // draft are pushed first.
          DnqUtils.getCurrentTransientSession().flush();
          if (NewIssue_HtmlTemplateComponent.log.isTraceEnabled()) {
            NewIssue_HtmlTemplateComponent.log.trace("Report draft");
          }
          final Entity createdIssue;
          try {
            // reportDraft returns the created issue entity, which the success message below uses
            // for its id and link.
            createdIssue = DraftUtil.reportDraft(NewIssue_HtmlTemplateComponent.this.draft);
          } catch (DraftFlushException ex) {
            // The wrapped exception from getException() is rethrown, so the caller sees the
            // underlying failure rather than the DraftFlushException.
            throw ex.getException();
          } catch (LogicException e) {
            // Workflow logic errors become a RuntimeException with a localized message, keeping
            // the LogicException as its cause.
            throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue_TemplateController.Draft_with_workflow_errors_was_reported", new Object[]{}), e);
          }
          // Any open errors popup is closed before the success message is shown. The info message
          // links to the Issue page by the new issue's id and is given 10000 as its last argument.
          Widget.addCommandResponseSafe(self, BaseHtmlTemplate.closeErrorsPopup(self));
          Widget.addCommandResponseSafe(self, BaseHtmlTemplate.showInfoMessage(self, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssue_TemplateController.Issue_{issue_id}_was_reported", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a href=\"");
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
                  builderContext.append("\">");
                  builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(createdIssue, "Issue")).getId(createdIssue)));
                  builderContext.append("</a>");
                }
              }});
              builderContext.append("");
              builderContext.appendNewLine();
            }
          }, false, NewIssue_HtmlTemplateComponent.this), 10000));
          // Setting draft to null makes the next getDraft build a new draft. Child names computed
          // after this point use the null draft.
          NewIssue_HtmlTemplateComponent.this.draft = null;
        } else {
          // Cancelling hides the pane but keeps the draft, so getDraft returns the same entity
          // later. The onFinish call after this branch receives getDraft() on cancel, and the
          // profile's lastCreated entity after a submit, together with the submit flag.
          self.hide();
        }
        ((_FunctionTypes._void_P2_E0<? super Entity, ? super Boolean>) NewIssue_HtmlTemplateComponent.this.getTemplateParameters().get("onFinish")).invoke((submit ? AssociationSemantics.getToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "lastCreated") : self.getDraft()), submit);
        // The create button is updated on both paths: after a cancel, hide has just set visible to
        // false; after a submit, visible keeps its previous value.
        NewIssue_HtmlTemplateComponent.this.setCreateButtonVisiblity();
      }
    };
  }
  /**
   * Passes returnTo to the authentication manager's logout. This is the server side of the
   * methodCall_login event registered in initEventHandlers.
   */
  private void login(final String returnTo) {
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(returnTo);
  }
  /**
   * Callback for EditIssue. It refreshes the vertical properties inside IssueSubcontent when that
   * child exists. When its Boolean argument is true, it also refreshes the visibility combo ("iv")
   * inside EditIssue, which refreshVisibilityCombo skips if absent. The argument is unboxed, so it
   * must be non-null.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean refreshVisibilityCombo) {
        if (((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("s", NewIssue_HtmlTemplateComponent.this.draft)))).get("vp")) != null) {
          Widget.addCommandResponseSafe(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("s", NewIssue_HtmlTemplateComponent.this.draft)))).get("vp")), HtmlTemplate.refresh(((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("s", NewIssue_HtmlTemplateComponent.this.draft)))).get("vp"))));
        }
        if (refreshVisibilityCombo) {
          NewIssue_HtmlTemplateComponent.refreshVisibilityCombo(((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("iv")));
        }
      }
    };
  }
  /**
   * Callback for IssueSubcontent's onProjectChange: it queues a refresh of the edit form child
   * found under the "ei" name.
   */
  private _FunctionTypes._void_P0_E0 projectChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft))), HtmlTemplate.refresh(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))));
      }
    };
  }
  /**
   * Queues a refresh of DraftOptions. It is handed out both as the tags panel's tagRemoved and as
   * EditIssue's refreshDraftMessage.
   */
  private _FunctionTypes._void_P0_E0 refreshDraftMessage() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((DraftOptions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cd", NewIssue_HtmlTemplateComponent.this.draft))), HtmlTemplate.refresh(((DraftOptions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("cd", NewIssue_HtmlTemplateComponent.this.draft)))));
      }
    };
  }
  /**
   * Queues a refresh of this whole component, which renderTemplate answers by rebuilding the pane;
   * IssueSubcontent calls it when its properties are flipped.
   */
  private _FunctionTypes._void_P0_E0 onFlipProperties() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(NewIssue_HtmlTemplateComponent.this, HtmlTemplate.refresh(NewIssue_HtmlTemplateComponent.this));
      }
    };
  }
  /**
   * Refreshes both tags panels: the top-level "tp" child and the "tp" child of the edit text
   * nested in EditIssue. Each helper skips a panel its lookup did not find, for example the
   * top-level one when allowRegularUiUpdate kept it from being built.
   */
  private _FunctionTypes._void_P0_E0 tagsChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewIssue_HtmlTemplateComponent.refreshTagsPanel(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("tp", NewIssue_HtmlTemplateComponent.this.draft))));
        NewIssue_HtmlTemplateComponent.refreshTagsPanelInEditText(((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssueText_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ei", NewIssue_HtmlTemplateComponent.this.draft)))).get("eit"))).get("tp")));
      }
    };
  }
  
  /**
   * Static accessor that tolerates a null instance: it returns the instance's draft, or null when
   * instance is null.
   */
  public static Entity get$Draft(NewIssue_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.draft;
    } else {
      return null;
    }
  }
  
  /**
   * Static setter that tolerates a null instance: it stores value and returns it, or does nothing
   * and returns null when instance is null.
   */
  public static Entity set$Draft(NewIssue_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.draft = value;
      return value;
    } else {
      return null;
    }
  }
  
  /**
   * Queues a refresh only for a non-null target; the next two helpers have the same body and
   * differ only in target type.
   */
  private static void refreshVisibilityCombo(Visibility_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }
  
  private static void refreshTagsPanel(TagsPanel_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }
  
  private static void refreshTagsPanelInEditText(TagsPanel_HtmlTemplateComponent target) {
    if (null != target) {
      Widget.addCommandResponseSafe(target, HtmlTemplate.refresh(target));
    }
  }
}
