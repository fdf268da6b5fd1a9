/*
 * Exposes a link type as an issue property named after the type's name, always in the outward
 * direction, so the issue is the source of every link it creates through this property.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

/**
 * The issues linked through a link type named as a field: the source-to-target end of the type.
 */
public class LinkTypeValueResolver extends IssueLinkValueResolver {

  public LinkTypeValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, Entity linkType, EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory, project, PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), linkType, true, enumReferenceResolver);
  }
}
