/*
 * Links each issue the command runs on to one fixed issue through a link prototype, and renders
 * the step as an HTML line for display. The outward flag decides which side of the link the fixed
 * issue takes and which role name is shown.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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

public class LinkCommandExecutor extends BaseCommandExecutor {
  /**
   * The fixed issue that every executed issue gets linked with.
   */
  private Entity issue;
  /**
   * Sets the argument order in execute and which role name getLinkName asks for.
   */
  private boolean outward;
  private Entity linkPrototype;
  private Context ctx;

  public LinkCommandExecutor(Context ctx, Entity linkPrototype, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.issue = issue;
  }

  @Override
  public void execute(Entity it) {
    // An issue is never linked to itself, so running the command on the fixed issue does nothing.
    if (!EntityOperations.equals(it, issue)) {
      // Outward passes the executed issue first and the fixed issue second; otherwise the order is
      // swapped.
      if (outward) {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(it, issue, linkPrototype);
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(issue, it, linkPrototype);
      }
    }
  }

  @Override
  public String getDebugDescription() {
    return getLinkName();
  }

  @Override
  public String getPresentation() {
    // Builds one indented line: the selected issues description, the role name in bold, then a
    // bold link to the fixed issue with its summary as the tooltip and its id as the text.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext b) {
        b.appendIndent();
        b.append(HtmlStringUtil.html(CommandsContext.getSelectedIssuesDescription(ctx, false)));
        b.append(" <b>");
        b.append(HtmlStringUtil.html(getLinkName()));
        b.append("</b> <b><a href=\"");
        // The href is the Issue page template URL, with the issue id converted into the issueId
        // query parameter.
        b.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        b.append("\" title=\"");
        b.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
        b.append("\">");
        b.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
        b.append("</a></b>");
        b.appendNewLine();
      }
    }, false);
  }

  private String getLinkName() {
    // The prototype is asked for the role name of the current direction.
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }
}
