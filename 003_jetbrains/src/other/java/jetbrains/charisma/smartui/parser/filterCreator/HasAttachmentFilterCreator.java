/*
 * A filter with no value that keeps only issues with attachments, for any category. It is reached
 * through the phrase "has attachment". installKeyWords splits the phrase into words and registers
 * one creator per word under "CUSTOM", each remembering where its word starts. filter hands off to
 * the issue class's attachment query, and matchesIssue to the per-issue check.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class HasAttachmentFilterCreator extends BaseIssueFilterCreator<Entity> {
  private static final String HAS_ATTACHMENT = "has attachment";

  /**
   * There is no filter value, so the superclass receives null. The phrase itself is the name.
   */
  protected HasAttachmentFilterCreator(int matchingStart) {
    super(null, HAS_ATTACHMENT, "Issues with attachments", matchingStart);
  }

  public BaseField getFilterGroup(BaseField category) {
    // With no category given, the filter falls back to the CUSTOM group.
    if (category == null) {
      return PredefinedField.CUSTOM;
    }
    return category;
  }

  public Iterable<Entity> filter(PredefinedField category, Context context, Entity me) {
    return IssueImpl.getIssuesWithAttachments();
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField category, Context context, Entity me) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).hasAttachments(it);
  }

  @Override
  public boolean isUserDependant() {
    return false;
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    for (Tuples._2<String, Integer> pair : Sequence.fromIterable(KeyWordInstaller.splitWords(HAS_ATTACHMENT, 0))) {
      // Each pair holds a word and its start offset, which is passed on as matchingStart so every
      // word's creator knows its position in the phrase.
      installer.add("CUSTOM", pair._0(), new HasAttachmentFilterCreator(pair._1()), false);
    }
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    // The lookup is by the full phrase under "CUSTOM", with a null value since this filter carries
    // none.
    return findKeyWord(keyWordBundle, HasAttachmentFilterCreator.class, HAS_ATTACHMENT, "CUSTOM", null);
  }
}
