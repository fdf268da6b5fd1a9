/*
 * Renders an issue's links as an HTML list and groups the linked issues under a divider each time
 * the link type or direction changes. onEnter defaults all to false, caps the list with showDelta
 * and loads the accessible non-draft links of the issue parameter. The before-render handler
 * clears the group state so that each render starts a fresh group. renderTemplate walks the links,
 * asks hasCurrentlyRenderedLinkChanged whether to open a new group, and writes one item per link
 * that points to the target issue's mobile page. The all flag switches between a full listview
 * with summaries and a compact panel.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.youtrack.links.persistent.Link_Direction;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MobileLinksList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Maximum number of links rendered; it is set to 10000 in onEnter and applied with take in
   * renderTemplate.
   */
  private int showDelta;
  /**
   * Prototype and direction of the group being rendered, where null means no group has started
   * yet. hasCurrentlyRenderedLinkChanged reads and replaces it, and the before-render handler
   * resets it.
   */
  private Link_Direction currentlyRenderedLink;
  /**
   * Links loaded in onEnter and iterated by renderTemplate; with no links the list element is
   * written empty.
   */
  private Iterable<LinkImpl> linkedIssues;

  public MobileLinksList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileLinksList", templateParameters);
  }

  public MobileLinksList_HtmlTemplateComponent() {
    super(null, null, "MobileLinksList");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Without this reset, a second render would carry on from the previous render's last group
        // and could skip the first divider.
        currentlyRenderedLink = null;
      }
    };
  }

  protected void onEnter() {
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
    this.showDelta = 10000;
    // The issue parameter is cast to Entity, so it must hold the issue whose links are listed.
    this.linkedIssues = IssueLinkPrototypeUtil.getAccessibleNonDraftLinks((Entity) getTemplateParameters().get("issue"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" class=\"");
    // The all flag drives the attributes below. When it is false, the panel class is added and
    // data-role, data-inset and role are set to none; when it is true they become listview, true
    // and listbox.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue()) {
      builderContext.append("m-link-panel");
    }
    builderContext.append("\"");
    builderContext.append(" data-theme=\"d\"");
    builderContext.append(" data-dividertheme=\"c\"");
    builderContext.append(" data-role=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue() ? "listview" : "none"));
    builderContext.append("\"");
    builderContext.append(" data-inset=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue() ? "true" : "none"));
    builderContext.append("\"");
    builderContext.append(" role=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue() ? "listbox" : "none"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // At most showDelta links are taken. The component is fetched from builderContext and cast,
    // which assumes the current template component is this class.
    for (final LinkImpl link : Sequence.fromIterable(this.linkedIssues).take(((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showDelta)) {
      // On a true result currentlyRenderedLink already holds the new group, so the divider text
      // below names that group's capitalized role.
      if (((MobileLinksList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasCurrentlyRenderedLinkChanged(link)) {
        // An empty option item is written before each divider.
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" data-role=\"option\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The divider text is localized through the localizer bean with the key
        // MobileLinksList.{0} and the escaped role as its argument.
        builderContext.append("<li");
        builderContext.append(" class=\"");
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue()) {
          builderContext.append("m-link-type");
        }
        builderContext.append("\"");
        builderContext.append(" data-role=\"list-divider\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileLinksList.{0}", builderContext, ((Object[]) new Object[]{HtmlStringUtil.html(this.currentlyRenderedLink.getCapitalizedRole())}));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue()) {
        builderContext.append("m-list-item");
      }
      builderContext.append("\"");
      builderContext.append(" role=\"option\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" rel=\"external\"");
      builderContext.append(" href=\"");
      // The href points at the IssueMobile template with issueId set to the target issue's id,
      // converted by the typeConvertManager bean; the same id is used as the visible link text.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueMobile", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo())));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Only the full list shows the target issue's escaped summary under its id.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")).booleanValue()) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-linked-summary\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(link.getTo(), "summary", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Decides whether a link starts a new group and updates currentlyRenderedLink. The first call
   * always starts a group. The same prototype and direction return false without any change.
   * Otherwise, a directed current prototype or a different prototype returns true. The remaining
   * case, the same undirected prototype with the other direction, records the new direction but
   * returns false, so both directions share one divider. Example: for undirected A, the links
   * A-out, A-in and then B-out give true, false, true.
   */
  private boolean hasCurrentlyRenderedLinkChanged(LinkImpl linkedIssue) {
    if (this.currentlyRenderedLink == null) {
      this.currentlyRenderedLink = new Link_Direction(((Entity) linkedIssue.getPrototype()), ((Boolean) linkedIssue.getOutward()));
      return true;
    } else {
      if (valuesEqual(this.currentlyRenderedLink.linkPrototype(), linkedIssue.getPrototype()) && this.currentlyRenderedLink.outward().booleanValue() == linkedIssue.getOutward()) {
        return false;
      }

      Entity proto = this.currentlyRenderedLink.linkPrototype();
      // The directed value is read through PrimitiveAssociationSemantics and unboxed from Boolean
      // within the condition.
      if (PrimitiveAssociationSemantics.<Boolean>get(proto, "directed", Boolean.class, null) || !prototypesEqual(proto, linkedIssue.getPrototype())) {
        this.currentlyRenderedLink = new Link_Direction(((Entity) linkedIssue.getPrototype()), ((Boolean) linkedIssue.getOutward()));
        return true;
      } else {
        this.currentlyRenderedLink = new Link_Direction(((Entity) linkedIssue.getPrototype()), ((Boolean) linkedIssue.getOutward()));
        return false;
      }
    }
  }

  /**
   * Null-aware equality: two nulls are equal, and a non-null first value uses equals.
   */
  private static boolean valuesEqual(Object v1, Object v2) {
    return (v1 != null ? v1.equals(v2) : v1 == v2);
  }

  /**
   * Same test as valuesEqual, used here for the prototype comparison.
   */
  private static boolean prototypesEqual(Object v1, Object v2) {
    return (v1 != null ? v1.equals(v2) : v1 == v2);
  }
}
