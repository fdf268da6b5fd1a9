/*
 * Renders the footer of a workspace page by building one nested FooterContent child and passing it
 * the project key, the search query and the issue. The key and query are read from the Issues root
 * template. That root is found through the parent layout, and only when it is the page's
 * non-layout root; otherwise both values are null. The render pass and the component-tree pass
 * compute the same three child parameters and reuse an existing FooterContent child by name before
 * creating one. Each of the three lookup methods runs in a transaction from the inherited
 * executor, or joins the thread's session when it is the executor's.
 */
package jetbrains.charisma.smartui.workspace;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Footer_HtmlTemplateComponent extends TemplateComponent {

  public Footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parentless constructors pass no controller and no parent and fix the template name to
   * "Footer"; getTemplateComponent uses the no-argument one when there is no current component.
   */
  public Footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Footer", templateParameters);
  }

  public Footer_HtmlTemplateComponent() {
    super(null, null, "Footer");
  }

  /**
   * Registers one handler per lookup method under its event path. Each handler takes the builder
   * context from the "__param__builderContext" event parameter, calls the method and discards the
   * result.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getProjectKey")) {
      @Override
      public void handle() {getProjectKey(ControllerOperations.<TBuilderContext>getEventParameter("__param__builderContext", TBuilderContext.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getQuery")) {
      @Override
      public void handle() {getQuery(ControllerOperations.<TBuilderContext>getEventParameter("__param__builderContext", TBuilderContext.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getIssuesTemplate")) {
      @Override
      public void handle() {getIssuesTemplate(ControllerOperations.<TBuilderContext>getEventParameter("__param__builderContext", TBuilderContext.class));
      }
    });
  }

  /**
   * getProjectKey, getQuery and getIssuesTemplate compare this executor's session with the
   * thread's session to decide whether to open their own transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the indent, renders the FooterContent child in place and ends the line. The builder
   * context's current component is cast to this class, so it must be a footer component when this
   * runs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    {
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The key and query are computed through the current component, so each call may open a
      // transaction; "issue" is passed through unchanged from this footer's own parameters.
      childTemplateParameters.put("projectKey", ((Footer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProjectKey(builderContext));
      childTemplateParameters.put("query", ((Footer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getQuery(builderContext));
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "FooterContent";
        // A child of the same name left from an earlier pass is reused and only gets the new
        // parameters. A new child is created, with the current component as parent, only when none
        // exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FooterContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child has no parent, and the registration below is
        // skipped for it.
        childTemplateComponent = new FooterContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set on every path, including for a reused child.
      childTemplateComponent.setRefName("FooterContent");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's output goes into the same builder context, between the indent above and the
      // newline below.
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
  }

  /**
   * Same child lookup as renderTemplate but with no output: it registers the FooterContent child
   * under the current component and recurses into the tree build.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    String childTemplateName;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("projectKey", ((Footer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProjectKey(builderContext));
    childTemplateParameters.put("query", ((Footer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getQuery(builderContext));
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = "FooterContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FooterContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Parentless fallback: the child gets its parameters through its constructor and is not
      // registered under any component.
      childTemplateComponent = new FooterContent_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the "projectKey" parameter of the Issues root template, or null when the page has no
   * such root or the parameter is absent.
   */
  public String getProjectKey(TBuilderContext builderContext) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A transaction is opened (prolog, then start, then epilog in finally) only when the thread
    // has no session or has one that differs from the executor's. Otherwise the call runs in the
    // existing session. The nested getIssuesTemplate call makes the same check on its own.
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
      String projectKey = null;
      Issues_RootHtmlTemplateComponent issuesTemplate = getIssuesTemplate(builderContext);
      if (issuesTemplate != null) {
        projectKey = (String) issuesTemplate.getTemplateParameters().get("projectKey");
      }
      return projectKey;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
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
   * Same transaction handling as getProjectKey, but reads the root's "q" parameter. A request with
   * q=bug yields "bug", which is passed to FooterContent as "query".
   */
  public String getQuery(TBuilderContext builderContext) {
    ITransactionExecutor exec = executor;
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
      String query = null;
      Issues_RootHtmlTemplateComponent issuesTemplate = getIssuesTemplate(builderContext);
      if (issuesTemplate != null) {
        query = (String) issuesTemplate.getTemplateParameters().get("q");
      }
      return query;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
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
   * Finds the Issues root only when it is the builder context's non-layout root. The footer's
   * parent is then cast to the SmartUI layout and its nested component is returned, so a parent of
   * any other type makes the cast fail.
   */
  private Issues_RootHtmlTemplateComponent getIssuesTemplate(TBuilderContext builderContext) {
    ITransactionExecutor exec = executor;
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
      Issues_RootHtmlTemplateComponent issues = null;
      if ((builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent)) {
        SmartUI_LayoutComponent layout = (SmartUI_LayoutComponent) getParentTemplateComponent();
        issues = (Issues_RootHtmlTemplateComponent) layout.getNestedTemplateComponent();
      }
      return issues;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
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
   * Factory for callers that embed the footer: reuses the current component's old child of this
   * name or creates one under it, and otherwise falls back to a parentless "Footer" component. The
   * given parameters replace the component's parameters on every path, including a reused one.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Footer_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Footer_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
