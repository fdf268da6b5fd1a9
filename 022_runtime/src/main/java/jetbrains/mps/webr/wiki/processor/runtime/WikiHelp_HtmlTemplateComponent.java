/*
 * Renders a wiki reference page: a localized heading, a table with one row per help block from the
 * "processor" template parameter, and a "sandbox" popup child. onEnter loads the help list into a
 * field that renderTemplate and the click handler both read, so it has to run before either of
 * them. Each row's link carries its list index in the p0 attribute. A click sends that index back
 * to the handler, which copies the block's sample into the sandbox child. doBuildComponentTree
 * sets up the same sandbox child without writing output.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WikiHelp_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter, from the processor's getHelp. The row index written into each link's p0
   * attribute is a position in this list.
   */
  private List<WikiBlockHelp> help;
  private String text;

  /**
   * Every constructor forwards to TemplateComponent. Those without a name argument use the
   * template name "WikiHelp", and those without a controller or parent pass null for it.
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
   * Registers one click handler for the "try" widget, which is the link rendered in the first cell
   * of every row.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("try").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the clicked link's p0 attribute, read as an int. For example, a click on
        // the third row sends 2 and selects help element 2.
        WikiBlockHelp helpBlock = ListSequence.fromList(help).getElement((Integer) HtmlComponentUtil.getParameter(0, int.class));
        // The sandbox child is looked up by the key "sandbox" and given the text only when a block
        // was found. The block's sample function is invoked anew on each click.
        if (helpBlock != null) {
          ((TryWikiPopup_HtmlTemplateComponent) getChildrenTemplateComponents(WikiHelp_HtmlTemplateComponent.this).get("sandbox")).setText(helpBlock.sample.invoke());
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // The "processor" parameter is cast to WikiProcessor and used at once, so it must be present
    // and of that type. Rendering reads the same parameter again.
    help = ((WikiProcessor) getTemplateParameters().get("processor")).getHelp();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<h1>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WikiHelp.Wiki_Reference", builderContext);
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"wikiTable\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each help block gets one row, in list order: a link cell, the escaped sample source, and
      // the sample as rendered by the wiki processor.
      for (WikiBlockHelp h : help) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute names the "try" widget by its reference path. This ties the link to the
        // click handler registered in initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("try"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // indexOf finds the row's list position, the typeConvertManager bean turns it into a
        // string, and the string is HTML-escaped. The handler reads this value back as parameter
        // 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ListSequence.fromList(help).indexOf(h))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId builds the id from the labeled name of "try", with the row index as an extra
        // argument.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("try"), ListSequence.fromList(help).indexOf(h))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiHelp.Try_in_sandbox", builderContext)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // toEscape decides whether the block's text is HTML-escaped or inserted unchanged as
        // markup.
        if (h.toEscape) {
          builderContext.append(HtmlStringUtil.html(h.text.invoke()));
        } else {
          builderContext.append(h.text.invoke());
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
        builderContext.append("<pre>");
        // The second cell shows the sample as source. It is escaped so that wiki and HTML
        // characters appear literally inside pre.
        builderContext.append(HtmlStringUtil.html(h.sample.invoke()));
        builderContext.append("</pre>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td style=\"width: 30em\">");
        // The third cell shows the same sample rendered. A new processor is created for it from
        // the "processor" template parameter, and its processSafe result is appended.
        builderContext.append(((WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor")).createProcessor(h.sample.invoke()).processSafe(builderContext));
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

      // sandbox popup that the "try" links fill with a sample
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The child gets a fresh map that holds only the processor, so no other parameter of this
      // component reaches the sandbox.
      childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (parentComponent != null) {
        String childTemplateName = "sandbox";
        // A sandbox kept from a previous build is reused and only has its parameters replaced.
        // Otherwise a new one is created under that name, with this component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // When there is no current component, the sandbox is built with no controller, parent or
        // name.
        childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Both branches set the ref name to "sandbox" before the child is added under its template
      // name and rendered.
      childTemplateComponent.setRefName("sandbox");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Repeats renderTemplate's lookup-or-create of the sandbox child, but writes no markup. It only
   * registers the child with the parent and recurses through buildComponentTree. With no current
   * component, it uses the constructor that takes only the parameter map.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent = null;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("processor", (WikiProcessor) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("processor"));
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      String childTemplateName = "sandbox";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(parentComponent, childTemplateName, childTemplateParameters);
      }
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TryWikiPopup_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(childTemplateComponent, builderContext);
  }
}
