/*
 * Keyword tree value for one custom field, which is reached through its prototype entity. Its
 * permission checks work against the resident user and a set of projects. The static lookup finds
 * the node stored for a prototype in the "CATEGORY" tree under that prototype's name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldNode extends BaseFieldNode {
  public CustomFieldNode(CategorizedCustomField customField, FieldAlias alias) {
    super(customField, alias);
  }

  @Override
  public CategorizedCustomField getField() {
    // Narrows the stored field to the categorized type that the constructor accepts.
    return (CategorizedCustomField) super.getField();
  }

  /**
   * True when the resident user may read at least one project custom field of this prototype whose
   * project is among contextProjects. An empty contextProjects counts as matching any project; for
   * example, read access in project A alone gives true for [] and for [A, B], and false for [B].
   */
  public boolean isReadAccessibleInProjects(final Iterable<Entity> contextProjects) {
    Entity prototype = this.getField().getCustomFieldPrototype();
    return !(QueryOperations.isEmpty(Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, prototype, CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity pcf) {
        return QueryOperations.isEmpty(contextProjects) || QueryOperations.contains(contextProjects, AssociationSemantics.getToOne(pcf, "project"));
      }
    })));
  }

  public boolean isWriteAccessibleInProjects(Context context) {
    Entity prototype = this.getField().getCustomFieldPrototype();
    final Set<Entity> contextProjects = context.getSelectedProjects();
    final Entity loggedInUser = CurrentUserResidence.getResident();
    // Collects the projects of the project custom fields that the user may write, turning the
    // fields into a set of projects.
    Set<Entity> permittedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(loggedInUser, "User")).getWritePermittedProjectCustomFields(false, prototype, loggedInUser)).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity pcf) {
        return AssociationSemantics.getToOne(pcf, "project");
      }
    }));
    // Granted outright when the write-permitted projects cover every selected project.
    if (SetSequence.fromSet(permittedProjects).containsSequence((ISequence) SetSequence.fromSet(contextProjects))) {
      return true;
    }
    // Otherwise access is granted only when all three hold: the prototype is not private, the user
    // reported all selected issues, and the prototype has instances in every selected project.
    return !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype)) && context.isReporterOfAllSelectedIssues() && Sequence.fromIterable(QueryOperations.selectDistinct(AssociationSemantics.getToMany(prototype, "instances"), "project")).containsSequence((ISequence) SetSequence.fromSet(contextProjects));
  }

  /**
   * Returns null when the prototype has no name. The search follows only the name, so a node
   * stored under another alias alone is not found by this lookup.
   */
  public static CustomFieldNode findKeyWord(PrefixTrees keyWordBundle, final Entity customFieldPrototype) {
    final String customFieldName = (String) PrimitiveAssociationSemantics.get(customFieldPrototype, "name", String.class, null);
    if (customFieldName == null) {
      return null;
    }

    final IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode v) {
        boolean m = false;
        if (v instanceof CustomFieldNode) {
          CustomFieldNode customFieldNode = (CustomFieldNode) v;
          // Nodes are matched by the prototype entity, because several fields may share the same
          // name key.
          m = EntityOperations.equals(customFieldNode.getField().getCustomFieldPrototype(), customFieldPrototype);
        }
        return m;
      }
    };

    CustomFieldNode result = keyWordBundle.read("CATEGORY", new _FunctionTypes._return_P1_E0<CustomFieldNode, PrefixIterable>() {
      public CustomFieldNode invoke(PrefixIterable prefixTree) {
        PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
        BaseFieldNode result = null;
        // move() fails when no path spells the whole name, which leaves the result null; otherwise
        // the first node of this prototype under that key is returned.
        if (iterator.move(new CharSequenceIterable(customFieldName))) {
          result = Sequence.fromIterable(iterator.getValues(predicate)).first();
        }
        // The predicate admits only CustomFieldNode values, so the cast holds for any non-null
        // result.
        return (CustomFieldNode) result;
      }
    });

    return result;
  }
}
