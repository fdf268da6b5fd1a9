/*
 * Builds an RSS 2.0 feed of the comments on one issue, named by the "issueId" request parameter.
 * The action constructor looks the issue up inside a transient session and keeps it only if the
 * current user may read it. The template then writes a title, a self link, a description and at
 * most 50 accessible comments through IssueComment_RssItemTemplate. When no readable issue was
 * kept, the feed still renders, but it shows the raw id in the title and contains no items.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueComments_RssTemplate extends RssTemplateFactory {

  public IssueComments_RssTemplate() {
    super("IssueComments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  private class Action extends RSSAction {

    private String issueId;
    /**
     * Stays null unless the issue was looked up and passed the READ check; rendering treats null
     * as "show issueId and no items".
     */
    private Entity issue;

    public Action(String actionName, String windowId) {
      super(IssueComments_RssTemplate.this, actionName, windowId);
      String issueIdRequestValue = BaseApplication.getRequest().getParameter("issueId");
      if (issueIdRequestValue != null && issueIdRequestValue.length() > 0) {
        issueId = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(issueIdRequestValue, String.class.getName());
      }

      // The session is committed or aborted here only when this constructor opened it; a session
      // that already existed is left for its owner to finish.
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      final TransientStoreSession session = DnqUtils.beginTransientSession();
      // the session is aborted unless the issue lookup completed
      boolean failed = true;
      try {

        // When no user can be logged in, the constructor exits with issue null and failed still
        // true, so an owned session is aborted.
        if (!(RssUtil.loginGuestIfNullIsLogged())) {
          return;
        }

        // This local shadows the field, which is assigned only after the access check passes.
        Entity issue = IssueImpl.fromId(issueId);
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue)) {
          this.issue = issue;
        }
        // Also reached when access was denied, so an owned session commits in both cases.
        failed = false;

      } finally {
        if (ownsSession && (session.isOpened())) {
          if (failed) {
            session.abort();
          } else {
            session.commit();
          }
        }
      }

    }

    public boolean requiresBasicAuth() {
      return RssUtil.feedRequiresAuthentication();
    }

    public String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    public RssTemplate createRssTemplate() {
      return new RssTemplateImpl();
    }

    private class RssTemplateImpl extends RssTemplate {

      public boolean hasAccess(TBuilderContext builderContext) {
        // Unlike the folder feed, access does not depend on the issue; an unreadable issue simply
        // yields a feed with no items.
        return RssUtil.isFeedAccessible();
      }

      public void renderChanel(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<channel>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<title>");
        // The title shows the issue's own id when it was loaded, and otherwise the raw request
        // value.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComments.{YouTrack}_-_Comments_to_{issue}", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), (EntityOperations.equals(issue, null) ? issueId : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue))})));
        builderContext.append("</title>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link>");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("IssueComments", new QueryParameter[]{QueryParameter.newQueryParameter("issueId", issueId)})));
        builderContext.append("</link>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<description>");
        // The description always uses the raw request value, even when the issue was loaded.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComments.Comments_to_{issue}", new Object[]{issueId})));
        builderContext.append("</description>");
        builderContext.appendNewLine();
        // Without an issue, an empty IssueComment query makes the loop run zero times. Otherwise
        // the issue's accessible comments, sorted with argument false, are capped at 50. The
        // double cast adapts the query result to Iterable<Entity>.
        for (Entity comment : (Iterable<Entity>) (Iterable) QueryOperations.take(EntityOperations.equals(issue, null) ? QueryOperations.empty("IssueComment") : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(false, issue), 50)) {
          IssueComment_RssItemTemplate itemTemplate = new IssueComment_RssItemTemplate();
          IssueComment_RssItemTemplate.set$Comment(itemTemplate, comment);
          builderContext.render(itemTemplate, null);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</channel>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</rss>");
        builderContext.appendNewLine();
      }
    }
  }
}
