/*
 * Role search filter built like the project one: empty text lists every role sorted by name, and
 * other text searches the Role text index and sorts the hits by name.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.filter.AbstractFilter;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.apache.commons.lang.StringUtils;

public class RoleTextSearchFilter extends AbstractFilter {
  private String text = null;

  public RoleTextSearchFilter(String text) {
    // An empty string is stored as null, so isEmpty and append treat it as no text; a null
    // argument fails on length().
    if (text.length() > 0) {
      this.text = text;
    }
  }

  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    if (text == null) {
      // Both branches sort by the same name key, with "<no role>" used when a role has no name.
      return SortOperations.sort("Role", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
        }
      }), true);
    }
    return Sequence.fromIterable(TextIndexOperations.search("Role", text)).sort(new ISelector<Entity, Comparable<?>>() {
      public Comparable<?> select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
      }
    }, true);
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(text);
  }

  public void append(StringBuilder builder) {
    if (text == null) {
      builder.append("all roles");
    } else {
      builder.append("role: " + text);
    }
  }
}
