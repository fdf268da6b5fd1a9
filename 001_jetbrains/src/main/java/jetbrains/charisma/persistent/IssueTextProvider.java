/*
 * Describes how an "Issue" entity is turned into text for the full-text index. It registers one
 * extractor for each field: the issue id from IssueImpl, the summary property, and the description
 * blob read as a string. Attachments and comments are each merged into one text by TextUtils. The
 * field names given here are the keys that MyTextIndexMetaData copies to each subtype.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTextProvider extends TextIndexEntityMetaDataImpl {
  public IssueTextProvider() {
    super("Issue");
    addTextExtractor("issue id", new FieldTextExtractor() {
      public String getText(Entity issue) {
        // The id is taken from IssueImpl.getId, not from a stored property.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      }
    });
    addTextExtractor("summary", new FieldTextExtractor() {
      public String getText(Entity issue) {
        return (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
      }
    });
    addTextExtractor("description", new FieldTextExtractor() {
      public String getText(Entity issue) {
        return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      }
    });
    addTextExtractor("attachments", new FieldTextExtractor() {
      public String getText(Entity issue) {
        return TextUtils.aggregateFiles(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue));
      }
    });
    addTextExtractor("comments", new FieldTextExtractor() {
      public String getText(Entity issue) {
        return TextUtils.aggregateComments(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue));
      }
    });

  }
}
