/*
 * Renders a "Live Demo" dialog that embeds a plugin object whose source URL is built from the
 * "name" template parameter, and handles two client events. renderTemplate writes nested div
 * markup whose ids come from the labeled names "demoDlg", "getFocus" and "close", and it asks the
 * current component's getDemoUrl for the object source. showDemo stores the demo name, then queues
 * a refresh and a load of this component, followed by a script that makes the "demoDlg" widget
 * visible at the given anchor. Both showDemo and getDemoUrl run through the component's
 * transaction executor: they join the thread's session when it is the executor's own session, and
 * otherwise open one with prolog and close it with epilog.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The "name" template parameter links the methods: showDemo writes it and getDemoUrl reads it
 * during rendering.
 */
public class Demo_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Overloads that take a parent component pass a null action controller, those that take only an
   * action controller pass a null parent, and the overloads without a template name fix it to
   * "Demo".
   */
  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Demo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Demo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Demo", templateParameters);
  }

  public Demo_HtmlTemplateComponent() {
    super(null, null, "Demo");
  }

  protected void initEventHandlers() {
    // Each event path maps a client call to a method. showDemo's two arguments are read as strings
    // from the "__param__name" and "__param__anchor" event parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDemo")) {
      public void handle() {
        showDemo(ControllerOperations.getEventParameter("__param__name", String.class), ControllerOperations.getEventParameter("__param__anchor", String.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getDemoUrl")) {
      public void handle() {
        getDemoUrl();
      }
    });

  }

  protected void createExecutor() {
    // showDemo and getDemoUrl both read this executor field and dereference it straight away, so
    // it has to be set before either of them runs.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The computed id is stored as the refresh element id and also handed to tryRenderHidden
    // before any markup is written.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg")});
    setRefreshElementId(id);

    // When tryRenderHidden returns true the method returns early, and none of the dialog markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demoDlg"));
    builderContext.append("\"");
    // Template parameter attributes are appended to each element that carries a "cn" ref path,
    // here and for the two tool links.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The checked id is HTML-escaped with HtmlStringUtil.html before it is placed in the
    // attribute, as are the other written ids and the URL.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demoDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel demo-dialog jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Live Demo</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<object id=\"");
    // The object's id is checked under the fixed name "csSWF", which is the same name the embed
    // element uses below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("csSWF")));
    builderContext.append("\" classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version==8\" width=\"1024\" height=\"786\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<param name=\"src\" value=\"");
    // The current template component is cast to this class to fetch the URL, so getDemoUrl runs
    // through the executor here. It runs again for the embed's src, so the "name" lookup happens
    // twice per render.
    builderContext.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDemoUrl()));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"bgcolor\" value=\"ffffff\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"quality\" value=\"best\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"allowScriptAccess\" value=\"always\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<param name=\"loop\" value=\"0\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<embed name=\"csSWF\" src=\"");
    builderContext.append(HtmlStringUtil.html(((Demo_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDemoUrl()));
    builderContext.append("\" width=\"1024\" height=\"786\" bgcolor=\"FFFFFF\" loop=\"0\" quality=\"best\" allowScriptAccess=\"always\" pluginspage=\"http://www.adobe.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash\" menu=\"false\"></embed>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</object>");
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
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inner panel content stays empty: only an indent and a newline are written into it.
    builderContext.appendIndent();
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
    // Every increaseIndent is matched by a decreaseIndent, so the indent level ends where it
    // started before the dialog.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public void showDemo(final String name, final String anchor) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // The thread's session is reused only when it is the executor's own session. In that case
    // useExecutor stays false, so prolog, start and epilog are all skipped and the work runs in
    // the caller's transaction. Otherwise prolog opens a session, which is kept for epilog.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // "name" is stored before the refresh and load are queued, so that re-rendering reads the
      // new demo; for example, the name "intro" makes getDemoUrl build "/demo/intro".
      getTemplateParameters().put("name", name);
      // The responses are queued in this order: re-render, load, and then the visibility script.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));

      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The widget id and the anchor both pass through stringLiteral before being placed
          // inside the quoted arguments of the script.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("demoDlg").getWidgetId()));
          builderContext.append("\", []).setVisible(true, \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(anchor));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // With a session this call opened, the executor handles the failure and DoNothingException
      // is thrown. Inside a caller's transaction the original exception propagates instead, with
      // checked exceptions wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        // epilog runs only for a session that this call opened through prolog.
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  public String getDemoUrl() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The resource path is "/demo/" followed by the "name" parameter; if "name" was never set,
      // string concatenation produces "/demo/null".
      return UrlUtil.getClasspathResourceUri("/demo/" + ((String) getTemplateParameters().get("name")), false);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * When a current component exists, the child kept from the previous build under this template
   * name is reused, or a new child is created under the current component if there is none. With
   * no current component, a parentless "Demo" component is created.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new jetbrains.charisma.smartui.welcomeScreen.Demo_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Demo_HtmlTemplateComponent();
    }
    // Parameters are replaced on reused components as well, so an old child always renders with
    // the map passed in.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
