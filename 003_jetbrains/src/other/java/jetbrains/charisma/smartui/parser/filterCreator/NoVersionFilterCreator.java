/*
 * Filters for issues that lack versions, registered under VERSION as both "<no version>" and "no
 * version". The filter group decides which link must be empty: affected versions, fix versions, or
 * for the generic VERSION group either of them. filter builds the store query and matchesIssue
 * checks a single issue, with one matching branch per group.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.Nullable;

public class NoVersionFilterCreator extends BaseEmptyFilterCreator<Entity> {
  public static final String NO_VERSION = "<no version>";

  public NoVersionFilterCreator(String keyword) {
    // Each instance keeps the spelling it was installed under as its name, while both share the
    // same description.
    super(keyword, "no version");
  }

  public BaseField getFilterGroup(@Nullable BaseField baseField) {
    // With no category given, the generic VERSION group applies, which accepts either link being
    // empty.
    return baseField == null ? PredefinedField.VERSION : baseField;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.VERSION.equals(filterGroup)) {
      // Or means one empty link suffices; for example, an issue with affected versions but no fix
      // version still matches.
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.Or(new QueryTree.LinkEqual("affectsVersions", null), new QueryTree.LinkEqual("fixVersions", null)));
    }
    if (PredefinedField.AFFECTS.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("affectsVersions", null));
    }
    if (PredefinedField.FIXEDIN.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("fixVersions", null));
    }
    // Other groups yield null, so callers must handle a missing query.
    return null;
  }

  public boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (PredefinedField.VERSION.equals(filterGroup)) {
      // Same either-link rule as the VERSION query, checked on one issue.
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.<Entity>getToMany(it, "affectsVersions"))).isEmpty() || Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.<Entity>getToMany(it, "fixVersions"))).isEmpty();
    }
    if (PredefinedField.AFFECTS.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.<Entity>getToMany(it, "affectsVersions"))).isEmpty();
    }
    if (PredefinedField.FIXEDIN.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.<Entity>getToMany(it, "fixVersions"))).isEmpty();
    }
    // Any other group never matches.
    return false;
  }

  public static void installKeyWords(final KeyWordInstaller installer) {
    // Both spellings are installed, each with its own creator instance.
    List<String> variants = ListSequence.fromListAndArray(new ArrayList<String>(), NO_VERSION, "no version");
    for (String variant : ListSequence.fromList(variants)) {
      installer.add("VERSION", variant, new NoVersionFilterCreator(variant), false);
    }
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    // Looks up by the canonical "<no version>" spelling only.
    return findKeyWord(keyWordBundle, NoVersionFilterCreator.class, NO_VERSION, "VERSION", null);
  }
}
