/*
 * Immutable value describing a styled span of text: a start offset, a length, a style class name
 * and a title. All four fields are set once in the constructor and only read afterward.
 */
package jetbrains.mps.parser.runtime.base;

public class StyleRange {
    private int startOffset;
    private int length;
    private String styleClass;
    private String title;

    public StyleRange(int startOffset, int length, String styleClass, String title) {
        this.startOffset = startOffset;
        this.length = length;
        this.styleClass = styleClass;
        this.title = title;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLength() {
        return length;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public String getTitle() {
        return title;
    }
}
