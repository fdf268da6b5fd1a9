/*
 * Base for resolvers of one scalar property: it stores the property name and answers the
 * change-tracking calls through the transient entity, leaving reads, writes and the access check
 * to subclasses.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public abstract class SimplePropertyValueResolver extends SimpleValueResolver implements PropertyValueResolver {

  private String propertyName;

  public SimplePropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, String propertyName, String typeName) {
    super(iterableWrapperFactory, typeName);
    this.propertyName = propertyName;
  }

  @Override
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * A scalar property has no link sets, so both link queries throw UnsupportedOperationException
   * naming the property.
   */
  public ImmutableIterableWrapper getAddedLinks(TransientEntity entity) {
    throw new UnsupportedOperationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SimplePropertyValueResolver.Can_t_get_added_links_for_primitive_property_{0}", propertyName));
  }

  public ImmutableIterableWrapper getRemovedLinks(TransientEntity entity) {
    throw new UnsupportedOperationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SimplePropertyValueResolver.Can_t_get_removed_links_for_primitive_property_{0}", propertyName));
  }

  /**
   * The old value and the change flag are both looked up on the transient entity by the stored
   * property name.
   */
  public Object getOldValue(TransientEntity entity) {
    return PrimitiveAssociationSemantics.getOldValue(entity, propertyName, null);
  }

  public boolean isChanged(TransientEntity entity) {
    return entity.hasChanges(propertyName);
  }
}
