/*
 * Renders a preview panel for a notification template, showing an optional subject, the rendered
 * body and a row of controls. Before each render, update() calls the content suppliers found in
 * the template parameters and passes their text through the "notificationPreviewRenderer" bean,
 * using the project and the test data. It stores the results in two fields that renderTemplate
 * then writes into the HTML. doBuildComponentTree and renderTemplate attach the same child
 * components under the same conditions: "tm" only when emailTest or jabberTest is true, and "tds"
 * always. In both, a child from the previous build with the same name is reused. A click on the
 * settings link opens the "tds" dialog, and its callback refreshes this component.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.NotificationData;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TemplatePreview_HtmlTemplateComponent extends TemplateComponent 
{
  /**
   * Processed body HTML, an empty string for empty body content, or the error block from
   * renderError. update() sets it before every render, and renderTemplate appends it unescaped.
   */
  private String renderingResult;
  /**
   * Processed subject. Each update() first resets it to the localized "Undefined" text. It is
   * written out only when the pullSubjectContent parameter is present.
   */
  private String subject;
  
  /**
   * The constructors only forward to TemplateComponent. Any argument a variant does not take is
   * passed as null.
   */
  public TemplatePreview_HtmlTemplateComponent(TemplateComponent pParentTemplateComponent, String pRefName, Map<String, Object> pTemplateParameters) 
  {
    super(null, pParentTemplateComponent, pRefName, pTemplateParameters);
  }
  
  public TemplatePreview_HtmlTemplateComponent(TemplateComponent pParentTemplateComponent, String pRefName) 
  {
    super(null, pParentTemplateComponent, pRefName);
  }
  
  public TemplatePreview_HtmlTemplateComponent(TemplateActionController pController, String pRefName, Map<String, Object> pTemplateParameters) 
  {
    super(pController, null, pRefName, pTemplateParameters);
  }
  
  public TemplatePreview_HtmlTemplateComponent(TemplateActionController pController, TemplateComponent pParentTemplateComponent, String pRefName, Map<String, Object> pTemplateParameters) 
  {
    super(pController, pParentTemplateComponent, pRefName, pTemplateParameters);
  }
  
  /**
   * Standalone variant with no controller or parent, using the default ref name "TemplatePreview".
   */
  public TemplatePreview_HtmlTemplateComponent(Map<String, Object> pTemplateParameters) 
  {
    super(null, null, "TemplatePreview", pTemplateParameters);
  }
  
  public TemplatePreview_HtmlTemplateComponent() 
  {
    super(null, null, "TemplatePreview");
  }
  
  /**
   * Registers two handlers. One runs before each render and recomputes the preview fields. The
   * other reacts to clicks on the "testDataSettingsLink" widget written by renderTemplate.
   */
  protected void initEventHandlers() 
  {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() 
    {
      public void invoke(
        TBuilderContext builderContext
      ) 
      {
        // Running this before every render keeps subject and renderingResult in step with the
        // current parameters. Without it, renderTemplate would append stale values or null.
        TemplatePreview_HtmlTemplateComponent.this.update();
      }
    };
    
    // On click, the handler looks up the child registered as "tds" by doBuildComponentTree and
    // casts it. It passes the "previewDataBuilder" bean to showDlg, along with a callback for when
    // the dialog finishes.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("testDataSettingsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() 
    {
      public void invoke(
      ) 
      {
        ((TestDataSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(TemplatePreview_HtmlTemplateComponent.this).get("tds")).showDlg(((TestDataBuilder)ServiceLocator.getBean("previewDataBuilder")), new _FunctionTypes._void_P0_E0() 
        {
          public void invoke(
          ) 
          {
            // Queues a refresh of this whole component as the command response. The beforeRender
            // handler then runs update() again with the changed test data.
            Widget.addCommandResponseSafe(TemplatePreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(TemplatePreview_HtmlTemplateComponent.this));
          }
        });
      }
    }));
  }
  
  protected void onEnter() 
  {
    // Test modes default to off when not supplied
    if (this.getTemplateParameters().get("emailTest") == null) 
    {
      // renderTemplate and doBuildComponentTree unbox both flags with (Boolean) casts. A missing
      // entry would throw a NullPointerException there.
      this.getTemplateParameters().put("emailTest", false);
    }
    if (this.getTemplateParameters().get("jabberTest") == null) 
    {
      this.getTemplateParameters().put("jabberTest", false);
    }
  }
  
  /**
   * Emits a previewPanel div that contains the result area and then the hidden "tds" child. The
   * result area holds the optional subject table, the body div and the controls table.
   */
  protected void renderTemplate(final Map<String, Object> pRenderParams, TBuilderContext pBuilderContext) 
  {
    // The id comes from the labeled input name of "previewPanel". It is also registered as the
    // refresh element, so a refresh replaces this outer div.
    final String id = ParameterUtil.<String>getParameterString("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")});
    
    this.setRefreshElementId(id);
    
    // When tryRenderHidden reports that it handled the output, no visible markup is written.
    if (tryRenderHidden(pRenderParams, pBuilderContext, id)) 
    {
      return;
    }
    
    pBuilderContext.appendIndent();
    pBuilderContext.append("<div");
    pBuilderContext.append(" cn=\"");
    pBuilderContext.append(pBuilderContext.getCurrentTemplateComponent().getRefPath("previewPanel"));
    pBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(pBuilderContext);
    pBuilderContext.append(" id=\"");
    pBuilderContext.append(HtmlStringUtil.html(pBuilderContext.checkId("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")})));
    pBuilderContext.append("\"");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("<div");
    pBuilderContext.append(" cn=\"");
    pBuilderContext.append(pBuilderContext.getCurrentTemplateComponent().getRefPath("result"));
    pBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(pBuilderContext);
    pBuilderContext.append(" id=\"");
    pBuilderContext.append(HtmlStringUtil.html(pBuilderContext.checkId("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("result")})));
    pBuilderContext.append("\"");
    pBuilderContext.append(" class=\"editor-area\"");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    // The check only tests whether the pullSubjectContent supplier is present and does not invoke
    // it. update() decides the subject text separately, based on subjectId.
    if ((_FunctionTypes._return_P0_E0<? extends String>)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("pullSubjectContent") != null) {
      {
        pBuilderContext.appendIndent();
        pBuilderContext.append("<table");
        pBuilderContext.append(" class=\"subject\"");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("<tr");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("<td");
        pBuilderContext.append(" class=\"subject-label\"");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("<label");
        pBuilderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TemplatePreview.Subject", pBuilderContext);
        pBuilderContext.append("</label>");
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</td>");
        pBuilderContext.appendNewLine();
        pBuilderContext.appendIndent();
        pBuilderContext.append("<td");
        pBuilderContext.append(" class=\"subject-input\"");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("<div");
        pBuilderContext.append(" cn=\"");
        pBuilderContext.append(pBuilderContext.getCurrentTemplateComponent().getRefPath("subjectReview"));
        pBuilderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(pBuilderContext);
        pBuilderContext.append(" id=\"");
        pBuilderContext.append(HtmlStringUtil.html(pBuilderContext.checkId("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectReview")})));
        pBuilderContext.append("\"");
        pBuilderContext.append(" class=\"preview-output\"");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        // Written as markup without escaping. It holds either the renderer's output or the
        // localized "Undefined" text.
        pBuilderContext.append(this.subject);
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</div>");
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</td>");
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</tr>");
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</table>");
        pBuilderContext.appendNewLine();
      }
    }
    pBuilderContext.appendIndent();
    pBuilderContext.append("<div");
    pBuilderContext.append(" class=\"email-body preview-output wrapped-preview\"");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    pBuilderContext.appendIndent();
    // For example, when the body content is empty, process returns "" and this div is rendered
    // empty.
    pBuilderContext.append(this.renderingResult);
    pBuilderContext.appendNewLine();
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</div>");
    pBuilderContext.appendNewLine();
    pBuilderContext.appendIndent();
    pBuilderContext.append("<table");
    pBuilderContext.append(" cn=\"");
    pBuilderContext.append(pBuilderContext.getCurrentTemplateComponent().getRefPath("controls"));
    pBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(pBuilderContext);
    pBuilderContext.append(" id=\"");
    pBuilderContext.append(HtmlStringUtil.html(pBuilderContext.checkId("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("controls")})));
    pBuilderContext.append("\"");
    pBuilderContext.append(" class=\"editor-controls-panel\"");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("<tr");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    // Uses the same condition as doBuildComponentTree, so the "tm" child exists in the tree
    // exactly when it is rendered here.
    if ((Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailTest") || (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberTest")) {
      {
        pBuilderContext.appendIndent();
        pBuilderContext.append("<td");
        pBuilderContext.append(" class=\"left-link-cell\"");
        pBuilderContext.append(">");
        pBuilderContext.appendNewLine();
        pBuilderContext.increaseIndent();
        pBuilderContext.appendIndent();
        {
          // The renderer entries are suppliers rather than strings. Each invoke by "tm" calls
          // process again on the current parameters and test data.
          final Map<String, Object> ctParams = new StringHashMap();
          ctParams.put("bodyRenderer", ((TemplatePreview_HtmlTemplateComponent)pBuilderContext.getCurrentTemplateComponent()).getEmailRenderer());
          ctParams.put("subjectRenderer", ((TemplatePreview_HtmlTemplateComponent)pBuilderContext.getCurrentTemplateComponent()).getSubjectRenderer());
          ctParams.put("emailMode", (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailTest"));
          ctParams.put("jabberMode", (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberTest"));
          final TBuilderContext oldBuilder1 = pBuilderContext;
          final Map<String, Object> oldCTParams1 = ctParams;
          TemplateComponent contextTemplateComponent = oldBuilder1.getCurrentTemplateComponent();
          TemplateComponent ctComponent;
            if (contextTemplateComponent != null) {
              String ctName = "tm";
              // Reuses the "tm" instance from the previous build so that it keeps its state across
              // re-renders. Only its parameter map is replaced with the new one.
              ctComponent = oldBuilder1.getOldChildTemplateComponent(ctName);
              if (ctComponent == null) {
                ctComponent = new TestMessage_HtmlTemplateComponent(contextTemplateComponent, ctName, oldCTParams1);
              } else {
                ctComponent.setTemplateParameters(oldCTParams1);
              }
            } else {
              // With no current component, the child is created with no controller, no parent and
              // no ref name. The ref name is set just below.
              ctComponent = new TestMessage_HtmlTemplateComponent(null, null, null, ctParams);
            }
          
          ctComponent.setRefName("tm");
          final TemplateComponent current = oldBuilder1.getCurrentTemplateComponent();
          if (current != null) {
            // Registers the child under its template name so that getChildrenTemplateComponents
            // can find it later.
            current.addChildTemplateComponent(ctComponent.getTemplateName(), ctComponent);
          }
          TemplateComponent.buildTemplateComponent(ctComponent, oldBuilder1);
        }
        pBuilderContext.appendNewLine();
        pBuilderContext.decreaseIndent();
        pBuilderContext.appendIndent();
        pBuilderContext.append("</td>");
        pBuilderContext.appendNewLine();
      }
    }
    pBuilderContext.appendIndent();
    pBuilderContext.append("<td");
    pBuilderContext.append(" class=\"settings-link-cell ");
    // When both modes are off, the settings link is the only cell and takes the left-link-cell
    // class. Otherwise it sits to the right of the test message cell.
    if (!(Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailTest") && !(Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberTest")) {
      pBuilderContext.append("left-link-cell");
    } else {
      pBuilderContext.append("right-link-cell");
    }
    pBuilderContext.append("\"");
    pBuilderContext.append(">");
    pBuilderContext.appendNewLine();
    pBuilderContext.increaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("<a");
    pBuilderContext.append(" cn=\"");
    pBuilderContext.append(pBuilderContext.getCurrentTemplateComponent().getRefPath("testDataSettingsLink"));
    pBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(pBuilderContext);
    pBuilderContext.append(" id=\"");
    pBuilderContext.append(HtmlStringUtil.html(pBuilderContext.checkId("id", new Object[]{pBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("testDataSettingsLink")})));
    pBuilderContext.append("\"");
    pBuilderContext.append(" class=\"control-link\"");
    // The href does nothing by itself. The only action is the click event registered in
    // initEventHandlers.
    pBuilderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TemplatePreview.Preview_settings", pBuilderContext);
    pBuilderContext.append("</a>");
    pBuilderContext.appendNewLine();
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</td>");
    pBuilderContext.appendNewLine();
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</tr>");
    pBuilderContext.appendNewLine();
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</table>");
    pBuilderContext.appendNewLine();
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</div>");
    pBuilderContext.appendNewLine();
    {
      // "tds" is always built, with empty parameters, inside the previewPanel div after the result
      // area. This guarantees that the click handler's lookup of "tds" finds a child.
      final Map<String, Object> ctParams = new StringHashMap();
      final TBuilderContext oldBuilder1 = pBuilderContext;
      final Map<String, Object> oldCTParams1 = ctParams;
      TemplateComponent contextTemplateComponent = oldBuilder1.getCurrentTemplateComponent();
      TemplateComponent ctComponent;
        if (contextTemplateComponent != null) {
          String ctName = "tds";
          ctComponent = oldBuilder1.getOldChildTemplateComponent(ctName);
          if (ctComponent == null) {
            ctComponent = new TestDataSettings_HtmlTemplateComponent(contextTemplateComponent, ctName, oldCTParams1);
          } else {
            ctComponent.setTemplateParameters(oldCTParams1);
          }
        } else {
          ctComponent = new TestDataSettings_HtmlTemplateComponent(null, null, null, ctParams);
        }
      
      ctComponent.setRefName("tds");
      final TemplateComponent current = oldBuilder1.getCurrentTemplateComponent();
      if (current != null) {
        current.addChildTemplateComponent(ctComponent.getTemplateName(), ctComponent);
      }
      new AbstractWrapper(ctComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext theWrapBuilder) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(ctComponent, oldBuilder1);
    }
    pBuilderContext.decreaseIndent();
    pBuilderContext.appendIndent();
    pBuilderContext.append("</div>");
    pBuilderContext.appendNewLine();
  }
  
  /**
   * Builds the child tree that renderTemplate later renders and that the click handler searches.
   * It uses the same names and conditions as renderTemplate. Here, though, children are added
   * directly to the context component, and the parameter-only constructors are used when there is
   * no context.
   */
  protected void doBuildComponentTree(final Map<String, Object> pRenderParams, TBuilderContext pBuilderContext) 
  {
    // Both flags must be non-null Booleans at this point. onEnter guarantees that when the caller
    // omitted them.
    if ((Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailTest") || (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberTest")) {
      {
        final Map<String, Object> ctParams = new StringHashMap();
        ctParams.put("bodyRenderer", ((TemplatePreview_HtmlTemplateComponent)pBuilderContext.getCurrentTemplateComponent()).getEmailRenderer());
        ctParams.put("subjectRenderer", ((TemplatePreview_HtmlTemplateComponent)pBuilderContext.getCurrentTemplateComponent()).getSubjectRenderer());
        ctParams.put("emailMode", (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailTest"));
        ctParams.put("jabberMode", (Boolean)pBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberTest"));
        final TBuilderContext oldBuilder1 = pBuilderContext;
        final Map<String, Object> oldCTParams1 = ctParams;
        TemplateComponent contextTemplateComponent = oldBuilder1.getCurrentTemplateComponent();
        TemplateComponent ctComponent;
          if (contextTemplateComponent != null) {
            String ctName = "tm";
            ctComponent = oldBuilder1.getOldChildTemplateComponent(ctName);
            if (ctComponent == null) {
              ctComponent = new TestMessage_HtmlTemplateComponent(contextTemplateComponent, ctName, oldCTParams1);
            } else {
              ctComponent.setTemplateParameters(oldCTParams1);
            }
            // Attaching the child here is what lets the "tds" lookup in the click handler succeed
            // before anything is rendered.
            contextTemplateComponent.addChildTemplateComponent(ctComponent.getTemplateName(), ctComponent);
          } else {
            ctComponent = new TestMessage_HtmlTemplateComponent(ctParams);
          }
        
        TemplateComponent.buildComponentTree(ctComponent, oldBuilder1);
      }
    }
    {
      // Built unconditionally, matching the "tds" block in renderTemplate.
      final Map<String, Object> ctParams = new StringHashMap();
      final TBuilderContext oldBuilder1 = pBuilderContext;
      final Map<String, Object> oldCTParams1 = ctParams;
      TemplateComponent contextTemplateComponent = oldBuilder1.getCurrentTemplateComponent();
      TemplateComponent ctComponent;
        if (contextTemplateComponent != null) {
          String ctName = "tds";
          ctComponent = oldBuilder1.getOldChildTemplateComponent(ctName);
          if (ctComponent == null) {
            ctComponent = new TestDataSettings_HtmlTemplateComponent(contextTemplateComponent, ctName, oldCTParams1);
          } else {
            ctComponent.setTemplateParameters(oldCTParams1);
          }
          contextTemplateComponent.addChildTemplateComponent(ctComponent.getTemplateName(), ctComponent);
        } else {
          ctComponent = new TestDataSettings_HtmlTemplateComponent(ctParams);
        }
      
      TemplateComponent.buildComponentTree(ctComponent, oldBuilder1);
    }
  }
  
  /**
   * Recomputes subject and body. For example, with subjectId null the subject stays as the
   * localized "Undefined" text, and only the body is processed.
   */
  private void update() 
  {
    this.subject = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TemplatePreview.Undefined");
    
    try 
    {
      if ((String)this.getTemplateParameters().get("subjectId") != null) 
      {
        // Runs only when subjectId is set. The pullSubjectContent supplier is then invoked to get
        // the raw subject template text.
        this.subject = this.process((String)this.getTemplateParameters().get("subjectId"), ((_FunctionTypes._return_P0_E0<? extends String>)this.getTemplateParameters().get("pullSubjectContent")).invoke());
      }
      // The body is always processed. This requires the bodyId and pullBodyContent parameters, and
      // the supplier is invoked anew on every update.
      this.renderingResult = this.process((String)this.getTemplateParameters().get("bodyId"), ((_FunctionTypes._return_P0_E0<? extends String>)this.getTemplateParameters().get("pullBodyContent")).invoke());
    } 
    catch (IllegalArgumentException iae) 
    {
      // Only IllegalArgumentException is caught, and only renderingResult is replaced. If the
      // subject step throws, the subject keeps the "Undefined" text and the body shows the error.
      // Other exceptions propagate out of the render.
      this.renderingResult = renderError(iae.getMessage());
    }
  }
  
  /**
   * Builds an error block: the localized "Invalid test data" heading, a break tag, then the
   * HTML-escaped message.
   */
  private String renderError(String text) 
  {
    StringBuilder sb = new StringBuilder();
    sb.append(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TemplatePreview.Invalid_test_data"));
    sb.append("</br>");
    // String.valueOf turns a null exception message into the text "null" before it is escaped.
    sb.append(HtmlStringUtil.html(String.valueOf(text)));
    return sb.toString();
  }
  
  private String process(String id, String content) 
  {
    // Null or empty content short-circuits to "" without calling the renderer bean. For example,
    // content "" gives "".
    if (content != null && content != null && content.length() != 0) 
    {
      // Renders with the project entity, the template id and the content. The pullTestData
      // supplier is invoked on each call, so every render uses freshly supplied test data.
      return ((NotificationTemplatePreviewRenderer)ServiceLocator.getBean("notificationPreviewRenderer")).render(((Entity)this.getTemplateParameters().get("project")), id, content, ((NotificationData)((_FunctionTypes._return_P0_E0<? extends NotificationData>)this.getTemplateParameters().get("pullTestData")).invoke()));
    }
    return "";
  }
  
  /**
   * Returns a supplier that recomputes the subject each time it is invoked. It yields the
   * localized "No subject" text when pullSubjectContent is absent, whereas update() bases its
   * choice on subjectId.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getSubjectRenderer() 
  {
    return new _FunctionTypes._return_P0_E0<String>()
    {
      public String invoke()
      {
        return (TemplatePreview_HtmlTemplateComponent.this.getTemplateParameters().get("pullSubjectContent")==null ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TemplatePreview.No_subject") :
          TemplatePreview_HtmlTemplateComponent.this.process((String)TemplatePreview_HtmlTemplateComponent.this.getTemplateParameters().get("subjectId"), ((_FunctionTypes._return_P0_E0<? extends String>)TemplatePreview_HtmlTemplateComponent.this.getTemplateParameters().get("pullSubjectContent")).invoke())
        );
      }
    };
  }
  
  /**
   * Returns a supplier that re-processes the body on each invoke. Unlike update(), it does not
   * catch IllegalArgumentException, so errors reach the caller of invoke.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getEmailRenderer() 
  {
    return new _FunctionTypes._return_P0_E0<String>()
    {
      public String invoke()
      {
        return (TemplatePreview_HtmlTemplateComponent.this.process((String)TemplatePreview_HtmlTemplateComponent.this.getTemplateParameters().get("bodyId"), ((_FunctionTypes._return_P0_E0<? extends String>)TemplatePreview_HtmlTemplateComponent.this.getTemplateParameters().get("pullBodyContent")).invoke()));
      }
    };
  }
}
