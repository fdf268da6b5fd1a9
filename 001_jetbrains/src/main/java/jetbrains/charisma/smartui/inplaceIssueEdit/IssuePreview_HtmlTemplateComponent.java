/*
 * Renders a collapsible preview of an issue's description for the issue edit form: a wrapper div
 * keyed by the issue, a toggler span, and, while the preview is shown, either the wiki-rendered
 * description or a "no description" placeholder. The current user's profile flag
 * hideEditIssuePreview is the shared state. The togglePreview click handler inverts that flag and
 * queues a re-render. renderTemplate reads the flag to pick the caret icon, the label and whether
 * any content is emitted. onEnter gives allowRegularUiUpdate a default before rendering, and
 * refresh stores new text parameters and re-renders the same element.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose markup is written by hand into a TBuilderContext; all inputs arrive
 * through the template parameter map (issue, description, summary, allowRegularUiUpdate) or come
 * from the current user's profile.
 */
public class IssuePreview_HtmlTemplateComponent extends TemplateComponent {

  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssuePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssuePreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Parameterless root constructors fix the template name to "IssuePreview" and have neither an
   * action controller nor a parent component.
   */
  public IssuePreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuePreview", templateParameters);
  }
  public IssuePreview_HtmlTemplateComponent() {
    super(null, null, "IssuePreview");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is bound to the click event of the togglePreview widget, which the toggler spans
    // reference through their cn attribute.
    addEventHandler(new TemplateEventHandler(getWidget("togglePreview").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads hideEditIssuePreview from the resident's profile, negates it and writes it back,
        // so each click flips the stored preference, which persists beyond this component.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideEditIssuePreview", !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideEditIssuePreview", Boolean.class, null)), Boolean.class);
        // Queues a refresh of this component so the caret, label and content are re-rendered from
        // the new flag value.
        Widget.addCommandResponseSafe(IssuePreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuePreview_HtmlTemplateComponent.this));
      }
    }));
    ;
  }

  @Override
  protected void onEnter() {
    {
      // Fills in false only when the caller passed no value, so the Boolean cast in renderTemplate
      // always finds a value while an explicit true or false is kept.
      if(getTemplateParameters().get("allowRegularUiUpdate") == null) {
        getTemplateParameters().put("allowRegularUiUpdate", false);
      }
    }
    ;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "issuePreview" key plus the issue entity, so each issue
    // gets its own preview element.
    final String id = ParameterUtil.getParameterString("issuePreview", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    {
      {
        // Registers that id as the element that HtmlTemplate.refresh replaces, so refreshes from
        // the click handler and from refresh(...) target this div.
        setRefreshElementId(id);
      }
      // When tryRenderHidden reports that it handled the output, nothing else is appended for this
      // render.
      if(tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" id=\"");
      // The div id is built from the same key and issue as id above and is HTML-escaped before
      // being written into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("issuePreview", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));

      builderContext.append("\"");

      // The issue-preview class is added only when allowRegularUiUpdate is false, which is also
      // the default set in onEnter.
      if(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append(" class=\"issue-preview\"");
      }

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Collapsed state: the toggler shows a right-pointing caret and the "Show preview" label,
        // and no description content is rendered.
        if(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideEditIssuePreview", Boolean.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<span");

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("togglePreview"));
          builderContext.append("\"");

          // Template parameter attributes are emitted onto the toggler span in both branches, so
          // the click event carries the component's parameters.
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("togglePreview")})));

          builderContext.append("\"");

          builderContext.append(" class=\"edit-issue-form__i__toggler\"");

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-right\"></span>");
          builderContext.appendNewLine();
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuePreview.Show_preview", builderContext, new Object[0]);
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("togglePreview"));
          builderContext.append("\"");

          HtmlComponentUtil.addTemplateParamAttributes(builderContext);

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("togglePreview")})));

          builderContext.append("\"");

          builderContext.append(" class=\"edit-issue-form__i__toggler\"");

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
          builderContext.appendNewLine();
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssuePreview.Hide_preview", builderContext, new Object[0]);
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
          if(!(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideEditIssuePreview", Boolean.class, null)))) {
            // A null or zero-length description falls through to the placeholder; a
            // whitespace-only string still counts as non-empty and goes through the wiki
            // processor.
            if(isNotEmpty_oe9cd0_a0a0a0a0a9a0a0a0a7a2a2((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description"))) {
              builderContext.appendIndent();
              builderContext.append("<table class=\"issue-preview__content\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<td>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              {
                // The wiki processor gets the raw description, expands exceptions unless the
                // profile's exceptionsCollapsed is set, resolves issue links against this issue,
                // runs in live preview mode and filters attributes for the issue; the result of
                // processSafe is appended as is.
                builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description"))).setCharismaWikiProcessor_exceptionsExpanded(!(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)))).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).setLivePreviewMode(true).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
              }
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</td>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</table>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<div class=\"issue-preview__empty\">");
              {
                // The localized placeholder text is HTML-escaped before it is appended inside the
                // div.
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueDescription.No_description", new Object[0])));
              }
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }
        }
      }
      // Closes the wrapper div; every branch above emits only balanced inner markup, so this
      // single close matches the open tag written after tryRenderHidden.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Replaces the summary and description parameters and then queues a refresh, so the next render
   * uses the new text; it must run in a request where a command response can be added.
   */
  public void refresh(String summary, String description) {
    {
      getTemplateParameters().put("summary", summary);
      getTemplateParameters().put("description", description);
    }
    {
      {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    }
  }

  /**
   * Returns true only for a non-null string with at least one character, for example "" gives
   * false and " " gives true.
   */
  public static boolean isNotEmpty_oe9cd0_a0a0a0a0a9a0a0a0a7a2a2(String str) {
    return str != null && str.length() > 0;
  }
}
