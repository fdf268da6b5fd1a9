/*
 * Supplies the resolver for an issue's "attachments" property. It builds on the generic reference
 * resolver for the association end named by propertyName, but overrides reads so the attachments
 * always come back in a fixed order.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

public class IssueAttachmentsPropertyValueResolverFactory implements SpecificPropertyValueResolverFactory {
  public String getTypeName() {
    return "Issue";
  }

  public String getPropertyName() {
    return "attachments";
  }

  public PropertyValueResolver create(final IterableWrapperFactory iterableWrapperFactory, Entity project, EntityMetaData entityMetaData, String propertyName) {
    return new ReferencePropertyValueResolver(iterableWrapperFactory, project, entityMetaData.getAssociationEndMetaData(propertyName), null) {
      // Queries the issue's to-many "attachments" link as IssueAttachment entities ordered by
      // "created". It then wraps them with the factory passed to create, so the caller gets an
      // iterable tied to this resolver.
      public Object get(Entity object) {
        // Attachments sorted by creation time, ascending
        Iterable<Entity> result = QueryOperations.query(
            AssociationSemantics.getToMany(DnqUtils.as(object, "Issue"), "attachments"),
            "IssueAttachment",
            new SortByProperty(null, "created", true)
        );
        return this.iterableWrapperFactory.getMutableIterableWrapper(object, this, result);
      }
    };
  }
}
