/*
 * Renders the full-screen page for one issue as HTML and keeps a matching tree of child template
 * components. The issue comes from the "issue" template parameter. The edit field picks the
 * layout: when it is set, an edit child "ei" fills the issue card. Otherwise a toolbar with watch,
 * id and title children sits above a content area with links, description, attachments, votes,
 * import info and visibility, followed by a script call that hands key widgets to the client-side
 * fsi object. renderTemplate writes markup, and doBuildComponentTree repeats the same child
 * choices without markup. Children from the previous build are found by name and reused with fresh
 * parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds per-instance view state (edit mode and description focus) and values recomputed before
 * each render. Everything else is read from the template parameters by string key: "issue",
 * "permittedLinkedIssues", "onEditFinish", "addFileAction", "refreshProperties",
 * "attachmentUpdated", "attachmentDeleted" and "voteChanged". A missing key yields null, because
 * Map.get returns null for absent keys.
 */
public class IssueContainer_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Chooses the layout: true renders only the edit child "ei" inside the card, false renders the
   * read view. onEnter sets it back to false; append$Edit and set$Edit change it.
   */
  private boolean edit;
  /**
   * Read only when the edit layout is built, where it is handed to the edit child under
   * "focusDescription". Defaults to false and changes only through set$FocusDescription.
   */
  private boolean focusDescription;
  /**
   * Filled from the issue's "reporter" to-one link by the before-render handler, so it reflects
   * the issue at render time.
   */
  private Entity reporter;
  /**
   * Projects in which the current resident user holds Permission.CREATE_ISSUE, reloaded on every
   * onEnter.
   */
  private Iterable<Entity> issueCreateAccessibleProjects;
  /**
   * Name of the issue's project, refreshed before each render, with IssueFolderImpl.getNullName()
   * given as the default value for the lookup.
   */
  private String projectName;
  /**
   * True only when the "permittedLinkedIssues" view is present and holds at least one entry;
   * recomputed before each render.
   */
  private boolean issueHasPermittedLinks;

  /**
   * Child form: no action controller of its own, attached under the given parent with the given
   * template name and parameters.
   */
  public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the child form above, but starts without template parameters.
   */
  public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form: owns an action controller and has no parent component.
   */
  public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms use the fixed template name "IssueContainer", with or without initial
   * parameters.
   */
  public IssueContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueContainer", templateParameters);
  }

  public IssueContainer_HtmlTemplateComponent() {
    super(null, null, "IssueContainer");
  }

  /**
   * Installs the hook that the framework calls before rendering. It rereads the current template
   * parameters each time, so the three derived fields follow parameter changes between renders
   * instead of keeping values from construction.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Looks up the "reporter" link of the entity stored under "issue".
        reporter = AssociationSemantics.<Entity>getToOne((Entity)getTemplateParameters().get("issue"), "reporter");
        // Follows the issue's "project" link and reads its "name" as a String, passing the
        // null-name constant as the default.
        projectName = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity)getTemplateParameters().get("issue"), "project"), "name", String.class, IssueFolderImpl.getNullName());
        // Example: a missing view gives false; a view whose getSize() is 0 gives false; a size of
        // 2 gives true. The null check must come first, because getSize is called on the cast
        // value.
        issueHasPermittedLinks = (((IssuesView)getTemplateParameters().get("permittedLinkedIssues")) != null ? ((IssuesView)getTemplateParameters().get("permittedLinkedIssues")).getSize() > 0 : false);
      }
    };
  }

  /**
   * Fluent setter that returns this, so it can be chained on a freshly built component. Because
   * onEnter assigns false to edit, a value stored here lasts only until onEnter next runs.
   */
  public IssueContainer_HtmlTemplateComponent append$Edit(boolean edit) {
    this.edit = edit;
    return this;
  }

  /**
   * Puts the component back into the read layout. It then resolves the current resident to its
   * UserImpl persistent class and asks it for the projects where that user may create issues.
   */
  protected void onEnter() {
    edit = false;
    // The resident entity is passed both to resolve the persistent class and as the argument of
    // getProjects.
    issueCreateAccessibleProjects = ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  /**
   * Writes the two nested outer divs, the always-present tags panel, and then either the edit
   * child or the full read layout with its trailing script. Each child follows the same steps:
   * build a parameter map, reuse or create the child by name, set its ref name, register it with
   * the current component, and build it into the same builder. Every increaseIndent is matched by
   * a decreaseIndent before the closing tag, so the indent level after this method equals the
   * level before it.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter when one is given; otherwise it is the full labeled
    // input name of "issueContent". The id attribute below is built through checkId with the same
    // key and fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"));
    // Records this id as the component's refresh element, so the outer div carries the id that
    // refreshing works on.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here: no outer div, children or script
    // are emitted, and the indent is left untouched.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The outer div carries a cn attribute with the reference path of "issueContent", then the
    // template-parameter attributes, then the HTML-escaped id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"))));
    builderContext.append("\"");
    // The class always starts with "fsi-north " and gains "editIssue" in edit mode. Example:
    // edit=true gives class="fsi-north editIssue", and edit=false gives class="fsi-north ".
    builderContext.append(" class=\"fsi-north ");
    if (edit) {
      builderContext.append("editIssue");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Tags panel parameters: the issue, the "filterFolder" of the current user's profile, and
    // fsi=true. This panel appears in both layouts.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("folder", AssociationSemantics.<Entity>getToOne(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
    childTemplateParameters.put("fsi", true);
    // Child-building pattern shared by every child below. With a current component, the previous
    // child of the same name is reused and only its parameters are replaced, so its state survives
    // a re-render; otherwise a new child is created under the current component.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is created detached, with no controller, parent or
      // name, and is still built so that its markup is written.
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name has to match the name used in doBuildComponentTree, so that both passes address
    // the same child.
    childTemplateComponent.setRefName("tp");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name, which is the same name later passed to
      // getOldChildTemplateComponent when reusing it.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written into the same builder at the current indent, between the outer
    // div and the issue card.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    // Card classes: "fsi-card" appears only in the read layout and "resolved" only for resolved
    // issues. Example: a resolved issue in the read view gives "issueContainer fsi-card resolved";
    // an unresolved issue in edit mode leaves only the fixed text and spaces.
    builderContext.append(" class=\"issueContainer ");
    if (!(edit)) {
      builderContext.append("fsi-card");
    }
    builderContext.append(" ");
    // Resolves the issue entity to its IssueImpl persistent class and asks it whether this issue
    // is resolved.
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(" iid=\"");
    // The iid attribute is the issue turned into a string by the "typeConvertManager" bean from
    // the ServiceLocator, then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Edit layout: the card contains only the edit child, and no script block is written.
    if (edit) {
      // The edit child gets the issue, the onEditFinish, addFileAction and refreshProperties
      // callbacks passed through unchanged from this component's parameters, and the current
      // focusDescription flag.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters1.put("onEditFinish", (_FunctionTypes._void_P1_E0<? super Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0<? super Entity, ? super Boolean, ? super _FunctionTypes._void_P0_E0>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters1.put("refreshProperties", (_FunctionTypes._void_P1_E0<? super _FunctionTypes._return_P0_E0<? extends String>>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
      childTemplateParameters1.put("focusDescription", focusDescription);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName1 = "ei";
        // "ei" is reused by name, so an edit session in progress keeps its child between renders
        // while edit stays true.
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        // Detached edit child for the case with no current component, built from its parameters
        // alone.
        childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ei");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The toolbar div gets cn and id from "summaryToolbar", so the script at the end can find it
      // as this component's "summaryToolbar" widget.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summaryToolbar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryToolbar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"fsi-toolbar-content\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Guests get no watch control; every other user gets the "w" child for this issue.
      if (!(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
        Map<String, Object> childTemplateParameters11 = new StringHashMap<Object>();
        childTemplateParameters11.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent11;
        if (currentTemplateComponent4 != null) {
          String childTemplateName2 = "w";
          childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent11 == null) {
            childTemplateComponent11 = new Watches_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName2, childTemplateParameters11);
          } else {
            childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
          }
        } else {
          childTemplateComponent11 = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters11);
        }
        childTemplateComponent11.setRefName("w");
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
      }
      // Issue id child "ii" with css "issueId_fsi"; the script later reads its "iica" widget.
      Map<String, Object> childTemplateParameters12 = new StringHashMap<Object>();
      childTemplateParameters12.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters12.put("css", "issueId_fsi");
      TemplateComponent currentTemplateComponent41 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent12;
      if (currentTemplateComponent41 != null) {
        String childTemplateName3 = "ii";
        childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent12 == null) {
          childTemplateComponent12 = new IssueId_HtmlTemplateComponent(currentTemplateComponent41, childTemplateName3, childTemplateParameters12);
        } else {
          childTemplateComponent12.setTemplateParameters(childTemplateParameters12);
        }
      } else {
        childTemplateComponent12 = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters12);
      }
      childTemplateComponent12.setRefName("ii");
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent6 != null) {
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent12, builderContext);
      // Title child "it" with css "issue-summary_fsi"; the script later reads its "issSum" widget.
      Map<String, Object> childTemplateParameters13 = new StringHashMap<Object>();
      childTemplateParameters13.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters13.put("css", "issue-summary_fsi");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent13;
      if (currentTemplateComponent7 != null) {
        String childTemplateName4 = "it";
        childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName4);
        if (childTemplateComponent13 == null) {
          childTemplateComponent13 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName4, childTemplateParameters13);
        } else {
          childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
        }
      } else {
        childTemplateComponent13 = new IssueTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters13);
      }
      childTemplateComponent13.setRefName("it");
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent8 != null) {
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
      // Closes the toolbar div and then the wrapper div, stepping the indent back before each
      // closing tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The content area opens here and closes after the fsi-mid block, so links, description,
      // attachments and the mid block all sit inside it.
      builderContext.append("<div class=\"fsi-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Links panel "lp" receives the flag under the key "FSI" in upper case, unlike the "fsi" key
      // given to other children. It also receives the "permittedLinkedIssues" view exactly as
      // passed to this component.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters2.put("FSI", true);
      childTemplateParameters2.put("permittedLinkedIssues", (IssuesView)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent9 != null) {
        String childTemplateName5 = "lp";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName5);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName5, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("lp");
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent10 != null) {
        currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      // Description child "d" with fsi=true; the script later reads its "description" widget.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters3.put("fsi", true);
      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent11 != null) {
        String childTemplateName6 = "d";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName6);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent11, childTemplateName6, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new IssueDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("d");
      TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent12 != null) {
        currentTemplateComponent12.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      // Attachments child "ap" shows the full list and the attach button. It passes on the
      // attachmentUpdated, addFileAction and attachmentDeleted callbacks from this component's
      // parameters.
      Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
      childTemplateParameters4.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters4.put("fullList", true);
      childTemplateParameters4.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      childTemplateParameters4.put("showAttachButton", true);
      childTemplateParameters4.put("addFileAction", (_FunctionTypes._void_P3_E0<? super Entity, ? super Boolean, ? super _FunctionTypes._void_P0_E0>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters4.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent14;
      if (currentTemplateComponent13 != null) {
        String childTemplateName7 = "ap";
        childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName7);
        if (childTemplateComponent14 == null) {
          childTemplateComponent14 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent13, childTemplateName7, childTemplateParameters4);
        } else {
          childTemplateComponent14.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent14 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent14.setRefName("ap");
      TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent14 != null) {
        currentTemplateComponent14.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent14, builderContext);
      // The fsi-mid block groups votes, the optional import-info block, and visibility.
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi-mid\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Votes child "v" gets the issue and the voteChanged callback, which is null when the
      // parameter is absent.
      Map<String, Object> childTemplateParameters5 = new StringHashMap<Object>();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters5.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
      TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent15;
      if (currentTemplateComponent15 != null) {
        String childTemplateName8 = "v";
        childTemplateComponent15 = builderContext.getOldChildTemplateComponent(childTemplateName8);
        if (childTemplateComponent15 == null) {
          childTemplateComponent15 = new Votes_HtmlTemplateComponent(currentTemplateComponent15, childTemplateName8, childTemplateParameters5);
        } else {
          childTemplateComponent15.setTemplateParameters(childTemplateParameters5);
        }
      } else {
        childTemplateComponent15 = new Votes_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
      }
      childTemplateComponent15.setRefName("v");
      TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent16 != null) {
        currentTemplateComponent16.addChildTemplateComponent(childTemplateComponent15.getTemplateName(), childTemplateComponent15);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent15, builderContext);
      // The import-info block is written only when the issue's "jiraId" string property, read with
      // null as its default, is non-null and non-empty.
      if (isNotEmptyJiraId(PrimitiveAssociationSemantics.<String>get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "jiraId", String.class, null))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"import-info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Writes three HTML-escaped links. The first goes to getJIRAUri for the issue and is
        // labelled with getFirstId. The other two use the same URI with a page query fragment
        // added for the change-history tab and for the comments tab.
        builderContext.append("Jira <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFirstId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("</a> (<a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">history</a>, <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">comments</a>)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Visibility child "iv" is built only for non-guest users, the same rule as the watch child.
      if (!(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
        Map<String, Object> childTemplateParameters14 = new StringHashMap<Object>();
        childTemplateParameters14.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent16;
        if (currentTemplateComponent17 != null) {
          String childTemplateName9 = "iv";
          childTemplateComponent16 = builderContext.getOldChildTemplateComponent(childTemplateName9);
          if (childTemplateComponent16 == null) {
            childTemplateComponent16 = new Visibility_HtmlTemplateComponent(currentTemplateComponent17, childTemplateName9, childTemplateParameters14);
          } else {
            childTemplateComponent16.setTemplateParameters(childTemplateParameters14);
          }
        } else {
          childTemplateComponent16 = new Visibility_HtmlTemplateComponent(null, null, null, childTemplateParameters14);
        }
        childTemplateComponent16.setRefName("iv");
        TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent18 != null) {
          currentTemplateComponent18.addChildTemplateComponent(childTemplateComponent16.getTemplateName(), childTemplateComponent16);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent16, builderContext);
      }
      // Closes fsi-mid and then fsi-content, each after decreasing the indent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The client call goes into the "__JAVASCRIPT_CONTENT__" content block opened here.
      // endContentBlock must close it before any further markup is written.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // Each value is located by child ref name plus widget name, then written through
      // JsStringUtil.stringLiteral so that the id is escaped for a JavaScript string. The ref
      // names "ii", "it", "w" and "d" must match those set above.
      builderContext.append("fsi.update({issueIdContainer: $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ii"), "iica"))));
      builderContext.append("\", [])), issueSummary: $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "it"), "issSum"))));
      builderContext.append("\", [])), star: $(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "w"), "watch"))));
      builderContext.append("\", [])), issueDescription: ");
      // The choice is made on the server and written as a literal. A non-empty description blob
      // produces "true ?$(...) :$()", selecting the description widget; an empty or null blob
      // produces "false ?...", so the page receives an empty $().
      builderContext.append((Boolean.toString(isNotEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")))));
      builderContext.append(" ?$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "d"), "description"))));
      // Unlike the other entries, summaryToolbarContainer is the cr.findGlobal result itself, with
      // no $() wrapper. Its widget belongs to this component, not to a child.
      builderContext.append("\", [])) :$(), summaryToolbarContainer: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summaryToolbar"))));
      builderContext.append("\", [])});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Both layouts end here: the issue card div closes first and the fsi-north div second, each
    // after stepping the indent back.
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
   * Builds the child component tree without writing markup. It follows the same names, parameters,
   * conditions and order as renderTemplate: tp, then ei or w, ii, it, lp, d, ap, v and iv. If the
   * two methods disagree, the tree and the rendered output no longer line up by name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The folder is computed again from the user's profile on every pass, rather than being cached
    // between passes.
    childTemplateParameters.put("folder", AssociationSemantics.<Entity>getToOne(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder"));
    childTemplateParameters.put("fsi", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "tp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // A previous child of the same name keeps its instance and gets the new map; otherwise a
      // child is created under the current component. Either way it is registered under its
      // template name.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is built from its parameters alone, with no parent.
      childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so that its own subtree is built before the next sibling.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same branch condition as in renderTemplate, so the edit child exists exactly when the edit
    // markup is produced.
    if (edit) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters1.put("onEditFinish", (_FunctionTypes._void_P1_E0<? super Boolean>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
      childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0<? super Entity, ? super Boolean, ? super _FunctionTypes._void_P0_E0>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters1.put("refreshProperties", (_FunctionTypes._void_P1_E0<? super _FunctionTypes._return_P0_E0<? extends String>>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
      childTemplateParameters1.put("focusDescription", focusDescription);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "ei";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new EditIssue_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    } else {
      // Watch child only for non-guests, matching the rendering pass.
      if (!(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName2 = "w";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new Watches_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new Watches_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
      // Id and title children follow, with the same css values as in rendering.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters3.put("css", "issueId_fsi");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        String childTemplateName3 = "ii";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new IssueId_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName3, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new IssueId_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      Map<String, Object> childTemplateParameters5 = new StringHashMap<Object>();
      childTemplateParameters5.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters5.put("css", "issue-summary_fsi");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName5 = "it";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName5, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      // Links panel with the upper-case "FSI" key, as in rendering.
      Map<String, Object> childTemplateParameters6 = new StringHashMap<Object>();
      childTemplateParameters6.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters6.put("FSI", true);
      childTemplateParameters6.put("permittedLinkedIssues", (IssuesView)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent6 != null) {
        String childTemplateName6 = "lp";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        } else {
          childTemplateComponent6 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName6, childTemplateParameters6);
        }
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      } else {
        childTemplateComponent6 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters6);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters1.put("fsi", true);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "d";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      // Attachments child with the same flags and callbacks as in rendering.
      Map<String, Object> childTemplateParameters7 = new StringHashMap<Object>();
      childTemplateParameters7.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters7.put("fullList", true);
      childTemplateParameters7.put("attachmentUpdated", (_FunctionTypes._void_P1_E0<? super Iterable<Entity>>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      childTemplateParameters7.put("showAttachButton", true);
      childTemplateParameters7.put("addFileAction", (_FunctionTypes._void_P3_E0<? super Entity, ? super Boolean, ? super _FunctionTypes._void_P0_E0>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
      childTemplateParameters7.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent7;
      if (currentTemplateComponent7 != null) {
        String childTemplateName7 = "ap";
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
        if (childTemplateComponent7 != null) {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
        } else {
          childTemplateComponent7 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName7, childTemplateParameters7);
        }
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      } else {
        childTemplateComponent7 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters7);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
      Map<String, Object> childTemplateParameters8 = new StringHashMap<Object>();
      childTemplateParameters8.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters8.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent8 != null) {
        String childTemplateName8 = "v";
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
        if (childTemplateComponent8 != null) {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        } else {
          childTemplateComponent8 = new Votes_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName8, childTemplateParameters8);
        }
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      } else {
        childTemplateComponent8 = new Votes_HtmlTemplateComponent(childTemplateParameters8);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
      // Visibility child only for non-guests, matching the rendering pass.
      if (!(((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
        Map<String, Object> childTemplateParameters9 = new StringHashMap<Object>();
        childTemplateParameters9.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent9;
        if (currentTemplateComponent9 != null) {
          String childTemplateName9 = "iv";
          childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName9);
          if (childTemplateComponent9 != null) {
            childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
          } else {
            childTemplateComponent9 = new Visibility_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName9, childTemplateParameters9);
          }
          currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
        } else {
          childTemplateComponent9 = new Visibility_HtmlTemplateComponent(childTemplateParameters9);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);
      }
    }
  }

  /**
   * Null-tolerant read of the edit flag: a null instance gives false.
   */
  public static boolean get$Edit(IssueContainer_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.edit;
    }
    return false;
  }

  /**
   * Stores the flag and returns it. A null instance stores nothing and returns false. Example:
   * set$Edit(c, true) returns true; set$Edit(null, true) returns false.
   */
  public static boolean set$Edit(IssueContainer_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.edit = value;
      return value;
    }
    return false;
  }

  /**
   * Same contract as set$Edit, applied to focusDescription, which only the edit child reads.
   */
  public static boolean set$FocusDescription(IssueContainer_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.focusDescription = value;
      return value;
    }
    return false;
  }

  /**
   * Only length is checked: null gives false, "" gives false, and " " gives true, so a
   * whitespace-only id still shows the import-info block.
   */
  public static boolean isNotEmptyJiraId(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same rule applied to the description blob text. Its result is written into the script as true
   * or false to choose between the description widget and an empty $().
   */
  public static boolean isNotEmptyDescription(String value) {
    return value != null && value.length() > 0;
  }
}
