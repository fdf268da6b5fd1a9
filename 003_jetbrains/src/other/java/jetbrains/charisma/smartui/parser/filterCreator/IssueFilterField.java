/*
 * Combines the legacy filter field and contextual contracts into one type.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

public interface IssueFilterField<E> extends LegacyFilterField<E>, Contextual {
}
