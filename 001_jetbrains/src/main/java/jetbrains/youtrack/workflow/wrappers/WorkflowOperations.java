/*
 * Static helpers that take workflow-facing wrappers, unwrap them to persistent entities and return
 * results as wrapped sequences. getValuesFor walks from a project to its named custom field, then
 * to the field's bundle and its sorted values, and pairs them with a property resolver. getIssues
 * runs a search query as a given user, optionally inside a context folder. All resolvers come from
 * the "valueResolveUtil" bean. getIssues sets a temporary server principal before querying and
 * unsets it in a finally block.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class WorkflowOperations {

  /**
   * Shared result for a failed type check in a lookup chain; a null project wrapper gets a fresh
   * ArrayWrapper(null) instead.
   */
  private static final WorkflowSequence EMPTY = new ArrayWrapper(null);

  /**
   * Yields nothing when the wrapper is not a Project, the field is not a BundleProjectCustomField,
   * or its bundle is not a FieldBundle. If no Issue property resolver exists for the field, it
   * throws instead.
   */
  public static WorkflowSequence getValuesFor(final IterableWrapperFactory iterableWrapperFactory, final EntityWrapper projectWrapper, final String fieldName) {
    if (projectWrapper == null) {
      return new ArrayWrapper(null);
    }
    if (!DnqUtils._instanceOf(projectWrapper.getEntity(), "Project")) {
      return EMPTY;
    }
    final Entity project = DnqUtils.cast(projectWrapper.getEntity(), "Project");
    // Looks up the project's custom field by the given name through the Project persistent class.
    final Entity field = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getProjectCustomField(fieldName, project);
    if (!DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return EMPTY;
    }
    final Entity bundle = ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "BundleProjectCustomField")).getBundle(DnqUtils.cast(field, "BundleProjectCustomField"));
    if (!DnqUtils._instanceOf(bundle, "FieldBundle")) {
      return EMPTY;
    }
    final Iterable<Entity> fields = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(bundle, "FieldBundle"), "FieldBundle")).getSorted(DnqUtils.cast(bundle, "FieldBundle"));

    // The resolver is built for the "Issue" entity type, so the bundle values are resolved as
    // values of that issue property.
    PropertyValueResolver valueResolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(iterableWrapperFactory, project, "Issue", fieldName);
    if (valueResolver == null) {
      // Message arguments are the entity type, the field name and the project name, which falls
      // back to IssueFolderImpl.getNullName().
      throw new LocalizedLogicException(new LocalizationObject("WorkflowOperations.Can_not_resolve_property_{0}_{1}in_project_{2}", new Object[]{"Issue", fieldName, PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())}));
    }

    return new ImmutableIterableWrapper(valueResolver, fields);
  }

  /**
   * With a null wrapper the project stays null, so the bean is asked for a resolver with no
   * project.
   */
  public static EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, final EntityWrapper projectWrapper, String typeName, boolean multiple) {
    Entity project = null;
    if (projectWrapper != null) {
      project = DnqUtils.as(getProjectEntity(projectWrapper), "Project");
    }
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getProjectEntityValueResolver(iterableWrapperFactory, project, typeName, multiple);
  }

  /**
   * Returns EMPTY when no user can be unwrapped. A null query is treated as an empty string. A
   * context folder that is not a Project, SavedQuery or IssueTag yields an empty ArrayWrapper
   * rather than an unscoped search.
   */
  static public WorkflowSequence getIssues(final IterableWrapperFactory iterableWrapperFactory, final EntityWrapper userWrapper, final Object contextFolderWrapper, String query) {
    final Entity meUser = DnqUtils.as(getUserEntity(userWrapper), "User");
    if (EntityOperations.equals(meUser, null)) {
      return EMPTY;
    }
    query = StringUtils.defaultString(query);

    // The principal applies only while the query runs. The finally block unsets it on every exit,
    // including the early return and any exception.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(meUser);
      Entity folder = null;
      if (contextFolderWrapper != null) {
        folder = resolveContextFolder(iterableWrapperFactory, contextFolderWrapper);
        if (EntityOperations.equals(folder, null)) {
          return new ArrayWrapper(null);
        }
      }
      final RequestBuilder requestBuilder = new RequestBuilder(query, folder);
      // The builder is bound to the user, then secured and sorted, before the issues are taken.
      Iterable<Entity> issues = requestBuilder.me(meUser).secure().sort().issues();
      if (!EntityOperations.equals(folder, null)) {
        // Only when a folder was given, its custom order is applied to the already sorted issues.
        issues = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).applyCustomOrder(issues, null, folder);
      }
      // Wraps with the generic value resolver; the cast assumes wrap returns a WorkflowSequence.
      return (WorkflowSequence) ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(iterableWrapperFactory).wrap(issues);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Tries Project, then SavedQuery, then IssueTag, using resolvers with no project scope. The
   * first type that unwraps wins; otherwise it returns null.
   */
  private static Entity resolveContextFolder(final IterableWrapperFactory iterableWrapperFactory, @NotNull final Object contextFolderWrapper) {
    final Entity project = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "Project", false).unwrap(contextFolderWrapper), "Project");
    if (!EntityOperations.equals(project, null)) {
      return project;
    }
    final Entity savedQuery = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "SavedQuery", false).unwrap(contextFolderWrapper), "SavedQuery");
    if (!EntityOperations.equals(savedQuery, null)) {
      return savedQuery;
    }
    final Entity issueTag = DnqUtils.as(getProjectEntityValueResolver(iterableWrapperFactory, null, "IssueTag", false).unwrap(contextFolderWrapper), "IssueTag");
    if (!EntityOperations.equals(issueTag, null)) {
      return issueTag;
    }
    return null;
  }

  /**
   * Null-safe unwrapping; a null wrapper gives a null entity.
   */
  private static Entity getProjectEntity(EntityWrapper checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.getEntity();
    }
    return null;
  }

  private static Entity getUserEntity(EntityWrapper checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.getEntity();
    }
    return null;
  }


}
