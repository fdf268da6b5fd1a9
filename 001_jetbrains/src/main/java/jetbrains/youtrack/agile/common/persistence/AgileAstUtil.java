/*
 * Splits a parsed search request into its terms and keeps only the terms that can still match a
 * given project. Each kept term is rewrapped as a one-term search request. To judge a term, its
 * project constraints are gathered into a positive set and a negative set. These come from two
 * places: category values such as a project category, and standalone values under "positiveAlone"
 * or "negativeAlone" items. The term is dropped if the negative set holds the project, or if the
 * positive set, after removing any excluded project, is non-empty and lacks the project.
 */
package jetbrains.youtrack.agile.common.persistence;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFieldValue;
import jetbrains.charisma.smartui.parser.search.ASTUtil;
import jetbrains.charisma.smartui.parser.search.CategoryParser;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileAstUtil {
  /**
   * Keeps the terms of searchRequest that pass checkTermSuitesProject for project, then turns each
   * one into its own single-term request so callers can apply them separately.
   */
  public static Iterable<ASTNode> getSearchRequestPartWithoutDifferentProject(ASTNode searchRequest, final Entity project) {
    // The filter and the rewrap below work on each term on its own, not on the whole request.
    Iterable<ASTNode> nodes = ASTUtil.getTerms(searchRequest);
    nodes = Sequence.fromIterable(nodes).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return checkTermSuitesProject(it, project);
      }
    });
    // Each surviving term is converted to a standalone search request.
    return Sequence.fromIterable(nodes).select(new ISelector<ASTNode, ASTNode>() {
      public ASTNode select(ASTNode it) {
        ASTNode result = ASTUtil.toSingleTermSearchRequest(it);
        return result;
      }
    });
  }

  // A term suits the project unless it excludes it or names only other projects.
  private static boolean checkTermSuitesProject(ASTNode search, Entity project) {
    // Projects the term asks for (pos) and projects it rules out (neg), filled from category
    // values and standalone values below.
    Set<Entity> pos = SetSequence.fromSet(new HashSet<Entity>());
    Set<Entity> neg = SetSequence.fromSet(new HashSet<Entity>());
    // The node's pos flag decides whether the projects named in a category value go to the
    // positive set or the negative set.
    for (ASTNode category : Sequence.fromIterable(search.descendants(new ASTType[]{CategoryParser.CATEGORY_VALUE}))) {
      // Only the first "leftValue" child is read, and only project field values in it count. Other
      // field values in the same category are ignored.
      for (IFieldValue fv : ListSequence.fromList(((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(category, "leftValue")).first()).fieldValues).where(new IWhereFilter<IFieldValue>() {
        public boolean accept(IFieldValue it) {
          return it instanceof ProjectFieldValue;
        }
      })) {
        Entity p = ((ProjectFieldValue) fv).getFieldValue();
        if (((CategoryParser.CategoryValueASTNode) category).pos) {
          SetSequence.fromSet(pos).addElement(p);
        } else {
          SetSequence.fromSet(neg).addElement(p);
        }
      }
    }
    // Standalone positive items: the first filter value of the first "value" child is taken, and
    // it counts only if it is a project value.
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(search, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "positiveAlone")).isNotEmpty();
      }
    })) {
      IFieldValue fieldValue = (IFieldValue) Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(item, "positiveAlone"), "value")).first()).filterValues).first();
      if (fieldValue instanceof ProjectFieldValue) {
        SetSequence.fromSet(pos).addElement(DnqUtils.<Entity>cast((fieldValue.getFieldValue()), "Project"));
      }
    }
    // Same as above for standalone negative items, which go to neg.
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(search, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "negativeAlone")).isNotEmpty();
      }
    })) {
      IFieldValue fieldValue = (IFieldValue) Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(item, "negativeAlone"), "value")).first()).filterValues).first();
      if (fieldValue instanceof ProjectFieldValue) {
        SetSequence.fromSet(neg).addElement(DnqUtils.<Entity>cast((fieldValue.getFieldValue()), "Project"));
      }
    }
    // An explicit exclusion wins over everything else, even if the same project also appears as
    // positive.
    if (QueryOperations.contains(neg, project)) {
      return false;
    }
    // A project named both positively and negatively stops counting as a positive restriction.
    SetSequence.fromSet(pos).removeSequence(SetSequence.fromSet(neg));

    // Example: pos={A,B}, neg={B}. For project C, pos becomes {A}, which is non-empty and lacks C,
    // so the result is false. For project A the result is true. If the term names no project at
    // all, pos is empty and the result is true.
    if (!(QueryOperations.isEmpty(pos)) && !(QueryOperations.contains(pos, project))) {
      return false;
    }
    return true;
  }
}
