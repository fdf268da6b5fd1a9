/*
 * Filters tag changes per viewer. The added and removed links are WatchFolder entities, kept only
 * when the resident user may read them, and isVisible needs at least one kept tag on either side.
 */
package jetbrains.charisma.event.security;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A tag change that shows only the tags the current user may see; it is hidden when none is left.
 */
public class TagsProxyEvent extends AbstractProxyEvent {
  public TagsProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    // Same shape as in LinksProxyEvent: the removed tags are filtered only when no added tag
    // survives.
    return super.isVisible() && (getAddedLinks().iterator().hasNext() || getRemovedLinks().iterator().hasNext());
  }

  public Iterable<Entity> getAddedLinks() {
    return visible(event.getAddedLinks());
  }

  public Iterable<Entity> getRemovedLinks() {
    return visible(event.getRemovedLinks());
  }

  private static Iterable<Entity> visible(Iterable<Entity> tags) {
    // The resident is read once per call and reused for every tag; it is passed to
    // isFolderAccessible unchecked.
    Entity user = CurrentUserResidence.getResident();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity tag : tags) {
      if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isFolderAccessible(Operation.READ, user, tag)) {
        result.add(tag);
      }
    }
    return result;
  }
}
