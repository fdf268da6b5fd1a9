/*
 * Listens for asynchronous updates of an issue entity and decides whether an open comments
 * template must be redrawn. It inspects the comment links added to and removed from the issue in
 * the change. If any of those comments is authored by someone other than the stored user, it
 * queues a refresh command for the template. The user and the template are fixed at construction
 * for the listener's life.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

/**
 * Refreshes a comments template of an issue when another user adds or removes a comment of that
 * issue. The user's own changes are shown by the page that made them.
 */
public class CommentsIssueListener extends EntityAdapter<Entity> {
  private final Entity user;
  private final TemplateComponent template;

  public CommentsIssueListener(Entity user, TemplateComponent template) {
    this.user = user;
    this.template = template;
  }

  @Override
  public void updatedAsync(Entity old, Entity current) {
    // The old entity is cast to TransientEntity to read the link changes under "comments".
    // Additions are checked first, and removals only when no addition came from someone else.
    if (changedByOther(AssociationSemantics.getAddedLinks((TransientEntity) old, "comments")) || changedByOther(AssociationSemantics.getRemovedLinks((TransientEntity) old, "comments"))) {
      Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
    }
  }

  /**
   * Returns true at the first comment whose author is not the stored user. A null iterable, an
   * empty one, or one holding only the user's own comments returns false. For example, if the user
   * added one comment and another user removed one, the removed set yields true.
   */
  private boolean changedByOther(Iterable<Entity> comments) {
    if (comments == null) {
      return false;
    }
    for (Entity comment : comments) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(comment, "author"), user))) {
        return true;
      }
    }
    return false;
  }
}
