/*
 * Represents a sort-by clause, fixed to the SORT_BY category, whose keyword text is the first
 * alias of that category. getFieldChildren lists, in order, only the children that are sort fields
 * or error values, so the keyword and any other leaves are skipped. createSortNode builds a clause
 * that holds just a synthetic keyword leaf, and SearchRequestNode then appends field nodes to it.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Iterator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.jetbrains.annotations.NotNull;

public class SortNode extends BaseCategoryNode {
    @NotNull
    protected BaseField getCategory() {
        return PredefinedField.SORT_BY;
    }

    @NotNull
    protected FieldAlias getCategoryAlias() {
        return Sequence.fromIterable(PredefinedField.SORT_BY.getAliases()).first();
    }

    /**
     * Each child maps to a sequence of zero or one element through a small state machine: state 2
     * tests the child's type, states 3 and 4 yield it once, and state 1 falls to the default and
     * ends. Example: children [keyword, field, error] give [field, error].
     */
    protected Iterable<BranchNode> getFieldChildren() {
        return ListSequence.fromList(children).translate(new ITranslator2<ParseNode, BranchNode>() {
            public Iterable<BranchNode> translate(final ParseNode ch) {
                return new Iterable<BranchNode>() {
                    public Iterator<BranchNode> iterator() {
                        return new YieldingIterator<BranchNode>() {
                            private int __CP__ = 0;

                            protected boolean moveToNext() {
                                while (true) {
                                    switch (this.__CP__) {
                                        case -1:
                                            assert false : "Internal error";
                                            return false;
                                        case 0:
                                            this.__CP__ = 2;
                                            break;
                                        case 2:
                                            // only sort fields and erroneous values are yielded
                                            this.__CP__ = (((ch instanceof SortFieldNode) || (ch instanceof ErrorValueNode)) ? 3 : 1);
                                            break;
                                        case 3:
                                            this.__CP__ = 4;
                                            break;
                                        case 4:
                                            this.__CP__ = 1;
                                            this.yield((BranchNode) ch);
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            }
                        };
                    }
                };
            }
        });
    }

    protected String toStringAppendName() {
        return "sortBy";
    }

    /**
     * Takes the keyword text from the same first SORT_BY alias as getCategoryAlias, so a built
     * clause prints the same keyword that getCategoryAlias reports.
     */
    static SortNode createSortNode(KeyWordBundle keyWordBundle) {
        SortNode sortNode = new SortNode();
        SyntheticNode syntheticNode = new SyntheticNode();
        syntheticNode.setText(Sequence.fromIterable(PredefinedField.SORT_BY.getAliases()).first().getAlias());
        sortNode.addChild(syntheticNode);
        return sortNode;
    }
}
