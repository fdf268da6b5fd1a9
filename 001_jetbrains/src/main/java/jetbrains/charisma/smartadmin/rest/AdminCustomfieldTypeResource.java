/*
 * Serves read-only REST lookups of the custom field types held by the customTypesManager bean.
 * Every request first requires a logged-in user. The list call drops hidden types and wraps the
 * rest as CustomFieldTypeRef. The by-name call scans the same type list for a name match and
 * returns it as a CustomFieldTypeBean once ResponseUtil.assertExist has checked it. Replies are
 * XML or JSON in UTF-8, and the resource runs under TransactionalResourceFilter.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * REST API to explore custom field types<br>
 */@Path(value = "/admin/customfield/type")
@Produces(value = {MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class AdminCustomfieldTypeResource implements Resource {
  public AdminCustomfieldTypeResource() {
  }

  /**
   * Returns references to all custom field types that are not hidden<br>
   */@GET
  public List<CustomFieldTypeRef> get() {
    IsLoggedInSecurityConstraint.check();
    // The filtered refs are gathered into a fresh ArrayList and keep the order that getTypes()
    // returns.
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldTypeRef>(), ListSequence.fromList(((CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(final CustomFieldType it) {
        return !(it.isHidden());
      }
    }).select(new ISelector<CustomFieldType, CustomFieldTypeRef>() {
      public CustomFieldTypeRef select(final CustomFieldType it) {
        return new CustomFieldTypeRef(it);
      }
    }));
  }

  /**
   * Returns the custom field type with the given name<br>
   */@GET
  @Path(value = "/{typeName}")
  public CustomFieldTypeBean get_TypeName(@PathParam(value = "typeName")
  final String typeName) {
    IsLoggedInSecurityConstraint.check();
    // This is a linear scan on exact, case-sensitive names; when several types share a name, the
    // first in getTypes() order is taken.
    final CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(final CustomFieldType it) {
        // The comparison is null-safe, so a type with a null name matches only a null typeName.
        return equalNullSafe(it.getName(), typeName);
      }
    }).first();
    ResponseUtil.assertExist("Custom field type", type, typeName, true);
    return new CustomFieldTypeBean(type);
  }

  // Returns true when both are null or a.equals(b); for example, (null, "x") gives false.
  private static boolean equalNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
