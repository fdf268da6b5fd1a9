/*
 * Gives each suggestion category a fixed integer code from 1 to 4, read through the public type
 * field.
 */
package jetbrains.charisma.smartui.suggest;

public enum  SuggestionType {
	        CATEGORY_NAME(1), CATEGORY_VALUE(2), ERROR(3), COMMANT_TYPE(4);

	        SuggestionType(int codeCompletionType) {
	            type = codeCompletionType;
	        }

	        public int type;
	    }
