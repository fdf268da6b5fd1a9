/*
 * Sets the mask of watch rules in star-named watch folders to the tags rule mask, in packs driven
 * by doUnit. The callback finds rules whose watchFolder is named like the star tag and whose mask
 * differs from RuleType.getTagsRuleMask(). It takes up to pack of them, rewrites each mask and
 * returns the count; the refactoring is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateWatchRulesOnStarTagAdded extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    doUnit("Updating Star tag watch rules... %d rules processed.", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        // Rules fixed in one pack no longer satisfy the UnaryNot filter, so even without a skip
        // the next query moves on to rules still unchanged.
        List<Entity> rules = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(null, "WatchRule", new LinksEqualDecorator("watchFolder", new PropertyEqual("name", IssueTagImpl.getStar()), "WatchFolder")),
            "WatchRule", new UnaryNot(new PropertyEqual("mask", Integer.valueOf(RuleType.getTagsRuleMask())))), pack)).toListSequence();
        for (Entity rule : ListSequence.fromList(rules)) {
          PrimitiveAssociationSemantics.set(rule, "mask", Integer.valueOf(RuleType.getTagsRuleMask()), Integer.class);
        }
        // Zero once every matching rule already carries the tags mask.
        return rules.size();
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
