/*
 * Represents a queued command that removes an issue link of one link type between each target
 * issue passed to execute and a single fixed issue. The direction flag and the link type's
 * "directed" property together decide which of the two link directions are deleted.
 * getPresentation renders an HTML line naming the selected issues, the link role for that
 * direction, and the fixed issue as a hyperlink.
 */
package jetbrains.charisma.smartui.commands;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RemoveLinkCommandExecutor extends BaseCommandExecutor{
  private Entity issue;
  private Entity linkPrototype;
  private Context ctx;
  /**
   * Picks which side's role name is shown, and for a directed link type which single direction
   * execute removes.
   */
  private boolean outward;

  public RemoveLinkCommandExecutor(Context ctx, final Entity linkPrototype, boolean outward, final Entity issue) {
    this.ctx = ctx;
    this.linkPrototype = linkPrototype;
    this.issue = issue;
    this.outward = outward;
  }

  /**
   * Undirected types hit both branches, so both it→issue and issue→it are unlinked. A directed
   * type with outward true removes only it→issue, and with outward false only issue→it.
   */
  public void execute(final Entity it) {
    if (outward || !PrimitiveAssociationSemantics.<Boolean>get(linkPrototype, "directed", Boolean.class, null)) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).unlink(it, issue, linkPrototype);
    }
    if (!outward || !PrimitiveAssociationSemantics.<Boolean>get(linkPrototype, "directed", Boolean.class, null)) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).unlink(issue, it, linkPrototype);
    }
  }

  /**
   * Gives the role name of the link type as seen from the chosen direction, the same label
   * getPresentation puts in bold.
   */
  public String getDebugDescription() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }

  public String getPresentation() {

    // Builds the line through a text-builder callback, producing "Remove <issues> <role> <issue
    // link>" as indented HTML ended by a newline.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Remove ");
        // Selected issue descriptions and the role name are HTML-escaped before being placed
        // between tags.
        builderContext.append(HtmlStringUtil.html(CommandsContext.getSelectedIssuesDescription(ctx, false)));
        builderContext.append(" <b>");
        builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype)));
        builderContext.append("</b> <b><a href=\"");
        // The href comes from the "Issue" page template with an issueId query parameter converted
        // by the typeConvertManager bean, and is escaped for use inside the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
        builderContext.append("</a></b>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
