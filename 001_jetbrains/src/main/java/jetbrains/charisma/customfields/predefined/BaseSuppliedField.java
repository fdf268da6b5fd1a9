/*
 * Supplies one predefined issue field, identified by its configured name, over a custom-field
 * prototype entity that is found by that name or, on first need, created with this field's type,
 * defaults, ordinal, aliases and visibility. Project fields are looked up among a project's fields
 * by prototype name and, when asked, built from the prototype. setValue chains these steps: issue
 * to project, project to field, string to value, then the value is handed to the prototype. Names,
 * aliases and empty-value text for non-default locales come from localizer messages keyed by an id
 * derived from the field name. Subclasses supply the type, the defaults entity and the migration
 * of old values.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseSuppliedField implements SuppliedField {

    /**
     * Visibility starts as true; a setter call before the prototype is first created can change
     * what gets stored.
     */
    public BaseSuppliedField() {
        setVisibleByDefault(true);
    }

    @Override
    public Entity getPrototype() {
        return getPrototype(false);
    }

    @Override
    @NotNull
    public Entity getPrototype(boolean attach) {
        // The field name must be set before this runs, since it is the only key for finding the
        // prototype.
        Entity prototype = CustomFieldPrototypeImpl.findPrototype(getFieldName());
        if (EntityOperations.equals(prototype, null)) {
            prototype = getCustomFieldType().syncCreatePrototype(getFieldName());
            PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", Boolean.TRUE, Boolean.class);
            PrimitiveAssociationSemantics.set(prototype, "autoAttached", Boolean.valueOf(isAutoAttached()), Boolean.class);
            // The defaults entity comes from the subclass and is linked both ways, as
            // prototype.defaults and defaults.prototype.
            AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", createDefaults());
            PrimitiveAssociationSemantics.set(prototype, "ordinal", Integer.valueOf(getOrdinal()), Integer.class);
            // When no aliases are configured the property stays unset, so getFirstAlias falls back
            // to the field name.
            if (getAliases() != null) {
                PrimitiveAssociationSemantics.set(prototype, "aliases", getAliases(), String.class);
            }
            // The stored defaultVisibility ends as the configured flag, replacing the TRUE written
            // above.
            PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", Boolean.valueOf(getVisibleByDefault()), Boolean.class);
        } else if (EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null)) {
            // An existing prototype that lacks defaults gets them only when its stored type is
            // this field's type; a prototype of another type is left as it is.
            AbstractCustomFieldPrototypeImpl customFieldPrototype = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
            if (customFieldPrototype.getType(prototype) == getCustomFieldType()) {
                AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", createDefaults());
            }
        }
        return prototype;
    }

    @Nullable
    public Entity getProjectField(Entity project, boolean create) {
        // Finds the first ProjectCustomField in the project's fields whose prototype has this
        // field's name, or null.
        Entity pcf = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"),
                "ProjectCustomField",
                new LinksEqualDecorator("prototype", new PropertyEqual("name", getFieldName()), "CustomFieldPrototype")));

        // create project field in case of absence
        if (EntityOperations.equals(pcf, null) && create) {
            // Creation runs under this object's monitor, and getPrototype may itself have to
            // create the prototype first.
            synchronized (this) {
                final Entity prototype = getPrototype();
                pcf = createProjectFieldFromPrototype(project, prototype);
            }
        }

        return pcf;
    }

    @Nullable
    public CategorizedCustomField getParserField() {
        // The prototype is checked for null even though getPrototype is annotated as never
        // returning it; without a keyword node the result stays null.
        final Entity prototype = getPrototype();
        CategorizedCustomField parserField = null;

        if (!EntityOperations.equals(prototype, null)) {
            // The keyword node is looked up in the "prefixTrees" bean by prototype.
            CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), prototype);
            if (node != null) {
                parserField = node.getField();
            }
        }
        return parserField;
    }

    public void setValue(Entity issue, String valueName, boolean create) {
        // The issue's project decides which project field is used; with create false and no field
        // in that project, nothing is written.
        Entity project = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue);
        final Entity field = getProjectField(project, create);
        if (!EntityOperations.equals(field, null)) {
            // The converted value goes to the prototype's setValues as a one-element sequence.
            Object value = createValueFromString(field, valueName, create);
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.singleton(value), AssociationSemantics.getToOne(field, "prototype"));
        }
    }

    protected abstract Entity createDefaults();

    protected Object createValueFromString(Entity field, String valueName, boolean create) {
        // The create flag is not used here; overrides can use it, and the project field's own
        // implementation does the conversion.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(valueName, field);
    }

    protected abstract CustomFieldType getCustomFieldType();

    public abstract void insertMissingValues(String oldEntityNameProperty, final Iterable<Entity> oldValues);

    // check if value can be set to field
    public boolean checkValue(Entity issue, Entity oldEntity) {
        return true;
    }

    public boolean hasChanges(Entity issue) {
        // findPrototype is used instead of getPrototype so that merely asking about changes never
        // creates the prototype; with no prototype the answer is false.
        if (!EntityOperations.equals(CustomFieldPrototypeImpl.findPrototype(getFieldName()), null)) {
            return getCustomFieldType().hasChanges(issue, getPrototype());
        } else {
            return false;
        }
    }

    public String getNewValueName(String oldValueName) {
        return oldValueName;
    }

    public void setDefaultValue(Entity issue) {
        // A null value name with create false, so a project that lacks the field is left
        // untouched; what null turns into depends on createValueFromString.
        setValue(issue, null, false);
    }

    public String getEmptyFieldText() {
        // For a field named "Priority" this gives "No Priority"; subclasses override it with fixed
        // texts.
        return "No " + getFieldName();
    }

    protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
        AbstractCustomFieldPrototypeImpl cpf = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
        // The prototype's type builds the project field, and nullValueText is then overwritten so
        // a subclass's empty text reaches the project field.
        final Entity pcf = cpf.getType(prototype).getProjectCustomField(project, prototype);
        PrimitiveAssociationSemantics.set(pcf, "nullValueText", getEmptyFieldText(), String.class);
        return pcf;
    }

    public boolean isAutoAttached() {
        return true;
    }

    /**
     * Per-instance settings set through the setters; getPrototype copies aliases, ordinal and
     * visibility into a prototype only when it creates one.
     */
    private String myFieldName;
    private String myAliases;
    private int myOrdinal;
    private boolean myVisibleByDefault;

    public String getFieldName() {
        return myFieldName;
    }

    public void setFieldName(String value) {
        myFieldName = value;
    }

    public String getAliases() {
        return myAliases;
    }

    /**
     * The field name in a locale: the configured name in the default locale, else the message
     * youtrack.supplied_field.<id>.name, where <id> is the configured name in lower case with '_'
     * for spaces (e.g. "fix_versions").
     */
    public String getFieldName(Locale locale) {
        return (isDefault(locale) ? getFieldName() : getMsgInLocale("name", locale));
    }

    /**
     * The comma-separated aliases in a locale (message youtrack.supplied_field.<id>.aliases).
     */
    public String getAliases(Locale locale) {
        return (isDefault(locale) ? getAliases() : getMsgInLocale("aliases", locale));
    }

    /**
     * The empty value text in a locale (message youtrack.supplied_field.no_<id>, e.g.
     * youtrack.supplied_field.no_subsystem).
     */
    public String getEmptyFieldTextInLocale(Locale locale) {
        return (isDefault(locale) ? getEmptyFieldText() : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.supplied_field.no_" + getFieldId(), locale));
    }

    private String getMsgInLocale(String suffix, Locale locale) {
        return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.supplied_field." + getFieldId() + "." + suffix, locale);
    }

    private String getFieldId() {
        // For example " Fix Versions " becomes "fix_versions"; lower-casing with Locale.ENGLISH
        // keeps the id the same under any default locale, such as Turkish with its dotless i.
        return getFieldName().trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
    }

    private static boolean isDefault(Locale locale) {
        // A null locale counts as the default, so the configured name, aliases and empty text are
        // returned as they are.
        return locale == null || LocaleUtil.DEFAULT_LOCALE.equals(locale);
    }

    /**
     * The first of the field's aliases, or its name when it has none, ready for a command to be
     * appended (e.g. "for " + "me").
     */
    public StringBuilder getFirstAlias() {
        // The aliases are read from the stored prototype, not from myAliases, so they reflect what
        // was persisted; for "fv, fix for" the result is "fv".
        String aliases = (String) PrimitiveAssociationSemantics.get(getPrototype(), "aliases", String.class, null);
        // An empty first entry, as in ", x", gives "" and so falls back to the field name.
        String first = (aliases == null ? "" : aliases.split(",")[0].trim());
        return new StringBuilder(first.length() > 0 ? first : getFieldName());
    }

    public void setAliases(String value) {
        myAliases = value;
    }

    public int getOrdinal() {
        return myOrdinal;
    }

    public void setOrdinal(int value) {
        myOrdinal = value;
    }

    public boolean getVisibleByDefault() {
        return myVisibleByDefault;
    }

    public void setVisibleByDefault(boolean value) {
        myVisibleByDefault = value;
    }
}
