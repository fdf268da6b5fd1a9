/*
 * Gathers into a caller-supplied set the field values that a parsed search request asks for on one
 * given field. collectSearchedValues walks each term item, and collectSearchedValuesFromTermItem
 * dispatches on the kind of the item's first child. Positive alone values, categorized terms whose
 * head names the field, and issue terms can add values, while negative alone values add nothing.
 * Categorized terms pass each category value to collectSearchedValuesFromCategoryValue, which
 * reads only positive ones.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class SearchedValuesAnalyzer {
    /**
     * A null node leaves the set unchanged. Otherwise the set is filled in place, so repeated
     * calls with different fields merge into one result, as SortPropertiesUtil does for saved
     * queries and tags.
     */
    public static void collectSearchedValues(ASTNode node, final BaseField field, final Set<IFieldValue> searchedValues) {
        if (node == null) {
            return;
        }
        Sequence.fromIterable(ASTUtil.getTermItems(node)).visitAll(new IVisitor<ASTNode>() {
            public void visit(ASTNode it) {
                collectSearchedValuesFromTermItem(it, field, searchedValues);
            }
        });
    }

    private static void collectSearchedValuesFromTermItem(ASTNode termItem, final BaseField field, final Set<IFieldValue> searchValues) {
        // The term kind is decided by the term item's first child alone.
        ASTNode calculatedNode = (ASTNode) Sequence.fromIterable(termItem.children(new ASTType[0])).first();
        if (calculatedNode.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
            ASTNode pa = calculatedNode;
            // An alone value can stand for several fields, so only values whose alone field lists
            // this field's unique id for that value are kept.
            SetSequence.fromSet(searchValues).addSequence(Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(pa, "value")).first()).filterValues).where(new IWhereFilter<IFieldValue>() {
                public boolean accept(IFieldValue it) {
                    return Sequence.fromIterable(it.getAloneField().getIdsForFieldValue(it)).contains(field.getUniqueId());
                }
            }));
        } else if (calculatedNode.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
            ASTNode na = calculatedNode;
        } else if (calculatedNode.hasType(SearchRequestParser.CATEGORIZED)) {
            ASTNode cat = calculatedNode;
            SearchRequestParser.CategoryHeadASTNode categoryHead = (SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(cat, "head")).first();
            // The whole category is skipped unless its head lists this field, so values under
            // another field's category are never added.
            if (Sequence.fromIterable(categoryHead.fields).isNotEmpty() && Sequence.fromIterable(categoryHead.fields).contains(field)) {
                Sequence.fromIterable(ASTUtil.getCategoryValues(cat)).visitAll(new IVisitor<CategoryParser.CategoryValueASTNode>() {
                    public void visit(CategoryParser.CategoryValueASTNode it) {
                        collectSearchedValuesFromCategoryValue(it, field, searchValues);
                    }
                });
            }

        } else if (calculatedNode.hasType(SearchRequestParser.ISSUE)) {
            SearchRequestParser.IssueASTNode i = (SearchRequestParser.IssueASTNode) calculatedNode;
            // An issue term adds its value only when the requested field is the predefined issue
            // field.
            if (PredefinedField.ISSUE.equals(field)) {
                SetSequence.fromSet(searchValues).addElement(i.issueValue);
            }
        }
    }

    private static void collectSearchedValuesFromCategoryValue(CategoryParser.CategoryValueASTNode categoryValue, BaseField field, Set<IFieldValue> searchValues) {
        // Negated category values add nothing. Both the left value and a range end's right value
        // are checked, so a range can add both bounds.
        if (categoryValue.pos) {
            for (CategoryParser.CategoryFieldASTNode categoryField : Sequence.fromIterable(ASTNode.<CategoryParser.CategoryFieldASTNode>getChildren(categoryValue, "leftValue")).concat(Sequence.fromIterable(ASTNode.<CategoryParser.CategoryFieldASTNode>getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue")))) {
                if (isEqualNullSafe(categoryField.field, field)) {
                    SetSequence.fromSet(searchValues).addSequence(ListSequence.fromList(categoryField.fieldValues));
                }
            }
        }
    }

    /**
     * Two nulls count as equal, so a category field with no resolved field matches only a null
     * field.
     */
    private static boolean isEqualNullSafe(Object first, Object second) {
        return (first != null ? first.equals(second) : first == second);
    }
}
