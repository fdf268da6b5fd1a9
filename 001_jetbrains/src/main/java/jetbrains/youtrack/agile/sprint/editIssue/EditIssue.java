/*
 * Adapts one issue of a sprint for the edit-issue dialog, passing Task the sprint's agile board
 * and the issue. It gives the dialog templates the permission-filtered attachments, cached on
 * first use, the newest comments, and the custom fields that may be edited. CF_PARAMS holds the
 * names of the client save handlers that are handed to the field manager when field editors are
 * rendered.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.Task;

import webr.framework.textBuilder.TBuilderContext;

public class EditIssue extends Task {
  /**
   * Shared by every instance and filled once in the static block: onSave and onSaveSync map to
   * text built with ContentBuilder that names the dialog's client-side command functions. Because
   * the map is static and mutable, any change affects every dialog.
   */
  static Map<String, Object> CF_PARAMS = new HashMap<String, Object>();

  static {
    CF_PARAMS.put("onSave", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext1) {

        builderContext1.appendIndent();
        builderContext1.append("agile.EditIssueDialog.executeCommand");
        builderContext1.appendNewLine();
      }
    }, false));

    CF_PARAMS.put("onSaveSync", ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext1) {

        builderContext1.appendIndent();
        builderContext1.append("agile.EditIssueDialog.executeCommandSync");
        builderContext1.appendNewLine();
      }
    }, false));
  }

  /**
   * Null means not yet loaded. Once filled it is never reset, so an instance keeps the attachment
   * list it first read.
   */
  private Iterable<Entity> securedAttachments = null;
  /**
   * Number of newest comments returned by getComments and the threshold for hasMoreComments.
   */
  public static int MAX_COMMENTS = 3;

  public EditIssue(Entity sprint, Entity issue) {
    // Task receives the sprint's agile link, not the sprint itself.
    super(AssociationSemantics.getToOne(sprint, "agile"), issue);
  }

  public Iterable<Entity> getSecuredAttachments() {

    // The first call applies the attachment permissions and copies the result into a list
    // sequence, so the templates' repeated calls reuse one filtered list.
    if (securedAttachments == null) {
      securedAttachments = Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(getEntity(), "Issue")).getAttachments(getEntity()))).toListSequence();
    }

    return securedAttachments;
  }

  private Iterable<Entity> getAllComments() {
    // Queried again on every call; getComments and hasMoreComments each make their own query.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(getEntity(), "Issue")).getAccessibleComments(true, getEntity());
  }

  public Iterable<Entity> getComments() {
    // tail keeps the last MAX_COMMENTS elements: with 5 comments it returns the 3rd to 5th, and
    // with 2 it returns both.
    return Sequence.fromIterable(getAllComments()).tail(MAX_COMMENTS);
  }

  public boolean hasMoreComments() {
    // True only when the count exceeds the limit: 4 comments gives true, exactly 3 gives false.
    return QueryOperations.getSize(getAllComments()) > MAX_COMMENTS;
  }

  public Iterable<Entity> getCustomFieldsToEdit() {
    // Read once, outside the filter, so the comparison does not look the field up again for every
    // custom field.
    final Entity assigneeField = getAssigneeField();

    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(getEntity(), "Issue")).getAccessibleCustomFields(getEntity())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Keeps a field only if its prototype's type is not a ReadOnlyFieldType and it is not the
        // assignee field, which EditIssueAssingeeTemplate renders separately.
        return !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType) && !(EntityOperations.equals(it, assigneeField));
      }
    });
  }
}
