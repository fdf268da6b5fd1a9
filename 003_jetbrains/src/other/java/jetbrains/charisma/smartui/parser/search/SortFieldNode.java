/*
 * Models one column in a sort clause: the keyword node of the field, an optional direction where
 * true means asc, false means desc and null means none was written, and whether the parsed field
 * was written in braces. From the indexes used, a plain field's children are [name, direction?]
 * and a braced one's are ["{", name, "}", direction?]. append turns the node back into text, and
 * suggest splits completion between the field name and the direction according to the cursor.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class SortFieldNode extends BranchNode {
    private BaseFieldNode filterCreator;
    private Boolean direction = null;
    /**
     * Describes the parsed child layout only; append decides on braces from the alias text, not
     * from this flag.
     */
    private boolean complex;

    public SortFieldNode(boolean complex) {
        this.complex = complex;
    }

    public BaseFieldNode getFilterCreator() {
        return filterCreator;
    }

    public void setFilterCreator(BaseFieldNode filterCreator) {
        this.filterCreator = filterCreator;
    }

    public Boolean getDirection() {
        return direction;
    }

    public void setDirection(Boolean direction) {
        this.direction = direction;
    }

    protected void append(StringBuilder sb) {
        String alias = filterCreator.getCategoryAlias().getAlias();
        // Shadows the field: braces are written when the alias contains a space, so a two-word
        // alias with direction true comes out as "{two words} asc".
        boolean complex = alias.indexOf(' ') != -1;
        if (complex) {
            sb.append("{");
        }
        sb.append(alias);
        if (complex) {
            sb.append("}");
        }
        if (direction != null) {
            sb.append(" ");
            sb.append(direction ? "asc" : "desc");
        }
    }

    /**
     * The name spans from the first child to the closing brace, or to the name itself for a plain
     * field. A cursor beyond that span offers directions and fields, but fields are dropped when a
     * written direction contains the cursor or lies before it. A cursor strictly inside the name
     * offers fields only, and one at or before its start offers nothing.
     */
    protected Iterable<SuggestItem> suggest(int position, Context ctx, int maxSize, KeyWordBundle filterItems) {
        int idStart = ((LeafNode) ListSequence.fromList(children).getElement(0)).getCharStartOffset();
        int idFinish = ((LeafNode) ListSequence.fromList(children).getElement((complex ? 2 : 0))).getCharEndOffset();

        boolean completeDirection;
        boolean completeField;
        if (position > idFinish) {
            completeDirection = true;
            completeField = true;
            if (direction != null) {
                PunctuationNode directionNode = getDirectionNode();
                PositionRelation pr = directionNode.getPositionRelation(position);
                if (pr == PositionRelation.AFTER || pr == PositionRelation.RIGHT || pr == PositionRelation.INSIDE) {
                    completeField = false;
                }
            }
        } else if (position > idStart) {
            completeDirection = false;
            completeField = true;
        } else {
            completeDirection = false;
            completeField = false;
        }

        Iterable<SuggestItem> fields = null;
        if (completeField) {
            LeafNode startNode = ((LeafNode) ListSequence.fromList(children).getElement(0));
            LeafNode finishNode = ((LeafNode) ListSequence.fromList(children).getElement((complex ? 2 : 0)));
            fields = SuggestItemProvider.completeSortField(position, ctx, maxSize, filterItems, startNode, finishNode);
        }
        Iterable<SuggestItem> directions = null;
        if (completeDirection) {
            LeafNode dirNode = null;
            if (direction != null) {
                dirNode = getDirectionNode();
            }
            directions = SuggestItemProvider.completeSortDirection(position, maxSize, dirNode);
        }

        // Field suggestions come before direction suggestions, and together they are capped at
        // maxSize.
        return Sequence.fromIterable(fields).concat(Sequence.fromIterable(directions)).take(maxSize);
    }

    protected boolean isClosed() {
        return false;
    }

    protected String toStringAppendName() {
        return "sort";
    }

    protected void toStringAppendAttributes(StringBuilder sb) {
        sb.append(" column=\"").append(filterCreator.getCategoryAlias().getAlias()).append('"');
        if (direction != null) {
            sb.append(" dir=\"").append(direction ? "asc" : "desc").append('"');
        }
    }

    public IdentifierNode getIdentifierNode() {
        return (IdentifierNode) ListSequence.fromList(children).getElement(complex ? 1 : 0);
    }

    public PunctuationNode getDirectionNode() {
        // Returns null when no direction was written; otherwise the direction follows the name, at
        // index 1 or 3.
        return (direction != null ? (PunctuationNode) ListSequence.fromList(children).getElement(complex ? 3 : 1) : null);
    }

    /**
     * Uses the first alias of the category that is flagged for sorting and returns null if there
     * is none. The node is built with no children, so the child-based accessors only work on
     * parsed nodes.
     */
    static SortFieldNode createSortFieldNode(BaseField category, Boolean ascDirection, KeyWordBundle kws) {
        SortFieldNode sortFieldNode = null;
        FieldAlias sortAlias = Sequence.fromIterable(category.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
            public boolean accept(FieldAlias a) {
                return a.isSort();
            }
        });
        if (sortAlias != null) {
            sortFieldNode = new SortFieldNode(false);
            sortFieldNode.setFilterCreator(BaseFieldNode.findKeyWord(kws, sortAlias));
            sortFieldNode.setDirection(ascDirection);
        }
        return sortFieldNode;
    }
}
