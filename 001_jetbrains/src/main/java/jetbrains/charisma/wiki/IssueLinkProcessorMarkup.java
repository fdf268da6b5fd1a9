/*
 * Recognizes four inline forms at the position passed to inlineExtension, tried in a fixed order.
 * [file:...] and !...! need a context issue and are resolved against its attachments. @login needs
 * a known user, and an issue id needs an existing issue that the current user may read. Each rule
 * returns the end of its match after writing output, or -1, as for text no rule matches. Issue and
 * attachment URLs are global or internal depending on isGlobalLinks, which subclasses override.
 */
package jetbrains.charisma.wiki;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWikiMarkup;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Wiki markup with the issue links of the help: an issue id links to the issue, [file:name] to an
 * attachment of the context issue, !name! draws an attached picture, @login names a user.
 */
public class IssueLinkProcessorMarkup extends WebrWikiMarkup {
  /**
   * A letter, then letters, digits or underscores, a dash and digits: "ABC-42" matches, "42-ABC"
   * does not.
   */
  private static final Pattern ISSUE_ID = Pattern.compile("[A-Za-z][A-Za-z0-9_]*-\\d+");
  private static final Pattern FILE = Pattern.compile("\\[file:([^\\]\\n]+)\\]");
  private static final Pattern PICTURE = Pattern.compile("!([^!\\s][^!\\n]*)!");
  private static final Pattern LOGIN = Pattern.compile("@([\\w.-]*\\w)");
  protected Entity issue;
  protected boolean useGlobalLinks;

  protected IssueLinkProcessorMarkup(String input) {
    super(input);
  }

  public IssueLinkProcessorMarkup setIssueLinkissue(Entity issue) {
    this.issue = issue;
    return this;
  }

  public IssueLinkProcessorMarkup setIssueLinkuseGlobalLinks(boolean useGlobalLinks) {
    this.useGlobalLinks = useGlobalLinks;
    return this;
  }

  protected boolean isGlobalLinks() {
    return useGlobalLinks;
  }

  protected int inlineExtension(String s, int at) {
    char c = s.charAt(at);
    // A position starts a word unless the character before it is a letter, digit, dash or
    // underscore, so the @ in "a@b" is not read as a login.
    boolean wordStart = at == 0 || !(Character.isLetterOrDigit(s.charAt(at - 1)) || s.charAt(at - 1) == '-' || s.charAt(at - 1) == '_');
    Matcher m;
    if (c == '[' && !(EntityOperations.equals(issue, null)) && (m = FILE.matcher(s).region(at, s.length())).lookingAt()) {
      Entity attachment = attachment(m.group(1).trim());
      if (attachment != null) {
        link(attachmentUrl(attachment), escape(m.group(1).trim()));
        return m.end();
      }
      // An unknown file name yields -1 without trying the other rules.
      return -1;
    }
    if (c == '!' && !(EntityOperations.equals(issue, null)) && (m = PICTURE.matcher(s).region(at, s.length())).lookingAt()) {
      Entity attachment = attachment(m.group(1).trim());
      if (attachment == null) {
        return -1;
      }
      if (isRemoveMarkup()) {
        text(m.group(1).trim());
      } else {
        // Both the URL and the alt text are escaped because they sit inside quoted attributes.
        tag("<img src=\"" + escape(attachmentUrl(attachment)) + "\" alt=\"" + escape(m.group(1).trim()) + "\"/>");
      }
      return m.end();
    }
    if (c == '@' && wordStart && (m = LOGIN.matcher(s).region(at, s.length())).lookingAt()) {
      Entity user = UserImpl.findUser(m.group(1));
      if (EntityOperations.equals(user, null)) {
        return -1;
      }
      // The span's title shows the user's visible name, while the text keeps the login as written,
      // including its @.
      tag("<span class=\"user-login\" title=\"" + escape(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)) + "\">");
      text(m.group());
      tag("</span>");
      return m.end();
    }
    if (Character.isLetter(c) && wordStart && (m = ISSUE_ID.matcher(s).region(at, s.length())).lookingAt()) {
      // A letter or digit right after the digits cancels the match, so "ABC-42a" becomes no link.
      if (m.end() < s.length() && Character.isLetterOrDigit(s.charAt(m.end()))) {
        return -1;
      }
      Entity linked = IssueImpl.fromId(m.group());
      if (EntityOperations.equals(linked, null) || !(((IssueImpl) DnqUtils.getPersistentClassInstance(linked, "Issue")).isAccessible(Operation.READ, linked))) {
        return -1;
      }
      IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(linked, "Issue");
      String text = escape(m.group());
      // Resolved issues are struck through, except in plain-text output, where link writes its
      // text as it is and the tags would show.
      if (impl.isResolved(linked) && !(isRemoveMarkup())) {
        text = "<s>" + text + "</s>";
      }
      link(isGlobalLinks() ? impl.getUrl(linked) : impl.getInternalUrl(null, linked), text);
      return m.end();
    }
    return -1;
  }

  private Entity attachment(String name) {
    // Returns the first attachment of the context issue whose name equals the given name exactly,
    // or null when there is none.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "attachments"), "IssueAttachment", new PropertyEqual("name", name)));
  }

  private String attachmentUrl(Entity attachment) {
    String url = ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).getUrl(attachment);
    return isGlobalLinks() ? UrlUtil.tryPrependBaseUrl(url) : url;
  }

  public IWikiProcessor clone(String text) {
    IssueLinkProcessorMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    // Copies the fields directly; subclasses that have more settings override clone to copy those
    // as well.
    result.issue = issue;
    result.useGlobalLinks = useGlobalLinks;
    return result;
  }

  public static IssueLinkProcessorMarkup create(String text) {
    return new IssueLinkProcessorMarkup(text);
  }
}
