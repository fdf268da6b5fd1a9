/*
 * Rewrites img src values in wiki markup so that, when an issue entity is bound, a src naming one
 * of that issue's attachments becomes the attachment's persistent file URL. Values are returned
 * unchanged when no issue is bound, when they are shorter than three characters, or when they are
 * full http or https URLs. imgProcessor wraps a creator for one issue in an AttributeManufacture.
 */
package jetbrains.charisma.wiki.tagCreators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeCreator;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.HtmlAttribute;
import jetbrains.mps.webr.wiki.processor.runtime.utils.TagTitle;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.url.UrlUtil;

public class ImgAttributeCreator implements AttributeCreator {
  private static final String SRC = "src";
  private static Pattern PATH = Pattern.compile("http([s]?)://[^\t]+");
  private Entity issue = null;

  public ImgAttributeCreator() {
  }

  public ImgAttributeCreator(Entity issue) {
    this.issue = issue;
  }

  public HtmlAttribute create(String attributeValue, TagTitle tag) {
    // The length check also keeps the charAt calls below in range.
    if (EntityOperations.equals(this.issue, null) || // not configured
        attributeValue.length() < 3 || // empty source or error
        PATH.matcher(attributeValue).matches() // a full path, do nothing
    ) {
      return new HtmlAttribute(SRC, attributeValue);
    }
    int lastIdx = attributeValue.length() - 1;
    // Only a value wrapped in '!' on both ends is unwrapped: "!shot.png!" becomes "shot.png", and
    // "!a!" becomes "a".
    if (attributeValue.charAt(0) == '!' && attributeValue.charAt(lastIdx) == '!') {
      attributeValue = attributeValue.substring(1, lastIdx);
    }
    // Finds an IssueAttachment linked through the issue's "attachments" whose name equals the
    // value exactly.
    Entity attach = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(this.issue, "attachments"), "IssueAttachment", new PropertyEqual("name", attributeValue)));
    if (!EntityOperations.equals(attach, null)) {
      return new HtmlAttribute(SRC, UrlUtil.getPersistentFileUrl(attach, null, null, true));
    }
    // When no attachment matches, the value with its '!' marks already removed is returned, not
    // the original.
    return new HtmlAttribute(SRC, attributeValue);
  }

  public String acceptableAttributeKey() {
    return SRC;
  }

  public static AttributeManufacture imgProcessor(Entity issue) {
    return new AttributeManufacture(new ImgAttributeCreator(issue));
  }
}
