/*
 * Declares what the full-text index reads from two entity types, Issue and User. For each type it
 * registers named extractors that read entity data at indexing time: summary, description,
 * attachment and comment text for issues, and login, full name, email and jabber account for
 * users. Attachments and comments are merged into a single text through TextUtils, using the
 * registered Issue persistent class to fetch them. The version label is a fixed string returned as
 * it is.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.textindex.FieldTextExtractor;
import com.jetbrains.teamsys.textindex.TextIndexEntityMetaDataImpl;
import com.jetbrains.teamsys.textindex.TextIndexMetaDataImpl;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MyTextIndexMetaData extends TextIndexMetaDataImpl {
    public MyTextIndexMetaData() {
        final String entityType = "Issue";
        TextIndexEntityMetaDataImpl timd = new TextIndexEntityMetaDataImpl(entityType);
        timd.addTextExtractor("summary", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                // A missing summary yields null and not a placeholder.
                return (String) PrimitiveAssociationSemantics.get(entity, "summary", String.class, null);
            }
        });
        timd.addTextExtractor("description", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                // The description is stored as a blob and read back as a string.
                return PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
            }
        });
        timd.addTextExtractor("attachment", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                // Gets the attachments through the IssueImpl instance registered for "Issue", then
                // joins their text into one string.
                return TextUtils.aggregateFiles(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getAttachments(entity));
            }
        });
        timd.addTextExtractor("comment", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                // Comments are gathered the same way as attachments and merged by
                // TextUtils.aggregateComments.
                return TextUtils.aggregateComments(((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getComments(entity));
            }
        });
        addEntityMetaData(entityType, timd);

        final String entityType1 = "User";
        TextIndexEntityMetaDataImpl timd1 = new TextIndexEntityMetaDataImpl(entityType1);
        timd1.addTextExtractor("login", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                // Unlike the other user fields, a missing login yields the text "<no user>", and
                // that text is what gets indexed.
                return (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
            }
        });
        // The extractor keys do not always match the property names: "fullname" reads fullName and
        // "jabber" reads jabberAccountName.
        timd1.addTextExtractor("fullname", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                return (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null);
            }
        });
        timd1.addTextExtractor("email", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                return (String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
            }
        });
        timd1.addTextExtractor("jabber", new FieldTextExtractor() {
            @Override
            public String getText(Entity entity) {
                return (String) PrimitiveAssociationSemantics.get(entity, "jabberAccountName", String.class, null);
            }
        });
        addEntityMetaData(entityType1, timd1);
    }

    @Override
    public String getVersionLabel() {
        return "charisma text index version 22 (JE back-end)";
    }
}
