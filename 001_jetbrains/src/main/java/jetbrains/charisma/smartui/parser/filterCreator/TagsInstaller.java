/*
 * Fills the TAG keyword tree. Explicit IssueTag entities are installed as TagFieldValues keyed by
 * name, and implicit tag names are added as TagFieldValueSelectors that resolve per user. The
 * fixed words "no tag" and "untagged" map to UntaggedFieldValue entries. The installer listens for
 * IssueTag events, and addedAsync and remove apply the same explicit-only test as install, so
 * implicit tags are never added or removed as entities.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TagsInstaller extends SpaceSeparatedInstaller<Entity> implements IPrefixTreeInstaller {
  public TagsInstaller() {
    super("TAG", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("IssueTag", this);
  }

  @Override
  public void install() {
    install(Sequence.fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity tag) {
        return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).isExplicit(tag);
      }
    }));
    Sequence.fromIterable(IssueTagImpl.getImplicitNames()).visitAll(new IVisitor<String>() {
      @Override
      public void visit(String name) {
        // Each implicit name gets a selector with match start 0; its tag is looked up only when it
        // is selected.
        TagsInstaller.this.add("TAG", name, new TagFieldValueSelector(name, 0), false);
      }
    });
    // The "untagged" entry is built with the "no tag" value as its second argument, while "no tag"
    // itself gets null there.
    UntaggedFieldValue categorized = new UntaggedFieldValue("no tag", null);
    add("TAG", "no tag", categorized, false);
    add("TAG", "untagged", new UntaggedFieldValue("untagged", categorized), false);
  }

  @Override
  protected String getOption(Entity tag) {
    return PrimitiveAssociationSemantics.get(tag, "name", String.class, "<noname>");
  }

  @Override
  protected BaseFieldValue<Entity> createFieldValue(final Entity value, int matchingStart) {
    return new TagFieldValue(value, matchingStart);
  }

  @Override
  public void addedAsync(Entity addedEntity) {
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(addedEntity, "IssueTag")).isExplicit(addedEntity)) {
      super.addedAsync(addedEntity);
    }
  }

  @Override
  protected void remove(Entity entity) {
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(entity, "IssueTag")).isExplicit(entity)) {
      super.remove(entity);
    }
  }
}
