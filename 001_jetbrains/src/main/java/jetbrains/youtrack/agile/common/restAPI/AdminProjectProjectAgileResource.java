/*
 * Serves and updates the agile board settings of one project over REST: GET returns the board
 * picked for the project, or one of its sprints, and PUT validates submitted settings and writes
 * them into that board. PUT takes the project's most suitable board and creates one if there is
 * none. It then passes each part of the settings to a private process method. Each of these looks
 * up custom field prototypes by name, checks their field type, sets the board's associations, and
 * throws BadRequestException on bad input. The session is flushed once, after all steps have run.
 * Reads need permission to read the project's issues; writes need UPDATE_PROJECT.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.charisma.rest.SavedSearch;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.FieldBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;
import jetbrains.youtrack.agile.common.rest.CanReadIssuesSecurityConstraint;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

/**
 * Every method runs under TransactionalResourceFilter, and responses are rendered as XML or JSON
 * depending on the request.
 */
@Path("/admin/project/{project}/agile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminProjectProjectAgileResource implements Resource {
  @GET
  @Path("")
  public ProjectAgileSettings get(@Transformer("projectById") @PathParam("project") Entity project) {
    CanReadIssuesSecurityConstraint.check(project);
    // A project can be covered by several boards, and getMostSuitableAgile picks one; null means
    // no board covers the project, which becomes a 404 rather than an empty settings object.
    Entity agile = AgileImpl.getMostSuitableAgile(project);
    if (EntityOperations.equals(agile, null)) {
      throw new RESTNotFoundException("Agile is not configured for this project");
    }
    return new ProjectAgileSettings(agile);
  }

  @GET
  @Path("/sprint/{sprint}")
  public Sprint get_SprintSprint(@Transformer("projectById") @PathParam("project") Entity project, @Transformer("sprintById") @PathParam("sprint") Entity sprint) {
    // The project is checked, and a sprint of a board that does not cover the project is not
    // found under it.
    CanReadIssuesSecurityConstraint.check(project);
    // The sprint is resolved by id on its own, so membership is checked through the sprint's
    // "agile" association: the project must be among that board's projects.
    if (!(QueryOperations.contains(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "Agile")).getProjects(AssociationSemantics.<Entity>getToOne(sprint, "agile")), project))) {
      throw new RESTNotFoundException("There is no sprint with id " + sprint.getId() + " in this project");
    }
    return new Sprint(sprint);
  }

  @PUT
  @Path("")
  public Response put(@Transformer("projectById") @PathParam("project") Entity project, ProjectAgileSettings settings) {
    // Writing needs UPDATE_PROJECT, a stricter check than the issue-read check used by the GET
    // methods.
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity agile = AgileImpl.getMostSuitableAgile(project);
    if (EntityOperations.equals(agile, null)) {
      // With no board yet, one is created, named after the project's "name" property (or
      // IssueFolderImpl's null name when it has none), covering only this project and passing the
      // current user.
      agile = AgileImpl.constructor(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), null, QueryOperations.singleton(project), CurrentUserResidence.getResident());
    }
    // A request with no body still keeps a board created just above, because the flush persists it
    // before the method returns.
    if (settings == null) {
      DnqUtils.getCurrentTransientSession().flush();
      return Response.ok().build();
    }
    // The steps run in this fixed order, and the first one that throws stops the rest, so later
    // parts of the settings are not applied.
    processColumnSettings(settings.getColumnSettings(), agile);
    processVersionField(settings.getVersionField(), agile);
    processTimeField(settings.getTimeField(), agile);
    processColorField(settings.getColorConfig(), settings.getProjectsColors(), agile);
    processSwimlaneSettings(settings.getSwimlaneSettings(), agile);
    processBacklog(settings.getBacklog(), agile);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  // A null columnSettings leaves the board's columns untouched; a null field keeps the current
  // column field, and an empty column list keeps the current hidden states.
  private void processColumnSettings(ColumnSettings columnSettings, final Entity agile) throws BadRequestException {
    if (columnSettings != null) {
      if (columnSettings.getField() != null) {
        String name = columnSettings.getField().getName();
        Entity prototype = CustomFieldPrototypeImpl.findPrototype(name);
        ResponseUtil.assertExist("Project custom field", prototype, name, true);
        CustomFieldType cft = ((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
        // Field types are compared by identity with the singleEnumFieldType and stateFieldType
        // beans, so only single-enum and state fields can define columns.
        if (cft != (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType") && cft != (SingleStateFieldType) ServiceLocator.getBean("stateFieldType")) {
          throw new BadRequestException("Colums field should be bundle field.");
        }
        DirectedAssociationSemantics.setToOne(agile, "statePrototype", prototype);
      }
      // The submitted columns are the visible ones; every other possible value ends up hidden.
      if (ListSequence.fromList(columnSettings.getColumn()).isNotEmpty()) {
        final List<String> valuesToUseInColumns = ListSequence.fromList(new ArrayList<String>());
        for (final Column column : ListSequence.fromList(columnSettings.getColumn())) {
          // Each requested value must exactly match a possible column value of the board as
          // already updated above, so a new column field and its values can be sent in one
          // request.
          String stateName = Sequence.<String>fromIterable(AgileExt.getPossibleColumnsValues(agile)).where(new IWhereFilter<String>() {
            public boolean accept(String it) {
              return it.equals(column.getValue());
            }
          }).first();
          if (stateName == null) {
            throw new BadRequestException("No such field " + column.getValue());
          }
          ListSequence.fromList(valuesToUseInColumns).addElement(stateName);
          // The column and its WIP limit are fetched or created only when min or max is sent; both
          // setters then get the sent values, including null for whichever bound was left out.
          if (column.getMax() != null || column.getMin() != null) {
            Entity limit = WIPLimitImpl.getOrCreateWipLimit(((AgileImpl) DnqUtils.<Entity>getPersistentClassInstance(agile, "Agile")).getOrCreateColumn(stateName, agile));
            ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).setMax(column.getMax(), limit);
            ((WIPLimitImpl) DnqUtils.<Entity>getPersistentClassInstance(limit, "WIPLimit")).setMin(column.getMin(), limit);
          }
        }
        // The stored hidden states are cleared before the new set is written.
        PrimitiveAssociationSemantics.set(agile, "hiddenStates", null, String.class);
        // Possible values minus visible ones: with possible Open, In Progress and Done and columns
        // Open and Done, only In Progress is hidden.
        AgileExt.setHiddenSates(agile, Sequence.fromIterable(AgileExt.getPossibleColumnsValues(agile)).subtract(ListSequence.fromList(valuesToUseInColumns)));
      }
    }
  }

  // Sets the board's version field, which must name an existing prototype of a bundle field type;
  // null leaves it unchanged.
  private void processVersionField(CustomFieldPrototypeRef versionPrototype, Entity agile) throws BadRequestException {
    if (versionPrototype != null) {
      String name = versionPrototype.getName();
      Entity prototype = CustomFieldPrototypeImpl.findPrototype(name);
      ResponseUtil.assertExist("Project custom field", prototype, name, true);
      if (!(((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof BundleCustomFieldType)) {
        throw new BadRequestException("Colums field should be bundle field.");
      }
      DirectedAssociationSemantics.setToOne(agile, "versionPrototype", prototype);
    }
  }
  // A ref with a null name removes the time field; a named one must be an integer or period field,
  // matched by identity with the integerFieldType and periodFieldType beans.
  private void processTimeField(CustomFieldPrototypeRef timePrototypeRef, Entity agile) throws BadRequestException {
    if (timePrototypeRef != null) {
      if (timePrototypeRef.getName() == null) {
        DirectedAssociationSemantics.setToOne(agile, "timePrototype", null);
      } else {
        Entity timePrototype = CustomFieldPrototypeImpl.findPrototype(timePrototypeRef.getName());
        // A missing prototype is rejected here with the same message as a wrong type, instead of
        // through assertExist.
        if (EntityOperations.equals(timePrototype, null) || ((((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype)) != (IntegerFieldType) ServiceLocator.getBean("integerFieldType") && ((((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype)) != (PeriodFieldType) ServiceLocator.getBean("periodFieldType")))) {
          throw new BadRequestException("Time field should be simple field");
        }
        DirectedAssociationSemantics.setToOne(agile, "timePrototype", timePrototype);
      }
    }
  }

  // Replaces the board's color coding: project-based, field-based on a bundle field, or none.
  private void processColorField(AgileColorCoding agileColorCoding, String projectsColors, Entity agile) {
    if (agileColorCoding != null) {
      if (agileColorCoding instanceof ProjectBasedColorCoding) {
        // Each request that asks for project-based coding aggregates a new
        // ProjectBasedColorCodingImpl into the board in place of the previous coding.
        AggregationAssociationSemantics.setOneToOne(agile, "colorCoding", "agile", ProjectBasedColorCodingImpl.constructor());
      } else {
        FieldBasedColorCoding fieldBasedColorCoding = (FieldBasedColorCoding) agileColorCoding;
        // A field-based coding whose field has no name clears the coding, like an absent coding
        // does.
        if (fieldBasedColorCoding.getField().getName() == null) {
          AggregationAssociationSemantics.setOneToOne(agile, "colorCoding", "agile", null);
        } else {
          Entity colorPrototype = CustomFieldPrototypeImpl.findPrototype(fieldBasedColorCoding.getField().getName());
          if (!EntityOperations.equals(colorPrototype, null) && (((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(colorPrototype, "AbstractCustomFieldPrototype")).getType(colorPrototype) instanceof BundleCustomFieldType)) {
            AggregationAssociationSemantics.setOneToOne(agile, "colorCoding", "agile", FieldBasedColorCodingImpl.constructor(colorPrototype));
          } else {
            throw new BadRequestException("Color field should be bundle field");
          }
        }
      }
    } else {
      // Omitting the color coding removes any existing one, unlike the other sections, which leave
      // the board unchanged when absent.
      AggregationAssociationSemantics.setOneToOne(agile, "colorCoding", "agile", null);
    }
    // projectsColors is written on every call, so sending no value stores null.
    PrimitiveAssociationSemantics.set(agile, "projectsColorCofing", projectsColors, String.class);
  }

  // A swimlane section must name an existing bundle field, and every submitted value must be one
  // of that field's possible values on this board.
  private void processSwimlaneSettings(SwimlaneSettings swimelaneSettings, Entity agile) throws BadRequestException {
    if (swimelaneSettings != null) {
      Entity prototype = null;
      final List<String> values = ListSequence.fromList(new ArrayList<String>());

      if (swimelaneSettings.getField() != null) {
        String fieldName = swimelaneSettings.getField().getName();
        if (fieldName != null) {
          prototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
          if (EntityOperations.equals(prototype, null) || !(((AbstractCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof BundleCustomFieldType)) {
            throw new BadRequestException("Swimlane field should be enum field.");
          }
        }
      }
      // A missing field section, a null field name, or a failed lookup all end here as a
      // constraint violation; it is attached to the board only while the board is not removed.
      if (EntityOperations.equals(prototype, null)) {
        if (EntityOperations.<Entity>isRemoved(agile)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException("Field should be defined"));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException("Field should be defined", (TransientEntity) agile));
        }
      }
      final Iterable<String> possibleValues = AgileExt.getPossibleValues(agile, prototype);
      // Submitted values minus possible values: with possible A and B and submitted A and X, X is
      // reported as the bad value.
      Iterable<String> badValues = ListSequence.fromList(swimelaneSettings.getValue()).subtract(Sequence.fromIterable(possibleValues));
      if (Sequence.fromIterable(badValues).isNotEmpty()) {
        throw new BadRequestException("No sum value " + Sequence.fromIterable(badValues).first());
      }
      ListSequence.fromList(values).addSequence(ListSequence.fromList(swimelaneSettings.getValue()));
      // The subtype decides the store method; a plain SwimlaneSettings object passes validation
      // but nothing is stored.
      if (swimelaneSettings instanceof IssueBasedSwimlaneSettings) {
        IssueBasedSwimlaneSettingsImpl.updateSettings(agile, prototype, values);
      } else if (swimelaneSettings instanceof AttributeBasedSwimlaneSettings) {
        AttributeBasedSwimlaneSettingsImpl.updateSettings(agile, prototype, values);
      }
    }
  }

  // The backlog is found by name among the current user's saved queries, and the first match is
  // used.
  private void processBacklog(SavedSearch backlog, Entity agile) throws BadRequestException {
    if (backlog != null) {
      Entity search = QueryOperations.getFirst(QueryOperations.query(SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident()), "SavedQuery", new PropertyEqual("name", backlog.getName())));
      if (EntityOperations.equals(search, null)) {
        throw new BadRequestException("There is no such saved search " + backlog.getName());
      }
      DirectedAssociationSemantics.setToOne(agile, "backlog", search);
    }
  }
}
