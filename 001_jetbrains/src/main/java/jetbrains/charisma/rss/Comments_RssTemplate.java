/*
 * Builds an RSS 2.0 feed of the comments on the issues matched by a folder and a search query. The
 * action constructor reads the "p" and "q" request parameters and logs in a guest if nobody is
 * logged in. Inside a transient session it then stores the filtered comment sequence in the
 * comments field. The template's hasAccess later tests that field, and renderChanel writes at most
 * 50 items, each through IssueComment_RssItemTemplate. A null comments field therefore denies the
 * feed.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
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

public class Comments_RssTemplate extends RssTemplateFactory {

  public Comments_RssTemplate() {
    super("Comments");
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  /**
   * True only for a non-null, non-empty string; used to tell whether a folder id was supplied at
   * all.
   */
  public static boolean isNotEmpty_iuhvv4_a0a1a1a3a5a0a(String str) {
    return str != null && str.length() > 0;
  }

  private class Action extends RSSAction {
    /**
     * p is passed to IssueFolderImpl.findById and into the feed link; q is passed to
     * FilterData.create, the page title and the link.
     */
    private String p;
    private String q;
    private Iterable<Entity> comments;
    private FilterData filterData;

    public Action(String actionName, String windowId) {
      super(Comments_RssTemplate.this, actionName, windowId);
      String pRequestValue = BaseApplication.getRequest().getParameter("p");
      if (pRequestValue != null && pRequestValue.length() > 0) {
        p = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(pRequestValue, String.class.getName());
      }
      String qRequestValue = BaseApplication.getRequest().getParameter("q");
      if (qRequestValue != null && qRequestValue.length() > 0) {
        q = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(qRequestValue, String.class.getName());
      }

      // The session is committed or aborted here only when this constructor opened it; a session
      // that already existed is left for its owner to finish.
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      final TransientStoreSession session = DnqUtils.beginTransientSession();
      // the session is aborted unless the feed data was prepared
      boolean failed = true;
      try {

        // If no user can be logged in, the constructor returns with comments still null, so
        // hasAccess refuses the feed; failed stays true, so an owned session is aborted.
        if (!(RssUtil.loginGuestIfNullIsLogged())) {
          return;
        }

        try {
          final Entity folder = IssueFolderImpl.findById(p);
          // Filtering runs when the folder exists or when p is empty. A non-empty p that matches
          // no folder leaves comments null: p="" filters by q alone, while an unknown p yields no
          // feed.
          if (!EntityOperations.equals(folder, null) || !isNotEmpty_iuhvv4_a0a1a1a3a5a0a(p)) {
            filterData = FilterData.create(q, folder, CurrentUserResidence.getResident(), -1);
            Iterable<Entity> issues = filterData.getIssues(false, false);
            // Collects the distinct comments of all matched issues, sorted on their created
            // property, and keeps only those the user may access whose deleted flag is not set; a
            // missing flag counts as not deleted.
            comments = Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(issues, "comments"), "IssueComment", new SortByProperty(null, "created", false))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it) && !(((Boolean)PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, Boolean.valueOf(false))).booleanValue());
              }
            });
            failed = false;
          } else {
            comments = null;
          }
        } catch (SecurityException e) {
          comments = null;
          failed = false;
        }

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
        // Both a computed comment sequence and general feed accessibility are required.
        return comments != null && RssUtil.isFeedAccessible();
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
        // filterData is assigned in the same branch that makes comments non-null, so it is
        // available whenever hasAccess has succeeded.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Comments.{YouTrack}_-_Comments_of_{search_query_name}", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), SpecialFolders.getPageTitle(filterData.getFolder(), q, null)})));
        builderContext.append("</title>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<link>");
        // The link points back to this same feed, carrying the current p and q.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getRssTemplateUri("Comments", new QueryParameter[]{QueryParameter.newQueryParameter("p", p), QueryParameter.newQueryParameter("q", q)})));
        builderContext.append("</link>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<description></description>");
        builderContext.appendNewLine();
        // Caps the feed at 50 items; each comment gets a fresh item template, so no state carries
        // over between items.
        for (Entity comment : QueryOperations.take(comments, 50)) {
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
