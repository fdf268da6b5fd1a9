/*
 * Builds an in-memory type model of primitive types and classes with fields and methods from the
 * injected class access settings, the predeclared classes and the persistent entity metadata, then
 * describes projects' custom fields, bundles and issue link types as YProject objects. The three
 * setters must run before init(), which registers every primitive type and every predeclared
 * class, following associations, method signatures and super types so that later lookups find
 * them. Custom-field loading later resolves types with initIfRequired false, so a type not
 * registered by init() throws IllegalStateException. The bundles map passed to loadProject and
 * loadProjectDefaults is filled as it goes, so each bundle name is built once per map.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jetbrains.charisma.customfields.accessControl.ClassAccessControl;
import jetbrains.charisma.customfields.accessControl.PropertyAccessControl;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YBundle;
import jetbrains.charisma.persistence.customfields.meta.YBundleCustomField;
import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YField;
import jetbrains.charisma.persistence.customfields.meta.YLinkType;
import jetbrains.charisma.persistence.customfields.meta.YMember;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.persistence.customfields.meta.YMethodParameter;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.PropertyMetaData;
import jetbrains.exodus.entitystore.metadata.SimplePropertyMetaDataImpl;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class CustomFieldsAccessControl {
  /**
   * Keyed by class name; with duplicate names in the setter list, the last entry wins.
   */
  private Map<String, ClassAccessControl> classAccessControl;

  /**
   * Predeclared classes by name; resolveClazz reuses these instances instead of creating new ones.
   */
  private Map<String, YClazz> yclasses;

  /**
   * TreeMap, so getYTypes lists primitive types in name order.
   */
  private Map<String, YPrimitiveType> primitiveTypes = new TreeMap<String, YPrimitiveType>();
  /**
   * Cache of resolved classes; an entry is added before its members are built, so cyclic
   * associations or super types stop at the cached entry instead of recursing forever.
   */
  private Map<String, YClazz> clazzTypes = new TreeMap<String, YClazz>();

  /**
   * Bundle field types whose custom fields get a YBundle attached; membership uses the types'
   * equals and hashCode.
   */
  private Set<BundleCustomFieldType> allowedBundleCustomFieldTypes;

  /**
   * An empty list is rejected at configuration time rather than leaving the class with no access
   * rules.
   */
  public void setClassAccessControl(List<ClassAccessControl> acInfos) {
    if ((acInfos.isEmpty()))
      throw new IllegalArgumentException("Empty list passed");

    classAccessControl = new HashMap<String, ClassAccessControl>();
    for (ClassAccessControl info: acInfos) {
      classAccessControl.put(info.getClassName(), info);
    }
  }

  public void setYclasses(List<YClazz> yclasses) {
    if ((yclasses.isEmpty()))
      throw new IllegalArgumentException("Empty list passed");

    this.yclasses = new HashMap<String, YClazz>();
    for (YClazz yClazz : yclasses) {
      this.yclasses.put(yClazz.getName(), yClazz);
    }
  }

  public void setAllowedBundleCustomFieldTypes(List<BundleCustomFieldType> allowedBundleCustomFieldTypes) {
    if ((allowedBundleCustomFieldTypes.isEmpty()))
      throw new IllegalArgumentException("Empty list passed");

    this.allowedBundleCustomFieldTypes = new HashSet<BundleCustomFieldType>(allowedBundleCustomFieldTypes);
  }

  /**
   * Must run after all setters: it reads yclasses and, through resolveClazz, classAccessControl.
   */
  public void init() {
    for (String primitiveType : YPrimitiveType.getPrimitiveTypes()) {
      resolvePrimitiveType(primitiveType, true);
    }
    for (YClazz yClazz : yclasses.values()) {
      resolveClazz(yClazz.getName(), true);
    }
  }

  /**
   * Returns a new list with primitive types first, then classes, each group sorted by name.
   */
  public List<YType> getYTypes() {
    List<YType> types = new ArrayList<YType>(primitiveTypes.size() + clazzTypes.size());
    types.addAll(primitiveTypes.values());
    types.addAll(clazzTypes.values());
    return types;
  }

  /**
   * Only looks up classes resolved during init() or while loading; unknown names give null.
   */
  public YClazz getYClazz(String name) {
    return clazzTypes.get(name);
  }

  /**
   * The name is normalised by YPrimitiveType.getPrimitiveTypeName first, and the normalised name
   * is the cache key.
   */
  private YPrimitiveType resolvePrimitiveType(String typeName, boolean initIfRequired) {
    typeName = YPrimitiveType.getPrimitiveTypeName(typeName);
    if (primitiveTypes.containsKey(typeName)) {
      return primitiveTypes.get(typeName);
    } else if (!initIfRequired) {
      throw new IllegalStateException("Type " + typeName + " wasn't load on startup");
    } else {
      YPrimitiveType primitiveType = new YPrimitiveType(typeName);
      primitiveTypes.put(typeName, primitiveType);
      return primitiveType;
    }
  }

  /**
   * A class without an access control entry returns right after registration, so its methods'
   * types and its super class are left unresolved.
   */
  private YClazz resolveClazz(String typeName, boolean initIfRequired) {
    if (clazzTypes.containsKey(typeName)) {
      return clazzTypes.get(typeName);
    } else if (!initIfRequired) {
      throw new IllegalStateException("Class " + typeName + " wasn't load on startup");
    }

    YClazz yClazz = yclasses.get(typeName);
    if (yClazz == null) {
      yClazz = new YClazz(typeName);
    }
    // Registered before populating members, which is what makes the recursive calls below
    // terminate on cycles.
    clazzTypes.put(typeName, yClazz);

    ClassAccessControl classAccessInfo = classAccessControl.get(typeName);
    if (classAccessInfo == null)
      return yClazz;

    EntityMetaData emd = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(typeName);
    // Each property is tried as a simple property first, then as an association end; a name
    // matching neither is skipped.
    for (PropertyAccessControl propAccessControl : classAccessInfo.getPropertiesAccessControl()) {
      YField f = createSimplePropertyField(propAccessControl, emd);
      if (f != null) {
        yClazz.getMembers().add(f);
        continue;
      }

      f = createAssociationField(propAccessControl, emd);
      if (f != null) {
        yClazz.getMembers().add(f);
      }
    }

    // Only YMethod members are handled here; their return and parameter types are resolved, which
    // may register further types.
    for (YMember m : yClazz.getMembers()) {
      if (m instanceof YMethod) {
        YMethod method = (YMethod) m;
        resolveMethodTypes(method);
      }
    }

    // The super class is resolved recursively after this class's members, and linked so lookups
    // can walk the chain.
    String superType = emd.getSuperType();
    if (superType != null) {
      YClazz superYClazz = resolveClazz(superType, true);
      yClazz.setSuperClass(superYClazz);
    }
    return yClazz;
  }

  /**
   * Walks up the super type chain until a simple property with this name is found; returns null if
   * none matches.
   */
  private YField createSimplePropertyField(PropertyAccessControl propAccessInfo, EntityMetaData emd) {
    String fieldName = propAccessInfo.getName();

    SimplePropertyMetaDataImpl pmd = null;
    EntityMetaData current = emd;
    while (current != null) {
      PropertyMetaData data = current.getPropertyMetaData(fieldName);
      if (data instanceof SimplePropertyMetaDataImpl) {
        pmd = (SimplePropertyMetaDataImpl) data;
        break;
      }
      current =
        current.getSuperType() == null ? null :
          ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(current.getSuperType());
    }

    if (pmd == null) return null;

    YField field = new YField(fieldName);
    // The required flag is checked only on the starting class's required properties, not on the
    // super type where the property was found.
    return initSimplePropertyField(field, propAccessInfo.getReadOnly(), emd.getRequiredProperties().contains(fieldName), pmd.getPrimitiveTypeName(), true);
  }

  /**
   * Example: required true gives cardinality _1, false gives _0_1; with initTypeIfRequired false
   * an unregistered type throws IllegalStateException.
   */
  private YField initSimplePropertyField(YField field, boolean readOnly, boolean required, String typeName, boolean initTypeIfRequired) {
    YPrimitiveType type = resolvePrimitiveType(typeName, initTypeIfRequired);
    YCardinality cardinality = required ? YCardinality._1 : YCardinality._0_1;
    field.setTypeRef(new YTypeReference<YPrimitiveType>(type, cardinality));
    field.setReadOnly(readOnly);
    return field;
  }

  /**
   * Same super type walk as for simple properties, accepting any association end with this name.
   */
  private YField createAssociationField(PropertyAccessControl propAccessInfo, EntityMetaData emd) {
    String fieldName = propAccessInfo.getName();

    AssociationEndMetaData aemd = null;
    EntityMetaData current = emd;
    while (current != null) {
      AssociationEndMetaData data = current.getAssociationEndMetaData(fieldName);
      if (data != null) {
        aemd = data;
        break;
      }
      current =
        current.getSuperType() == null ? null :
          ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData(current.getSuperType());
    }

    if (aemd == null) return null;

    YField field = new YField(fieldName);
    return initAssociationField(field, aemd, propAccessInfo.getReadOnly(), true);
  }

  private YField initAssociationField(YField field, AssociationEndMetaData aemd, boolean readOnly, boolean initTypeIfRequired) {
    // The opposite end's entity type becomes the field's class, and resolving it may recurse into
    // resolveClazz.
    YClazz yClazz = resolveClazz(aemd.getOppositeEntityMetaData().getType(), initTypeIfRequired);
    // The metadata cardinality is mapped by its enum constant name through YCardinality.CONSTS.
    field.setTypeRef(new YTypeReference<YClazz>(yClazz, (YCardinality) YCardinality.CONSTS.get(aemd.getCardinality().name())));
    field.setReadOnly(readOnly);
    return field;
  }

  private void resolveMethodTypes(YMethod method) {
    resolvedTypeReference(method.getReturnTypeRef());
    for (YMethodParameter methodParameter : method.getParameters()) {
      resolvedTypeReference(methodParameter.getTypeReference());
    }
  }

  /**
   * A name that normalises to a non-empty primitive name is treated as primitive; any other name
   * is resolved as a class.
   */
  private void resolvedTypeReference(YTypeReference typeReference) {
    String typeName = typeReference.getTypeName();
    YType type;
    if (isNotEmpty(YPrimitiveType.getPrimitiveTypeName(typeName))) {
      type = resolvePrimitiveType(typeName, true);
    } else {
      type = resolveClazz(typeName, true);
    }
    typeReference.setType(type);
  }

  /**
   * Both null and "" give false.
   */
  public static boolean isNotEmpty(String text) {
    return text != null && text.length() > 0;
  }

  /**
   * The list is presized to the number of entries in the project's fields association.
   */
  public YProject loadProject(Entity project, Map<String, YBundle> bundles) {
    List<YCustomField> customFields = new ArrayList<YCustomField>((int) AssociationSemantics.getToManySize(project, "fields"));

    for (@SuppressWarnings("all") Entity customField : Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields"))) {
      // Only BundleProjectCustomField entries supply a bundle; for others the cast result is null
      // and getProjectFieldBundle returns null.
      final Entity fieldBundle = getProjectFieldBundle(DnqUtils.as(customField, "BundleProjectCustomField"));
      customFields.add(createCustomField(AssociationSemantics.getToOne(customField, "prototype"), fieldBundle, bundles));
    }

    // A missing project name falls back to IssueFolderImpl.getNullName().
    return new YProject((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), customFields, loadLinks());
  }

  /**
   * Describes every custom field prototype, sorted ascending by name, using the bundle from its
   * defaults; the resulting project has no name.
   */
  public YProject loadProjectDefaults(Map<String, YBundle> bundles) {
    final List<YCustomField> customFields = new ArrayList<YCustomField>();

    for (Iterator iterator = Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "name", true))).iterator(); iterator.hasNext();) {
      final Entity customFieldPrototype = (Entity) iterator.next();
      final Entity fieldBundle = getDefaultsBundle(DnqUtils.as(AssociationSemantics.getToOne(customFieldPrototype, "defaults"), "BundleCustomFieldDefaults"));
      final YCustomField customField = createCustomField(customFieldPrototype, fieldBundle, bundles);
      customFields.add(customField);
    }

    return new YProject(null, customFields, loadLinks());
  }

  /**
   * One YLinkType per link prototype; the reverse name is passed only for directed types and is
   * null otherwise.
   */
  private List<YLinkType> loadLinks() {
    List<YLinkType> links = new ArrayList<YLinkType>();

    //noinspection Duplicates
    for (@SuppressWarnings("all") Entity issueLinkType : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      links.add(new YLinkType((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null),
        (String) PrimitiveAssociationSemantics.get(issueLinkType, "sourceToTarget", String.class, null),
        (Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null) ? (String) PrimitiveAssociationSemantics.get(issueLinkType, "targetToSource", String.class, null) : null));
    }

    return links;
  }

  /**
   * Creates a bundle field only when the type is an allowed bundle type and a bundle entity
   * exists; otherwise a plain field.
   */
  private YCustomField createCustomField(Entity fieldPrototype, Entity fieldBundle, Map<String, YBundle> bundles) {
    final CustomFieldType fieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "AbstractCustomFieldPrototype")).getType(fieldPrototype);
    final String bundleTypeName = getBundleTypeName(fieldType);
    final YCustomField customField;
    if (bundleTypeName == null || EntityOperations.equals(fieldBundle, null)) {
      customField = new YCustomField((String) PrimitiveAssociationSemantics.get(fieldPrototype, "name", String.class, null));
    } else {
      final YBundleCustomField bundleCustomField = new YBundleCustomField((String) PrimitiveAssociationSemantics.get(fieldPrototype, "name", String.class, null));
      bundleCustomField.setBundle(resolveBundle(fieldBundle, bundles, bundleTypeName));
      customField = bundleCustomField;
    }
    // Simple types become primitive-typed fields that are never required and are read-only only
    // for ReadOnlyFieldType; other types use the Issue association end named by the prototype id.
    if (fieldType instanceof SimpleCustomFieldType) {
      String typeName = fieldType.getName();
      // Passing false means the primitive type must already have been registered by init().
      initSimplePropertyField(customField, fieldType instanceof ReadOnlyFieldType, false, typeName, false);
    } else {
      AssociationEndMetaData aemd = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "AbstractCustomFieldPrototype")).getId(fieldPrototype));
      // The opposite class must likewise have been registered, or IllegalStateException is thrown.
      initAssociationField(customField, aemd, false, false);
    }
    return customField;
  }

  /**
   * Bundles are shared by name, so the first field to reference a bundle name defines its values
   * and REST path.
   */
  private YBundle resolveBundle(Entity fieldBundle, Map<String, YBundle> bundles, String typeName) {
    final String bundleName = (String) PrimitiveAssociationSemantics.get(fieldBundle, "name", String.class, null);
    YBundle bundle = bundles.get(bundleName);
    if (bundle == null) {
      bundle = new YBundle(bundleName);
      // Values are the children's names in iteration order.
      final List<String> values = Sequence.fromIterable(AssociationSemantics.getToMany(fieldBundle, "children")).select(new ISelector<Entity, String>() {
        @Override
        public String select(Entity child) {
          return (String) PrimitiveAssociationSemantics.get(child, "name", String.class, null);
        }
      }).toListSequence();
      bundle.setValues(values);
      // Example: typeName "enum" gives "/admin/customfield/bundle/", while "version" gives
      // "/admin/customfield/versionBundle/".
      bundle.setBundleTypeRestPath("/admin/customfield/" + (equalsNullSafe(typeName, "enum") ? "bundle" : typeName + "Bundle") + "/");
      bundles.put(bundleName, bundle);
    }
    return bundle;
  }

  // null unless the field type is one of the allowed bundle field types
  private String getBundleTypeName(CustomFieldType fieldType) {
    String typeName = null;
    final BundleCustomFieldType bundleCustomFieldType = castIfInstance(fieldType, BundleCustomFieldType.class);
    if (bundleCustomFieldType != null && allowedBundleCustomFieldTypes.contains(bundleCustomFieldType)) {
      typeName = bundleCustomFieldType.getName();
      // Keeps the part before the first "[", for example "enum[*]" becomes "enum".
      typeName = StringUtils.substring(typeName, 0, typeName.indexOf("["));
    }
    return typeName;
  }

  /**
   * Returns the entity's bundle, or null when the entity is null.
   */
  private static Entity getProjectFieldBundle(Entity entity) {
    if (!EntityOperations.equals(null, entity)) {
      return AssociationSemantics.getToOne(entity, "bundle");
    }
    return null;
  }

  /**
   * Same as getProjectFieldBundle, used for default settings entities.
   */
  private static Entity getDefaultsBundle(Entity entity) {
    if (!EntityOperations.equals(null, entity)) {
      return AssociationSemantics.getToOne(entity, "bundle");
    }
    return null;
  }

  /**
   * Two nulls count as equal; a null and a non-null value do not.
   */
  private static boolean equalsNullSafe(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  @SuppressWarnings("unchecked")
  private static <T> T castIfInstance(Object object, Class<T> type) {
    return type.isInstance(object) ? (T) object : null;
  }
}
