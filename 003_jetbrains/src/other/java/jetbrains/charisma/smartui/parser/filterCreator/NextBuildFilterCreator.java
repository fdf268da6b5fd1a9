/*
 * Keyword "Next build" under VERSION that picks issues whose fixed-in build is not yet set, that
 * is, issues still waiting for a build. filter and matchesIssue both ignore the filter group and
 * test the same empty fixedInBuild link.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.Nullable;

public class NextBuildFilterCreator extends BaseEmptyFilterCreator<Entity> {
  public static final String NEXT_BUILD = "Next build";

  public NextBuildFilterCreator() {
    super(NEXT_BUILD, "undefined build");
  }

  @Override
  public String getTooltip(final BaseField filterGroup) {
    return "Next build assembled after issue resolve";
  }

  public BaseField getFilterGroup(@Nullable BaseField category) {
    // When the parser gives no category, the keyword applies to the fixed-in build field.
    return category == null ? PredefinedField.FIXEDIN_BUILD : category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // LinkEqual with a null target selects issues that have no fixedInBuild link at all.
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("fixedInBuild", null));
  }

  public boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, Entity me) {
    // Holds when getToOne returns null, i.e. no build is linked; this mirrors the query above.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "fixedInBuild"), null);
  }

  public static void installKeyWords(final KeyWordInstaller installer) {
    installer.add("VERSION", NEXT_BUILD, new NextBuildFilterCreator(), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    return findKeyWord(keyWordBundle, NextBuildFilterCreator.class, NEXT_BUILD, "VERSION", null);
  }
}
