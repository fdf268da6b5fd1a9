/*
 * Builds an RSS 2.0 feed of issues from two request parameters: p, passed to
 * IssueFolderImpl.findById, and q, passed to FilterData.create. The Action constructor does all
 * lookup work inside a transient session, filling the shared fields filterData and issues. The
 * nested RssTemplateImpl then only reads them. hasAccess gates rendering on issues being non-null,
 * and renderChanel writes the channel header followed by one item per issue.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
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

public class Issues_RssTemplate extends RssTemplateFactory {

  public Issues_RssTemplate() {
    super("Issues");
  }

  public ActionController createAction(String key, String scopeKey) {
return new Action(key, scopeKey);
  }

  private class Action extends RssTemplateFactory.RSSAction {
    // Scope variables:

    private String p;
    private String q;

    // Template variables

    private Iterable<Entity> issues;
    private FilterData filterData;

    public Action(String key, String scopeKey) {
      super(key, scopeKey);
      String pRequestValue = BaseApplication.getRequest().getParameter("p");
      // A parameter is converted through the typeConvertManager bean only when it is present and
      // non-empty; otherwise the field stays null, and the feed link later carries that null back.
      if(pRequestValue != null && pRequestValue.length() > 0) p = (String)((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(pRequestValue, String.class.getName());
      String qRequestValue = BaseApplication.getRequest().getParameter("q");
      if(qRequestValue != null && qRequestValue.length() > 0) q = (String)((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(qRequestValue, String.class.getName());
      // Records whether a session already existed, so the finally block commits or aborts only a
      // session this constructor opened itself and leaves an outer session to its owner.
      boolean needsSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession ts = DnqUtils.beginTransientSession();
      // Starts true so that any thrown exception, or an early return before it is cleared, aborts
      // the session. For example, a failed guest login returns at once with the flag still true.
      boolean wasException = true;
      try {
        // When there is neither a logged-in resident nor a guest account, returning here leaves
        // issues null, so hasAccess later reports false.
        if (!RssUtil.loginGuestIfNullIsLogged()) {
          return;
        }

        try {
          Entity folder = IssueFolderImpl.findById(p);
          // The feed is built when the folder exists or when p is empty. For example, p absent
          // proceeds with whatever findById returned, while p = "abc" with no matching folder
          // falls through and yields no feed.
          if (!EntityOperations.equals(folder, null) || !Issues_RssTemplate.isNotEmpty(p)) {
            filterData = FilterData.create(q, folder, CurrentUserResidence.getResident(), -1);
            issues = filterData.getIssues(true, false);
            // Wraps the filter result in a query sorted on the issue's updated property, with the
            // ascending flag false.
            issues = QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", false));
            wasException = false;
            return;
          }
          // unknown folder id: no feed, the session is rolled back
          issues = null;
        } catch (SecurityException e) {
          // A security failure also yields no feed, but wasException is cleared, so the session is
          // committed rather than aborted.
          issues = null;
          wasException = false;
        }
      } finally {
        if (needsSession && ts.isOpened()) {
          if (wasException) {
            ts.abort();
          } else {
            ts.commit();
          }
        }

      }
    }

    /**
     * True only when neither a resident nor a guest account exists, which is the same case in
     * which the constructor could not log anyone in.
     */
    public boolean requiresBasicAuth() {
      return RssUtil.feedRequiresAuthentication();
    }

    public String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    public RssTemplate createRssTemplate() {
      return new RssTemplateImpl();
    }

    private class RssTemplateImpl extends RssTemplateFactory.RssTemplate {
      public RssTemplateImpl() {
      }

      public boolean hasAccess(final TBuilderContext builderContext) {
        // issues is non-null only on the successful constructor path, which also sets filterData,
        // so renderChanel can dereference filterData safely once this returns true.
        return issues != null && RssUtil.isFeedAccessible();
      }

      public void renderChanel(final TBuilderContext builderContext) {
        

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
          builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
          // The application name and the page title are appended back to back, with no separator
          // between them.
          builderContext.append(HtmlStringUtil.html(SpecialFolders.getPageTitle(filterData.getFolder(), q, null)));
          builderContext.append("</title>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<link>");
          // The channel link is rebuilt from the same p and q values that produced this feed.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Issues", new QueryParameter[]{QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q)})));
          builderContext.append("</link>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<description></description>");
          builderContext.appendNewLine();
          // At most the first 50 issues of the sorted query become items, each rendered by its own
          // Issue_RssItemTemplate.
          for (Entity issue : QueryOperations.take(issues, 50)) {
            Issue_RssItemTemplate itemTemplate = new Issue_RssItemTemplate();
            Issue_RssItemTemplate.set$Issue(itemTemplate, issue);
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

  /**
   * Treats null and the empty string alike as empty.
   */
  public static boolean isNotEmpty(String test) {
    return test != null && test.length() > 0;
  }
}
