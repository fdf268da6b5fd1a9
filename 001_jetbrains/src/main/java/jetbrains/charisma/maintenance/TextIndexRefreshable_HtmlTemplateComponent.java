/*
 * Renders and drives a live status panel for text indexing inside a template page. renderTemplate
 * writes a div holding a hidden ticker span, a note with the pending document count when that
 * count is above zero, and, in standalone mode, a paragraph with either a resume or a suspend
 * button, chosen by whether the manager reports indexing as suspended. initEventHandlers wires the
 * ticker's tick to a plain refresh and the two button clicks to resumeIndexing or suspendIndexing
 * followed by a refresh. The isStandalone field, set in onEnter, is shared by rendering and the
 * click handlers, and all indexing state is read again from the textIndexManager bean on each
 * render.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TextIndexRefreshable_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set only in onEnter, to true when the configuration is not hosted. It gates both the button
   * markup and the resume and suspend click handlers; until onEnter runs it holds Java's default
   * false, so those handlers do nothing.
   */
  private boolean isStandalone;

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

  public TextIndexRefreshable_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TextIndexRefreshable", templateParameters);
  }

  public TextIndexRefreshable_HtmlTemplateComponent() {
    super(null, null, "TextIndexRefreshable");
  }

  /**
   * Handlers are bound to the event names of the widgets labelled ticker, resume and suspend;
   * renderTemplate uses the same labels for getRefPath and getFullLabeledInputName when it writes
   * those elements.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A tick only re-renders this component, and that render reads the pending count and the
        // suspended state from the manager again.
        Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("resume").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The standalone check is repeated here as well as in rendering, so in hosted mode a
        // resume event leaves indexing untouched even though the handler is registered.
        if (TextIndexRefreshable_HtmlTemplateComponent.this.isStandalone) {
          ServiceLocator.<TextIndexManager>getBean("textIndexManager").resumeIndexing();
          // The refresh comes after the state change, so the next render shows the button that
          // matches the manager's new suspended state.
          Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("suspend").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same guard as resume: the suspend click changes nothing unless the configuration is
        // standalone.
        if (TextIndexRefreshable_HtmlTemplateComponent.this.isStandalone) {
          ServiceLocator.<TextIndexManager>getBean("textIndexManager").suspendIndexing();
          Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
        }
      }
    }));
  }

  protected void onEnter() {
    // This is recomputed on each entry, so the field follows the current configuration rather than
    // a value fixed at construction.
    this.isStandalone = !(ConfigurationUtil.isYoutrackHosted());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id template parameter, with the full labeled input name of
    // textIndexRefreshable as the fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable"));
    // The refresh element id is recorded before the hidden check, so it is set even when
    // tryRenderHidden handles the output and the method returns early.
    this.setRefreshElementId(id);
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent is closed by the decreaseIndent just before the closing div, and the two calls
    // must stay paired.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval attribute carries the value 1000, turned into text by the type convert manager
    // and HTML-escaped; the tick events it drives reach the ticker handler in initEventHandlers.
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(1000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // The note appears only for a positive count, so with zero pending nothing is written. The
    // count is fetched again as the single message argument: 42 pending documents fills the
    // message with 42.
    if (ServiceLocator.<TextIndexManager>getBean("textIndexManager").pendingDocs() > 0) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TextIndexRefreshable.Number_of_documents_to_index_{0}", builderContext, new Object[]{(ServiceLocator.<TextIndexManager>getBean("textIndexManager").pendingDocs())});
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // Only standalone configurations get the control paragraph, and exactly one of resume or
    // suspend is rendered, depending on isSuspended.
    if (this.isStandalone) {
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (ServiceLocator.<TextIndexManager>getBean("textIndexManager").isSuspended()) {
        // The suspended message gets two callbacks as arguments. One writes a non-breaking space
        // and the other writes the resume button, so the button is emitted through the localized
        // message instead of beside it.
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TextIndexRefreshable.Text_indexing_is_suspended_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("&nbsp;");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The button follows the same pattern as the other widgets: cn comes from getRefPath,
            // and the id is checked and escaped and taken from the labeled input name.
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resume"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resume"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TextIndexRefreshable.Resume", builderContext);
            builderContext.append("</button>");
          }
        }});
      } else {
        // Unlike the suspended branch, this branch writes its own indent and trailing newline.
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("suspend"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("suspend"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TextIndexRefreshable.Suspend_text_indexing", builderContext);
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // This closes the indent opened after the div start tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
