/*
 * Renders the dashboard page as a template component and answers its client events. onEnter saves
 * the project as the current user's filter project in a separate transient session, stores a
 * search request and resets the showNewIssue flag. renderTemplate then emits a main panel, wires
 * up eight named child components and writes client script; doBuildComponentTree rebuilds the same
 * children in the same order without output. Most public methods return callbacks that the
 * children receive as template parameters, and those callbacks reach back into sibling children
 * through the child map by their ref names. Each public method runs under the per-request executor
 * only when the thread is not already in that executor's session.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps its page state in template variables: "project" caches the looked-up project,
 * "searchRequest" is stored by onEnter, and "showNewIssue" holds whether the new-issue panel is
 * currently shown.
 */
public class Dashboard_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor with parameters; no action controller is given, so the component's
   * parameters come from the map passed in and not from request action parameters.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters; getTemplateComponent uses it and then sets the
   * parameters itself.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor bound to an action controller; with a non-null controller,
   * initTemplateParameters reads projectKey and tab from the action parameters.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full constructor that takes both an action controller and a parent component.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor that uses the fixed template name "Dashboard" and a caller-supplied
   * parameter map.
   */
  public Dashboard_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Dashboard", templateParameters);
  }

  /**
   * Standalone constructor with the "Dashboard" template name and no controller, parent or
   * parameters.
   */
  public Dashboard_RootHtmlTemplateComponent() {
    super(null, null, "Dashboard");
  }

  /**
   * Registers one handler per client event path, named "methodCall_" plus the method name.
   * Handlers whose method returns a callback only build that callback and throw it away without
   * calling it, so those events run just the method's own body inside the executor wrapper.
   */
  protected void initEventHandlers() {

    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getProject")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.getProject();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getFileActions")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.getFileActions();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setNewIssueVisibility")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.setNewIssueVisibility();
      }
    });
    // The only handler that passes an argument: the client's "__param__visible" value is read as a
    // Boolean and unboxed into setNewIssueState's boolean parameter.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setNewIssueState")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.setNewIssueState(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onNewIssueFinish")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.onNewIssueFinish();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnCommandSubmit")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.createOnCommandSubmit();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnAttachAdd")) {
      public void handle() {
        Dashboard_RootHtmlTemplateComponent.this.createOnAttachAdd();
      }
    });
  }

  /**
   * Every public method below wraps its body in this executor, so the executor must exist before
   * any of them is called.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * No extra work is done before rendering.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  /**
   * Caches the project first, so the lookup runs in the caller's session before that session is
   * suspended below.
   */
  protected void onEnter() {
    final Entity project = getProject();
    // Suspend the outer session and store the project filter in its own transient session
    TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    // The outer session is suspended only when one exists, and the outer finally block resumes it
    // only in that same case. The two null checks have to match.
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      // The filter update and the search-request lookup run in a new transient session labelled
      // "onEnter_0", so their writes are committed on their own, apart from the suspended outer
      // session.
      TransientStoreSession controlledSession = DnqUtils.beginTransientSession("onEnter_0", true);
      try {
        // Points the current user's profile "filterProject" link at this dashboard's project. A
        // null project is passed through unchanged.
        DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject", project);
        // Stored before any rendering, because both renderTemplate and doBuildComponentTree hand
        // this value to the search bar child as its "searchRequest".
        getTemplateVariables().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
      } catch (Throwable ex) {
        // Any failure is handed to TransientStoreUtil.abort together with the controlled session,
        // and the method then ends with a RuntimeException.
        TransientStoreUtil.abort(ex, controlledSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(controlledSession);
      }
    } finally {
      // Runs whether or not the inner block failed, so the caller's session is always restored for
      // whatever runs after onEnter.
      if (outerSession != null) {
        DnqUtils.resumeTransientSession(outerSession);
      }
    }

    // Each entry to the page starts with the new-issue panel marked hidden. setNewIssueVisibility
    // unboxes this value, so it must be stored before that callback runs.
    getTemplateVariables().put("showNewIssue", false);
  }

  /**
   * Writes the page in a fixed order: the bootstrap script, the header and new-issue children, the
   * main panel with north and south regions, and then the three dialog children. The script
   * written in the north region reads the header child, so the header must be built and registered
   * first.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Takes the element id from the labeled input name of "mainPanel". The same name is later
    // checked and written as the panel's id attribute, so a refresh replaces that element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel")});
    setRefreshElementId(id);
    // When the helper reports that it rendered a hidden placeholder, nothing else is written: no
    // children are built or registered during this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Code appended inside this block goes into the page's JavaScript content rather than inline
    // into the HTML.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Declares the global getSelectedIssueId. The command dialog child later receives the
    // expression string "getSelectedIssueId()", which only works because this declaration runs
    // first.
    builderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    {
      // The child-building steps below all follow one pattern. Reuse the child from the previous
      // render under the same name and give it fresh parameters, or construct a new one. Then set
      // its ref name, register it with the current component and build it. Registering is what
      // lets the callbacks find the child later through the child map.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Forwards the projectKey template parameter to the header unchanged. It can be null when no
      // projectKey was supplied.
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      // Calling setNewIssueVisibility here only builds the toggle callback for the header to hold.
      // The panel flips later, when the header calls invoke.
      childTemplateParameters.put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created without a parent and is never
        // registered, so callback lookups through the child map would find no child.
        childTemplateComponent = (new Header_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set on both paths, so a reused child keeps the same "h" name.
      childTemplateComponent.setRefName("h");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // The new-issue child gets two callbacks: onFinish, which receives the issue and a created
      // flag, and addFileAction, which sends file actions to the attachment or screenshot dialog.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("addFileAction", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileActions());
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new NewIssue_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ni");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Opens the main panel div. The script from setNewIssueState shows and hides this element by
    // looking up its "mainPanel" widget id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=");
    builderContext.append("\"");

    // The cn attribute holds the ref path of "mainPanel" within this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));

    builderContext.append("\"");
    // Adds the framework's template-parameter attributes to the same opening tag, before it is
    // closed.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");

    // The id passes through checkId and then HTML escaping before it is written between the
    // quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"))));

    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");

    // CSS classes for the layout; the north and south divs below are the regions inside it.
    builderContext.append("jt-panel default-layout fsi-layout welcome-screen");

    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Indent is raised after each opening tag and lowered before its closing tag, so every
    // increase below has a matching decrease.
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<div class=");
    builderContext.append("\"");

    builderContext.append("jt-bl-north");

    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Reads the search request that onEnter stored. If onEnter has not run, the search bar
      // receives null.
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      // Through getProject, the first call does the secured lookup and caches the result; later
      // calls return the cached entity.
      childTemplateParameters.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "sb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new SearchBar_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("sb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script in the north region passes the header's new-issue link to the client app as its
    // inline-issue trigger.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(");
    builderContext.append("\"");
    // Fetches the header child registered under "h" and its "newIssueLink" widget id, then escapes
    // the id as a string literal. The header must already be built and registered above, or this
    // lookup finds no child.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("h")).getWidget("newIssueLink").getWidgetId()));
    builderContext.append("\"");
    builderContext.append(", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    // Closes the north region, returning the indent to the panel's level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<div id=");
    builderContext.append("\"");

    // The south region's id is the fixed value "d-south" after checkId, then HTML escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("d-south")));

    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");

    builderContext.append("jt-bl-south");

    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();

    {
      // The welcome content child gets the same cached project, plus the tab number taken from the
      // template parameters.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      // The "tab" parameter is cast to Integer; a missing tab stays null.
      childTemplateParameters.put("tab", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "wc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new WelcomeContent_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("wc");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Closes the south region and then the main panel. The two decreases undo the two increases
    // made after the panel and south tags were opened.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // A JavaScript expression as text, not a value; the command dialog uses it to ask the page
      // for the selected issue.
      childTemplateParameters.put("focusedIssueGetter", "getSelectedIssueId()");
      // After a command is submitted, this callback refreshes the new-issue child.
      childTemplateParameters.put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new CommandDialog_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("cd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // The attachment dialog is built with an empty parameter map. It is reached later through
      // the child map entry "aa" when the UPLOAD_FILE action is chosen.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "aa";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new AddAttachmentDialog_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("aa");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // The screenshot dialog is built with an empty map and is reached through "as" for the
      // screenshot and paste actions.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "as";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (new AddScreenshotDialog_HtmlTemplateComponent());
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("as");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds the same eight children in the same order as renderTemplate, with the same parameters,
   * but calls buildComponentTree so nothing is written. Here the child is registered right after
   * being reused or created, setRefName is not called, and a standalone child is built with its
   * parameters passed to the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      childTemplateParameters.put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Same reuse rule as in rendering: a child left from the previous pass keeps its state and
        // only gets new parameters.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        // Registered under the child's template name. This is the key that the callbacks use with
        // getChildrenTemplateComponents.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the header is built standalone and not registered.
        childTemplateComponent = (new Header_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("addFileAction", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileActions());
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new NewIssue_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "sb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new SearchBar_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("project", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      childTemplateParameters.put("tab", (Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "wc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new WelcomeContent_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("focusedIssueGetter", "getSelectedIssueId()");
      childTemplateParameters.put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new CommandDialog_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "aa";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new AddAttachmentDialog_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "as";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters));
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (new AddScreenshotDialog_HtmlTemplateComponent(childTemplateParameters));
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * No bindings are filled in from request data for this template.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Returns the dashboard's project and loads it the first time it is needed. The secured lookup
   * by projectKey with the READ_ISSUE permission is cached in the "project" template variable. A
   * null result is not cached, so each later call repeats the lookup.
   */
  public Entity getProject() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    // The executor's prolog, start and epilog run only when the thread has no session or has a
    // different session from the executor's. Nested calls from code already inside that session
    // skip the wrapper and share the outer transaction.
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      // The prolog result is kept as the value passed to epilog in the finally block.
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      // Compares the cached variable with null through the entity equality helper rather than with
      // ==.
      if (EntityOperations.equals((Entity) getTemplateVariables().get("project"), null)) {
        getTemplateVariables().put("project", ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE));
      }
      // Read back from the variable so that every caller gets the same cached entity.
      return (Entity) getTemplateVariables().get("project");
    } catch (Throwable ex) {
      // When this call opened the wrapper, the executor's handleException receives the error, and
      // a DoNothingException then ends the call without returning a value.
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      // A nested call rethrows runtime exceptions as they are and wraps checked ones in a
      // RuntimeException, so the outer wrapper can handle them.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only the call that ran the prolog runs the epilog, which keeps each prolog paired with
      // exactly one epilog.
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Builds the callback given to the new-issue child as "addFileAction". It takes an issue and a
   * FileAction and sends the action to the dialog child that handles it. Each dialog is passed a
   * fresh createOnAttachAdd callback to run once the file is attached.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super FileAction> getFileActions() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, FileAction>() {
        public void invoke(Entity issue, FileAction action) {
          // Java's switch on an enum throws NullPointerException for a null action. A value that
          // matches none of the four cases does nothing.
          switch (action) {
            // Opens the attachment dialog registered as "aa" for the given issue.
            case UPLOAD_FILE:
              ((AddAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("aa")).showDlg(issue, createOnAttachAdd());
              break;
            // The three remaining cases all go to the screenshot dialog registered as "as" and
            // differ only in which of its methods is called.
            case TAKE_SCREENSHOT:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).takeScreenshot(issue, createOnAttachAdd());
              break;
            case PASTE_IMAGE:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboard(issue, createOnAttachAdd());
              break;
            // Same as PASTE_IMAGE, but calls the dialog's method for pasting with no preview.
            case PASTE_IMAGE_NO_PREVIEW:
              ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboardNoPreview(issue, createOnAttachAdd());
              break;
          }
        }
      };
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Builds the toggle callback for the new-issue panel; building it changes nothing. When invoked,
   * it flips showNewIssue, sends the client script through setNewIssueState and sets the new-issue
   * child's visibility to the new value. For example, with showNewIssue false, invoking it stores
   * true, the script hides the main panel, and the child becomes visible.
   */
  public _FunctionTypes._void_P0_E0 setNewIssueVisibility() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The toggle happens only when the new-issue child reports itself accessible. Otherwise
          // the flag, the client and the child are all left as they were.
          if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).isAccessible()) {
            // Unboxes the stored flag, so it relies on onEnter having stored a Boolean under
            // "showNewIssue".
            getTemplateVariables().put("showNewIssue", !(Boolean) getTemplateVariables().get("showNewIssue"));
            // The new value is read back from the variable, so the client script and the child's
            // visibility always use the same value.
            setNewIssueState((Boolean) getTemplateVariables().get("showNewIssue"));
            ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).setVisible((Boolean) getTemplateVariables().get("showNewIssue"));
          }
        }
      };
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Queues one eval response holding client script that matches the new-issue state. The main
   * panel gets the opposite visibility, and the app is told whether new-issue mode is active. The
   * draft id is sent only when visible is true; otherwise null is sent.
   */
  public void setNewIssueState(final boolean visible) {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      // ContentBuilder.toString turns the appended script into a single string, and the eval
      // response carries it to the client as a command response.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          // Finds the main panel on the client by its "mainPanel" widget id, which is looked up
          // through the builder's current component.
          builderContext.append("$(cr.findGlobal(");
          builderContext.append("\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("mainPanel").getWidgetId()));
          builderContext.append("\"");
          builderContext.append(", [])).setVisible(");
          // Inverted: when the new-issue panel is shown, the main panel is hidden, and the
          // reverse.
          builderContext.append(Boolean.toString(!visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The client app's new-issue flag always matches visible.
          builderContext.append("charisma.smartui.App.APP.setNewIssueActive(");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The ternary is written as JavaScript, so the choice between the draft id and null is
          // made on the client.
          builderContext.append("charisma.smartui.App.setNewIssueId((");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(") ?");
          builderContext.append("\"");
          // The draft from the new-issue child is turned into a string by the typeConvertManager
          // bean and escaped as a literal. This happens on the server for both values of visible,
          // even though the client uses it only when visible is true.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).getDraft())));
          builderContext.append("\"");
          builderContext.append(" :null);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Builds the "onFinish" callback for the new-issue child. It receives the issue and whether it
   * was created, and either sends the browser to that issue's page or closes the panel.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity issue, Boolean created) {
          // The created flag is a Boolean that is unboxed here.
          if (created) {
            // Queues a redirect to the "Issue" template with an "issueId" query parameter. The
            // value comes from the issue's persistent class, and the typeConvertManager bean
            // converts it.
            Widget.addCommandResponseSafe(Dashboard_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Dashboard_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          } else {
            // Builds a new toggle callback and invokes it at once. Since the panel is open while
            // an issue is being entered, this flips showNewIssue back to false and hides it.
            setNewIssueVisibility().invoke();
          }
        }
      };
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Builds the "onSubmit" callback for the command dialog. When invoked, it refreshes the
   * new-issue child, passing false to refresh.
   */
  public _FunctionTypes._void_P0_E0 createOnCommandSubmit() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      // Nothing is refreshed until the dialog invokes the callback; building it only captures this
      // component.
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
        }
      };
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Builds the callback the attachment and screenshot dialogs run after adding a file to an issue.
   * It commits the current transient session's pending changes and then refreshes the attachment
   * panel inside the new-issue editor. The issue argument is not used.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachAdd() {
    ITransactionExecutor __exec__ = executor;
    TransientStoreSession __prologResult__ = __exec__.getThreadSession();
    boolean __unshift__ = (__prologResult__ == null || __prologResult__ != __exec__.getSession());
    if (__unshift__) {
      __prologResult__ = __exec__.prolog();
    }
    try {
      if (__unshift__) {
        __exec__.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          // The intermediate commit stores the new attachment before the panel below is
          // re-rendered, so the refresh shows it.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // Walks the child maps: the new-issue child "ni", its editor "ei", then the editor's
          // "atch" attachment panel.
          AttachmentPanel_HtmlTemplateComponent atch = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch");
          // When the editor has no attachment panel registered, no refresh is sent.
          if (atch != null) {
            // Sets the panel's "outlineLast" variable to true before the refresh, so the panel
            // renders with it set.
            atch.getTemplateVariables().put("outlineLast", true);
            Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch")));
          }
        }
      };
    } catch (Throwable ex) {
      if (__unshift__) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (__unshift__) {
        __exec__.epilog(__prologResult__);
      }
    }
  }

  /**
   * Supplies the root parameters when the component was created with an action controller. Both
   * values arrive as strings in the action parameters: projectKey is converted to String and tab
   * to Integer by the typeConvertManager bean. Without a controller, the parent class supplies the
   * parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController __action__ = templateActionController;
    if (__action__ != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // A missing projectKey action parameter is passed to fromString as null.
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) __action__.getActionParameters().get("projectKey"), (String.class).getName()));
      // For example, an action parameter tab of "2" becomes the Integer 2, which the welcome
      // content child later receives as its tab.
      MapSequence.fromMap(rootMap).put("tab", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) __action__.getActionParameters().get("tab"), (Integer.class).getName()));
      return rootMap;
    }
    // This is the path for every constructor that passes a null action controller.
    return super.initTemplateParameters();
  }

  /**
   * Factory for embedding the dashboard in another template. It reuses the previous child with the
   * same name, or creates a new one, or creates a standalone component when there is no current
   * component. The given parameters are set in all three cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // A reused component keeps its template variables, such as the cached project and
      // showNewIssue, from the previous pass.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = (new Dashboard_RootHtmlTemplateComponent(currentTemplateComponent, templateName));
      }
    } else {
      templateComponent = (new Dashboard_RootHtmlTemplateComponent());
    }
    // Parameters are set after construction on every path, because the constructors used here take
    // none.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
