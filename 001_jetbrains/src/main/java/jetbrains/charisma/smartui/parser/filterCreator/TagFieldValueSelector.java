/*
 * Keeps an implicit tag name in the prefix tree and turns it into a TagFieldValue when selected,
 * looking the tag up for the current user at that moment.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IValueSelector;

import org.jetbrains.annotations.Nullable;

public class TagFieldValueSelector extends TagFieldValue implements IValueSelector<TagFieldValue> {
  public TagFieldValueSelector(String name, int start) {
    super();
    this.name = name;
    this.matchingStart = start;
  }

  @Override
  @Nullable
  public TagFieldValue select() {
    Entity tag = getIssueTag();
    // Returns null when the current user has no tag with this name; otherwise it returns a fresh
    // TagFieldValue that keeps the original match start.
    return EntityOperations.equals(tag, null) ? null : new TagFieldValue(tag, this.matchingStart);
  }

  private Entity getIssueTag() {
    return IssueTagImpl.getTag(CurrentUserResidence.getResident(), this.name, false);
  }
}
