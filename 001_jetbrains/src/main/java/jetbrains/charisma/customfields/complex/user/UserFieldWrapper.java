/*
 * Abstract base for wrappers that bind a user-typed project custom field to an issue container.
 * The candidate values come from the field's users bundle with banned users filtered. Lazy loading
 * is allowed only when the base class allows it and the field's bundle does not request lazy
 * loading of elements for drafts.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class UserFieldWrapper<T> extends ComplexCustomFieldWrapper<Entity, T> {

  public UserFieldWrapper(IssueContainer i, Entity field, CustomFieldType type) {
    super(i, field, type);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    // Follows the field's "bundle" link, treats it as a UsersBundle to list its users, and passes
    // them through UserImpl.filterBanned with false.
    return UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(field, "bundle")), false);
  }

  @Override
  public boolean lazyLoadValues() {
    // Both conditions must hold. The bundle is resolved twice through the UserProjectCustomField
    // view of the field: once to cast it to a Bundle and once as the argument.
    return super.lazyLoadValues() && !((BundleImpl) DnqUtils.getPersistentClassInstance(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "UserProjectCustomField")).getBundle(field), "Bundle")).isLazyLoadElementsForDraft(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "UserProjectCustomField")).getBundle(field));
  }
}
