/*
 * Wraps one string as a query keyword value, passing that string as both of the first two
 * superclass arguments.
 */
package jetbrains.charisma.customfields.simple.string;

import jetbrains.charisma.customfields.simple.common.SimpleIssueFieldValue;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.keyword.BaseField;

public class StringFieldValue extends SimpleIssueFieldValue<String> implements ICommandExecutorFactory{
    /**
     * Package-private, so only ParserStringField and the STRINGS prefix iterable create these.
     */
    StringFieldValue(String value, String description) {
        super(value, value, description, 0);
    }

    @Override
    public BaseField getAloneField() {
        return null;
    }
}
