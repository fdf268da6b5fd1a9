/*
 * Extends htmlparser's StringBean visitor so that lists get indented bullets or numbers, tables
 * become padded text grids, and link URLs are written inline. A stack of ListItem entries, pushed
 * at OL and UL start tags and popped at their end tags, drives bullet indentation and numbering.
 * At a table start tag, TableRenderer writes the whole table into mBuffer at once, and
 * myRenderingTable then tells the parser not to visit the table's children, so cell text is not
 * emitted twice.
 */
package jetbrains.mps.webr.runtime.plaintext;

import java.util.LinkedList;

import org.htmlparser.Tag;
import org.htmlparser.beans.StringBean;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableTag;

/**
 * Smart plain text output.
 * This class a tweaks from common {@link StringBean} class. The most significant:
 * <ul>
 * <li> support list bullets extraction
 * <li> lists nesting (2 spaces for each next level)
 * <li> table conversion to plain text views
 * </ul>
 */
public class SmartStringBean extends StringBean {

  /**
   * The innermost open list is last; each entry keeps its own counter, so nested lists number
   * independently.
   */
  private LinkedList<ListItem> myListItems = new LinkedList<ListItem>();

  private boolean myRenderingTable = false;

  @Override
  public void visitTag(Tag tag) {
    // Reset on every tag, so only the query right after a table tag sees true.
    myRenderingTable = false;
    if (tag instanceof BulletList) {
      String name = tag.getTagName();
      if ("OL".equalsIgnoreCase(name)) {
        push(ListType.OL);
      } else if ("UL".equalsIgnoreCase(name)) {
        push(ListType.UL);
      }
    } else if (tag instanceof TableTag) {
      // A table always starts on a fresh line.
      carriageReturn();
      TableRenderer tableRenderer = new TableRenderer((TableTag) tag);
      tableRenderer.print(mBuffer);
      myRenderingTable = true;
    } else if (tag instanceof Bullet) {
      printBullet();
    } else if (tag instanceof LinkTag) {
      if (getLinks()) {
        mBuffer.append("< ").append(((LinkTag) tag).getLink()).append(" >");
      }
    } else {
      super.visitTag(tag);
    }
  }

  @Override
  public void visitEndTag(Tag tag) {
    myRenderingTable = false;
    // End tags are matched by name, whereas start tags are matched by BulletList type.
    if ("OL".equalsIgnoreCase(tag.getTagName())) {
      pop();
    } else if ("UL".equalsIgnoreCase(tag.getTagName())) {
      pop();
    } else {
      super.visitEndTag(tag);
    }
  }

  /**
   * Check if table was detected.
   *
   * @return <code>false</code> right after a table was rendered, so its children are skipped
   */
  public boolean shouldRecurseChildren() {
    return !myRenderingTable;
  }

  protected void push(ListType type) {
    myListItems.addLast(new ListItem(type));
  }

  protected void pop() {
    // An unbalanced closing tag is ignored instead of failing on an empty stack.
    if (!myListItems.isEmpty()) {
      myListItems.removeLast();
    }
  }

  protected void printBullet() {
    carriageReturn();
    // Indents two spaces per enclosing list beyond the first: an item in a list nested two deep
    // gets two spaces, and a top-level item gets none.
    for (int i = 0; i < myListItems.size() - 1; i++) {
      mBuffer.append("  ");
    }

    // A bullet outside any list only gets a line break and no marker.
    if (!myListItems.isEmpty()) {
      ListItem lastItem = myListItems.getLast();
      switch (lastItem.myType) {
        case OL:
          mBuffer.append(lastItem.myItemNumber).append(". ");
          break;
        case UL:
          mBuffer.append("* ");
          break;
      }
      // The counter moves after printing, so the third item of an OL prints "3. ".
      lastItem.myItemNumber++;
    }
  }

  enum ListType {
    UL,
    OL
  }

  private static class ListItem {
    ListType myType;
    int myItemNumber = 1;

    public ListItem(ListType type) {
      myType = type;
    }
  }
}
