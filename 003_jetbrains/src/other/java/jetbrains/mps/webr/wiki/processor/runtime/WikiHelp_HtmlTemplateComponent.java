/*
 * Renders a wiki reference page with a heading and a table that has one row per help entry from
 * the "processor" parameter. Each row shows the entry's clickable text, its sample source, and
 * that sample as processed by the same processor. onEnter copies the processor's help list into
 * the template variable "help", which renderTemplate iterates and the click handler indexes into.
 * Each link carries its entry's position as p0. A click reads that position back, picks the entry
 * and pushes its sample into the "sandbox" child, a TryWikiPopup component that renderTemplate and
 * doBuildComponentTree both create or reuse with the same processor.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.List;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class WikiHelp_HtmlTemplateComponent extends TemplateComponent  {

  /**
   * Constructors forward to TemplateComponent and pass null for whichever of action controller or
   * parent is not given; those without a name argument use "WikiHelp".
   */
  public WikiHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiHelp", templateParameters);
  }

  public WikiHelp_HtmlTemplateComponent() {
    super(null, null, "WikiHelp");
  }

  /**
   * Registers the click handler of the "try" widget. Parameter 0 is the index written into each
   * link's p0 attribute: for the third row p0 is "2", so getElement(2) yields the third help
   * entry, and its sample becomes the sandbox text. The child is looked up by the key "sandbox",
   * which has to match the name under which renderTemplate and doBuildComponentTree register it.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("try").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        WikiBlockHelp help =
          (WikiBlockHelp) ListSequence.fromList((List) WikiHelp_HtmlTemplateComponent.this.getTemplateVariables().get("help")).getElement(HtmlComponentUtil.getParameter(0, int.class).intValue());
        // Only a non-null entry is used; a null element leaves the sandbox text as it was.
        if (help != null) {
          ((TryWikiPopup_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WikiHelp_HtmlTemplateComponent.this).get("sandbox")).setText(help.sample);
        }
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Must run before renderTemplate and the click handler, because both read "help" from the
   * template variables; a for-each over a missing list throws NullPointerException.
   */
  protected void onEnter() {
    getTemplateVariables().put("help", (((WikiProcessor)getTemplateParameters().get("processor"))).getHelp());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1>Wiki Reference</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"wikiTable\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // One table row per help entry, in list order; that order fixes the index each link sends
    // back.
    for (WikiBlockHelp h : (List<WikiBlockHelp>) (List) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("help")) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("try"));
      builderContext.append("\"");
      // p0 is the entry's position found by indexOf, turned into text by the typeConvertManager
      // bean; equal entries would all get the first one's index.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(ListSequence.fromList((List) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("help")).indexOf(h)))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is made by checkId from the labeled input name of "try" together with the same
      // index used for p0.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("try"), Integer.valueOf(ListSequence.fromList((List) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("help")).indexOf(h)))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Try in sandbox"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Only entries flagged toEscape go through HtmlStringUtil.html; otherwise h.text is appended
      // unchanged.
      if (h.toEscape) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(h.text));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(h.text);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"width: 30em\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The sample source goes inside pre through HtmlStringUtil.html, while the next cell appends
      // the processor's output for the same sample unchanged, so the row shows source and
      // processed result side by side.
      builderContext.append("<pre>");
      builderContext.append(HtmlStringUtil.html(h.sample));
      builderContext.append("</pre>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td style=\"width: 30em\">");
      builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor(h.sample).processSafe(builderContext));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sandbox";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set on new and reused children alike. Registration is skipped when there
      // is no current component, and then the click handler cannot find the child.
      childTemplateComponent.setRefName("sandbox");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Mirrors the child setup in renderTemplate but emits no HTML: the sandbox child is reused or
   * created with the processor, registered under its template name and passed to
   * buildComponentTree. Unlike renderTemplate, it sets no ref name, and with no current component
   * it uses the map constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sandbox";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses an old child of the given name when a current component exists, or else creates a new
   * one, named "WikiHelp" when there is no parent. The passed parameters are then set on the
   * component in both cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WikiHelp_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
