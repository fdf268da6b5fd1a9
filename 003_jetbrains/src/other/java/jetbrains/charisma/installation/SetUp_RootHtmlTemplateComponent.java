/*
 * Renders the root HTML of the first-run setup page. The page is a panel holding a help link, a
 * greeting to the current user that names the application, and an embedded SetupContent child
 * rendered with inline false. On each render or tree build, the child left from the previous pass
 * under the name SetupContent is reused with fresh parameters, or a new one is created. A login
 * error stored in the session field lastLoginError is shown as popup script in the JavaScript
 * content block, and reading it clears it. Both session accessors run through the per-request
 * executor, joining a transaction already bound to the thread or opening their own.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class SetUp_RootHtmlTemplateComponent extends TemplateComponent {
  public SetUp_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SetUp_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor with no controller and no parent, so the template name falls back to
   * the fixed SetUp.
   */
  public SetUp_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SetUp", templateParameters);
  }

  public SetUp_RootHtmlTemplateComponent() {
    super(null, null, "SetUp");
  }

  /**
   * Exposes the two login-error accessors as template events addressed by path. The handlers call
   * the methods only for their effects and drop the results, so firing the getAndClear event
   * empties the stored error.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hasLoginErrors")) {
      @Override
      public void handle() {
        hasLoginErrors();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getAndClearLoginError")) {
      @Override
      public void handle() {
        getAndClearLoginError();
      }
    });
  }

  /**
   * hasLoginErrors and getAndClearLoginError both read this executor field, so it must be set
   * before either is called or they fail on a null executor.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }


  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes markup in document order and adjusts the indent around nested elements. The three
   * increaseIndent calls are matched by three decreaseIndent calls before the closing div tags, so
   * the indent level leaves this method where it entered.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel container\"");
    builderContext.append(" style=\"font-family: arial, sans-serif\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"helpLink\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help URL and the application name are HTML-escaped before they go into the attribute and
    // the link text.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html((((CentralManager) ServiceLocator.getBean("centralManager"))).getApplicationName()));
    builderContext.append(" documentation");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<h1 style=\"font-size: 130%\">Welcome, <b>");
    // Resolves the current resident to its persistent User and asks for its visible name as seen
    // by that same resident. The cast assumes the persistent instance is a UserImpl.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
    builderContext.append("</b>! Please start configuring <b>");
    builderContext.append(HtmlStringUtil.html((((CentralManager) ServiceLocator.getBean("centralManager"))).getApplicationName()));
    builderContext.append("</b> settings.</h1>");
    builderContext.appendNewLine();

    // inline is false here, while the Settings page passes true for the same SetupContent child.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("inline", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, the child from the previous render named SetupContent is reused
    // with refreshed parameters, or else created under the current component. Without a current
    // component, a detached child is built and given the parameters through the setter.
    if (currentTemplateComponent != null) {
      final String childTemplateName = "SetupContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SetupContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new SetupContent_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The child is registered with the current component under its template name, the same name
    // the reuse lookup above searches for.
    childTemplateComponent.setRefName("SetupContent");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child into the same builder, so its markup lands inside the inner panel div
    // before the two closing tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The cast assumes the component on top of the builder stack is this SetUp component. When an
    // error is stored, the popup call goes into the __JAVASCRIPT_CONTENT__ block rather than the
    // markup flow. Because getAndClearLoginError nulls the field, the message is shown once.
    if (((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLoginErrors()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      // stringLiteral escapes the message so it fits safely between the surrounding double quotes
      // of the JavaScript string.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
    if (((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLoginErrors()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
  }

  /**
   * Selects the same SetupContent child as renderTemplate but writes no output. When a current
   * component exists, the child is always attached to it. Without one, the parameters go through
   * the constructor instead of setTemplateParameters.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("inline", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "SetupContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SetupContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SetupContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns true only when lastLoginError holds a non-empty string; both null and an empty string
   * count as no error.
   */
  public boolean hasLoginErrors() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread already runs inside this executor's session, the call joins that
    // transaction. Otherwise prolog opens one and useExec records that this call must close it.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return StringUtils.isNotEmpty((String) BaseApplication.getSessionField("lastLoginError", true));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Only a transaction opened here is closed, by passing back the session that prolog
      // returned.
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Reads lastLoginError and then sets it to null in the same transaction. A second call therefore
   * returns null until the field is set again.
   */
  public String getAndClearLoginError() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      String error = (String) BaseApplication.getSessionField("lastLoginError", true);
      BaseApplication.setSessionField("lastLoginError", null, true);
      return error;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Under an action controller the parameters start as an empty map; otherwise the inherited
   * defaults are used.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Inside a current component, reuses the old child with this name or creates one under it;
   * otherwise creates a standalone SetUp component. The given parameters replace the component's
   * parameters in every branch.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SetUp_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SetUp_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
