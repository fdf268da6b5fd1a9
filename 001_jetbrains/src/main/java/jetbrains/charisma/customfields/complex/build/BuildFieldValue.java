/*
 * Represents one build entity, with its matching-start index, as a bundle custom field value,
 * always typed by the "singleBuildFieldType" service bean.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class BuildFieldValue extends BundleCustomFieldValue<Entity> {
    BuildFieldValue(Entity build, int matchingStart) {
        super(build, matchingStart, (SingleBuildFieldType) ServiceLocator.getBean("singleBuildFieldType"));
    }
}
