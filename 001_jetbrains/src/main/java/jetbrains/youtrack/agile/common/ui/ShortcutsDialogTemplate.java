/*
 * Renders the agile board's keyboard shortcuts dialog as indented HTML into a
 * TemplateBuilderContext. A caller gets a ShortcutsDialogBuilder from create(), may set a Platform
 * with platform(), turns the builder into the template with build(), and then calls render. render
 * hands doRenderShortcutsDialog to the base template as the body to run. That body writes a dialog
 * div holding a two-column table of shortcut rows, a footer row for the command window and quick
 * help, and a Close button. Key labels and descriptions come mostly from the keyContainer bean,
 * with labels usually computed from the Platform's OS and browser, and some texts come from the
 * localizer bean.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.charisma.smartui.shortcuts.CustomShortcutsFeatureFlag;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

/**
 * Stateless dialog template whose only declared field is platform. The constructor is protected,
 * so instances in this file come from ShortcutsDialogBuilder.create(). Indentation depth lives in
 * the builderContext passed to render, not in the template.
 */
public class ShortcutsDialogTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {

  /**
   * Supplies the OS and browser values passed to most key label lookups. It defaults to a fresh
   * Platform, so a template whose builder never calls platform(...) still has a value. The field
   * is read on every render, so a value set later through the builder shows up in the next render.
   */
  private Platform platform = new Platform();

  /**
   * Called from build with the builder that created this template. It only forwards to the base
   * init. Builder setters such as platform write straight into the template's field, so they have
   * already taken effect before this runs.
   */
  protected void init(ShortcutsDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Protected so that construction goes through ShortcutsDialogBuilder.create(), which pairs each
   * new template with its own builder.
   */
  protected ShortcutsDialogTemplate() {
  }

  /**
   * Writes the whole dialog in document order and returns with the indent depth where it started.
   * Depth trace: the dialog div goes to 1, panel-content to 2, the outer table to 3, its row to 4,
   * each column cell to 5 and each inner table to 6. The closing calls then walk back to 0 by the
   * final div. The inheritor argument is the callback that render captured.
   */
  private final void doRenderShortcutsDialog(@NotNull jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable inheritor) {
    // Runtime twin of the @NotNull annotation. A null builderContext fails here with
    // IllegalArgumentException naming the parameter, the class path and the method, before any
    // HTML is written.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(("Argument for @NotNull parameter '%s' of %s.%s must not be null"), "builderContext", "jetbrains/youtrack/agile/common/ui/ShortcutsDialogTemplate", "doRenderShortcutsDialog"));
    }
    // The flag bean is looked up by name on every render, so each rendered dialog reflects the
    // flag's state at that moment. When the flag is off, no script tag is written and the output
    // starts directly with the dialog div.
    if (((CustomShortcutsFeatureFlag) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("customShortcutsFeatureFlag")).isEnabled()) {
      ;
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\" src=\"");
      ;
      // The action URL sits inside a quoted src attribute, so it goes through HtmlStringUtil.html
      // like every other computed string appended in this method. The empty QueryParameter array
      // passes no query parameters to getActionUrl.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("CustomShortcuts", "apply", true, true, new QueryParameter[]{})));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    }
    ;
    builderContext.appendIndent();
    // The id shortcutsDialog and the jt-dialog and sb-shorctuts-dlg classes are fixed strings.
    // Anything that finds or styles the dialog by them has to change together with this line.
    builderContext.append("<div id=\"shortcutsDialog\" class=\"jt-dialog sb-shorctuts-dlg\">");
    builderContext.appendNewLine();
    // The depth goes to 1 here. Every increaseIndent below is paired with a later decreaseIndent,
    // so adding or removing a tag level means adding or removing one call of each.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // javascript:void(0) keeps the link from navigating when clicked. The &nbsp; gives the anchor
    // content so the element is not empty.
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.Agile_Shortcuts", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The outer table has one row with two cells, each holding an inner table of shortcut rows. A
    // second row spans both columns for the footer. The depth is 3 after this table opens.
    builderContext.append("<table class=\"shortcuts hints\">");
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
    builderContext.append("<table>");
    builderContext.appendNewLine();
    // The depth is 6 here: the inner table of the left column, listing selection, navigation and
    // move shortcuts in the order of the blocks below.
    builderContext.increaseIndent();
    {
      // Each braced block writes one row: a right-aligned cell with the key label inside a
      // shortcut span, then a cell with the description. A block raises the indent twice and
      // lowers it twice, so the depth after a block equals the depth before it. Reordering the
      // blocks reorders the rows in the dialog.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // SelectIssue's label comes from getPresentation() with no arguments. Every other
      // getPresentation call in this method passes the Platform's OS and browser.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getPresentation()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      // The description is taken from the same SelectIssue key stroke as the label, so label and
      // text stay paired when that entry changes in the key container.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueRight row. From here on, labels are computed from platform.getOs() and
      // platform.getBrowser(), which ties this output to the Platform set through the builder.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // Key stroke names are plain strings looked up at render time. Renaming an action means
      // changing the name in both the label call and the description call of its row.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueRight").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueRight").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueLeft row, same shape as the one above: Platform-based label and the key stroke's
      // own description.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueLeft").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueLeft").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueDown row.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueDown").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueDown").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueUp row, completing the four arrow-style navigation entries before Home and End.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueUp").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueUp").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueHome row. Its label and description come from the NavIssueHome entry in the key
      // container.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueHome").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueHome").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // NavIssueEnd row, the last navigation entry before the move rows.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueEnd").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NavIssueEnd").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // MoveIssueRight row, the first of four move rows that mirror the navigation rows in the
      // order right, left, down, up.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueRight").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueRight").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // MoveIssueLeft row.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueLeft").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueLeft").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // MoveIssueDown row.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueDown").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueDown").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // MoveIssueUp row.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueUp").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveIssueUp").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // ClearSelection row closing the left column, with the key stroke's own description. The
      // same key stroke's label appears again in the right column with a different, localized
      // description.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ClearSelection").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ClearSelection").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // The left column closes here. Depth 6 drops to 5 for the closing table and to 4 for the
    // closing cell. The next cell and table raise it back to 5 and 6 for the right column.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // ViewIssue row, the first row of the right column, which covers viewing, editing, creating
      // and board-level actions.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ViewIssue").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ViewIssue").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // EditIssue row. The label comes from the key container, but the description comes from the
      // localizer key ShortcutsDialog.edit_selected_card rather than from the key stroke.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.edit_selected_card", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // EditIssueEstimation row, using the key stroke's own description.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssueEstimation").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssueEstimation").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      // Delete row. No key container lookup is made here: both the label and the description come
      // from localizer keys. The label therefore does not depend on the Platform.
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.DELETE", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.delete_selected_card", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // The ClearSelection label is reused here, paired with the localized text
      // ShortcutsDialog.switch_between_board_and_search_bar. The same key is thus listed twice in
      // the dialog with two descriptions.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ClearSelection").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.switch_between_board_and_search_bar", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // NewIssue row, with its description taken from the localizer key
      // ShortcutsDialog.create_new_task instead of the key stroke.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.create_new_task", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // NewSwimlane row, with label and description both from the NewSwimlane key stroke.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSwimlane").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSwimlane").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // NewSubtask row, with a Platform-based label and a localized description for creating a
      // subtask of the selected card.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSubtask").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.create_new_subtask_for_the_selected_card", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // ToggleBacklog row, with label and description both from the key container.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleBacklog").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleBacklog").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // EditIssueNextField row. Its description comes from the localizer, not from the key stroke.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssueNextField").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.switch_to_the_next_field_of_the_selected_card", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"shortcut\">");
      ;
      // EditIssuePrevField row, the counterpart of the row above, also with a localized
      // description.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssuePrevField").getPresentation(platform.getOs(), platform.getBrowser())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.switch_to_the_previous_field_of_the_selected_card", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // This label is a fixed literal, not a key container lookup. The Java escape yields one
      // backslash, and the literal is written without HtmlStringUtil.html and without regard to
      // the Platform. Its description below still comes from ChangeSwimlanesCollapsedState, so
      // changing that key binding does not change this label.
      builderContext.append("<span class=\"shortcut\">Ctrl + Shift + \\</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      ;
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("ChangeSwimlanesCollapsedState").getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // The right column closes: depth 6 to 5 for the closing table and 5 to 4 for the closing cell,
    // then 4 to 3 for the end of the first outer row.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Footer row of the outer table. Its single cell spans both columns and starts with a
    // horizontal rule that separates it from the shortcut lists.
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The CommandDialog label is passed as the single argument for the {shortcut} placeholder of
    // the message key. It goes through HtmlStringUtil.html first, because it is computed text that
    // ends up inside the span.
    builderContext.append("<td colspan=\"2\"><hr/><span class=\"shortcut\">");
    ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.{shortcut}_or_any_letter", builderContext, new Object[]{HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation(platform.getOs(), platform.getBrowser()))});
    // The &nbsp; keeps the key label apart from the text after it, because no other whitespace is
    // written between them.
    builderContext.append("</span>&nbsp;");
    ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ShortcutsDialog.open_Command_Window", builderContext);
    // The QuickHelp entry shares the footer cell with the command window text. The inline left
    // margin provides the gap, and the description follows the closing span with no separator
    // written in between.
    builderContext.append("<span style=\"margin-left: 30px\" class=\"shortcut\">");
    ;
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getPresentation(platform.getOs(), platform.getBrowser())));
    builderContext.append("</span>");
    ;
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getDescription()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Depth 3 drops to 2 for the closing outer table, inside panel-content.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Wrapper for the Close button, raising the depth to 3 for the button line and back to 2 after
    // it.
    builderContext.append("<div class=\"align-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-default\">");
    // General.Close is fetched with localizedMsg, which returns the text. Here it is passed
    // through HtmlStringUtil.html and appended, unlike the template-content calls that write
    // through builderContext themselves.
    builderContext.append(HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("General.Close")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Depth 2 drops to 1 to close panel-content, and then to 0 to close the dialog div. This
    // leaves builderContext at the depth it had when the method started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    ;
  }

  /**
   * Public entry point. After the null check, it passes an anonymous IRenderable to the base
   * render, which decides when to run it. That renderable calls doRenderShortcutsDialog with the
   * callback given here.
   */
  public void render(@NotNull jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable callback) {
    // Same fail-fast check as in doRenderShortcutsDialog, so a null context is rejected before the
    // base template is involved.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(("Argument for @NotNull parameter '%s' of %s.%s must not be null"), "builderContext", "jetbrains/youtrack/agile/common/ui/ShortcutsDialogTemplate", "render"));
    }
    // The anonymous renderable's builderContext parameter shadows the outer one, so it writes to
    // whatever context the base class passes in. It ignores the renderable it receives, and
    // forwards the callback captured from this call as the inheritor.
    super.render(builderContext, new jetbrains.mps.webr.stateless.template.runtime.IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        ShortcutsDialogTemplate.this.doRenderShortcutsDialog(builderContext, callback);
      }
    });
  }

  /**
   * Finishes a builder into its template. It casts builder.template to ShortcutsDialogTemplate and
   * the builder to ShortcutsDialogBuilder, so a builder made for another template type fails with
   * ClassCastException. Calling build twice on one builder returns the same instance and runs init
   * again.
   */
  public static ShortcutsDialogTemplate build(jetbrains.mps.webr.stateless.template.runtime.BaseTemplate.Builder builder) {
    ShortcutsDialogTemplate t = ((ShortcutsDialogTemplate) builder.template);
    t.init((ShortcutsDialogBuilder) builder);
    return t;
  }

  /**
   * Fluent builder paired with exactly one template, the one create() constructs. Setters write
   * into that template directly and return the builder for chaining.
   */
  public static class ShortcutsDialogBuilder extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate.Builder {

    /**
     * Protected, so builders come from create(), which also creates the template they fill.
     */
    protected ShortcutsDialogBuilder(ShortcutsDialogTemplate template) {
      super(template);
    }

    /**
     * Replaces the template's default Platform and returns this for chaining. A null value is
     * stored as is, and the first Platform-based label lookup during render then throws
     * NullPointerException.
     */
    public ShortcutsDialogBuilder platform(Platform value) {
      ((ShortcutsDialogTemplate) this.template).platform = value;
      return this;
    }

    /**
     * Makes a new template and a builder bound to it. A typical sequence is create(), optional
     * platform(...), build(builder), then render on the result.
     */
    public static ShortcutsDialogBuilder create() {
      return new ShortcutsDialogBuilder(new ShortcutsDialogTemplate());
    }
  }
}
