/*
 * Represents one version entity found while parsing command or search text, tied to the version
 * field type bean taken from the ServiceLocator. When a command is applied, it creates a
 * ProjectVersionCommandExecutor carrying the matched version and passes itself as the executor's
 * filter creator. The static lookup finds version keywords in a prefix tree under the
 * "CUSTOM_VERSION" category.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.ComplexCommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectVersionFieldValue extends BundleCustomFieldValue<Entity> {
    /**
     * The constructor is package-private, so instances are built from within this package. The
     * "singleVersionFieldType" bean must be registered with a type assignable to
     * SingleVersionFieldType, or the cast fails.
     */
    ProjectVersionFieldValue(Entity version, int matchingStart) {
        super(version, matchingStart, (SingleVersionFieldType) ServiceLocator.getBean("singleVersionFieldType"));
    }

    @Override
    protected ComplexCommandExecutor<Entity> createCommandExecutor(CategorizedCustomField field, PredefinedCommandType commandType) {
        return new ProjectVersionCommandExecutor(field, commandType, getFieldValue(), this);
    }

    @Nullable
    public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, final @NotNull Entity value) {
        // The result may be null, as the annotation states, when the keyword bundle has no match
        // for this version under the "CUSTOM_VERSION" category.
        return BundleCustomFieldValue.findKeyWord(keyWordBundle, value, "CUSTOM_VERSION");
    }
}
