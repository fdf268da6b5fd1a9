/*
 * Adds the "GROUP" tree key to the five predefined keywords held in groupFields and adds nothing
 * to any other keyword.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.plugins.FieldTreeKeyExtender;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class GroupTreeKeyExtender implements FieldTreeKeyExtender {

    private Set<BaseField> groupFields = SetSequence.fromSetAndArray(new HashSet<BaseField>(), new BaseField[]{PredefinedField.UPDATED_BY, PredefinedField.COMMENTED_BY, PredefinedField.BY, PredefinedField.VOTED_BY, PredefinedField.VISIBLE_TO});

    public Iterable<String> getAdditionalTreeKeys(BaseField keyWord) {
        // Keywords outside the set yield null rather than an empty sequence.
        return SetSequence.fromSet(groupFields).contains(keyWord) ? Sequence.singleton("GROUP") : null;
    }

}
