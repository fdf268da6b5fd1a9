/*
 * Renders a refreshable block that shows text indexing status and lets an administrator suspend or
 * resume indexing. renderTemplate asks the "textIndexManager" bean for the pending document count
 * and the suspended state. It writes a note with the count when the count is positive, followed by
 * one button, Resume or Suspend, chosen by that state. initEventHandlers binds the ticker's tick
 * and the two buttons' clicks; each handler makes any manager call first and then queues a refresh
 * of this component, so the block is re-rendered with the new state. getTemplateComponent supplies
 * an instance to a parent, reusing the previous child of the same name when there is one.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.textindex.TextIndexManager;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class TextIndexRefreshable_HtmlTemplateComponent extends TemplateComponent {
  public TextIndexRefreshable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public TextIndexRefreshable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public TextIndexRefreshable_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public TextIndexRefreshable_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no template name given, the component registers as "TextIndexRefreshable" and has neither
   * an action controller nor a parent.
   */
  public TextIndexRefreshable_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextIndexRefreshable", templateParameters);
  }
  public TextIndexRefreshable_HtmlTemplateComponent() {
    super(null, null, "TextIndexRefreshable");
  }
  /**
   * The "resume" and "suspend" widget names must stay matched to the refs written for the buttons
   * in renderTemplate, or the click bindings no longer line up.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      // The tick handler changes nothing and only refreshes, so the pending count and the state
      // shown are re-read on each tick.
      public void invoke() {
        Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("resume").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Resumes first and refreshes after, so the re-render sees isSuspended as false and shows
      // the Suspend button.
      public void invoke() {
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).resumeIndexing();
        Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("suspend").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Mirrors the resume handler: once indexing is suspended, the refresh renders the "Text
      // indexing is suspended." text with a Resume button.
      public void invoke() {
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).suspendIndexing();
        Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
      }
    }));
  }
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from this component's labeled input name. The same id is set as the
    // refresh target, so refreshes are aimed at this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable")});
    this.setRefreshElementId(id);
    // When the hidden rendering path is taken, none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textIndexRefreshable"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The note appears only when the count is above zero; with nothing pending, the block holds
    // only the button paragraph.
    if (((TextIndexManager)ServiceLocator.getBean("textIndexManager")).pendingDocs() > 0) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Number of documents to index: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The count is fetched a second time here, so it can differ from the value tested above if
      // it changes in between.
      builderContext.append(HtmlStringUtil.html(((TextIndexManager)ServiceLocator.getBean("textIndexManager")).pendingDocs()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Exactly one button is rendered: Resume while indexing is suspended, otherwise Suspend. Both
    // carry the jt-button class.
    if (((TextIndexManager)ServiceLocator.getBean("textIndexManager")).isSuspended()) {
      builderContext.appendIndent();
      builderContext.append("Text indexing is suspended.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resume"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resume"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Resume</button>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("suspend"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("suspend"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Suspend text indexing</button>");
      builderContext.appendNewLine();
    }
    // The two decreases balance the increases for the paragraph and the outer div, so indentation
    // returns to where the block began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * With a current parent, a child previously built under templateName is reused, and a new one is
   * created only when none exists. With no current component, a standalone instance named
   * "TextIndexRefreshable" is built. Parameters are set on whichever instance is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TextIndexRefreshable_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TextIndexRefreshable_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
