/*
 * A completion suggestion that adds a SuggestionType to the base item's option, description,
 * completion range and matching range; the type defaults to CATEGORY_VALUE. The copy constructor
 * copies every one of these values through setters. The five-argument constructor sets the
 * matching range to 0..0 and marks the description as HTML, while the seven-argument constructor
 * leaves the HTML flag at the base item's default.
 */
package jetbrains.charisma.smartui.suggest;

import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

public class Suggestion extends SuggestItemImpl {
	public static int OPTIONS_LIMIT = 15;

	private SuggestionType type = SuggestionType.CATEGORY_VALUE;

	public Suggestion(Suggestion suggestion) {
		super();
		setOption(suggestion.getOption());
		setDescription(suggestion.getDescription());
		setCompletionStart(suggestion.getCompletionStart());
		setCompletionEnd(suggestion.getCompletionEnd());
		setMatchingStart(suggestion.getMatchingStart());
		setMatchingEnd(suggestion.getMatchingEnd());
		setHtmlDescription(suggestion.isHtmlDescription());
		setType(suggestion.getType());
	}

	public Suggestion(String option, String description) {
		super();
		setOption(option);
		setDescription(description);
	}

  public Suggestion(String val, String text, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type) {
    this(val, text);
    setCompletionStart(completionStart);
    setCompletionEnd(completionEnd);
    setMatchingStart(matchingStart);
    setMatchingEnd(matchingEnd);
    setType(type);
  }

  /**
   * Delegates with matchingStart and matchingEnd both 0, then marks the description as HTML.
   */
  public Suggestion(String val, String text, int completionStart, int completionEnd, SuggestionType type) {
    this(val, text, completionStart, completionEnd, 0, 0, type);
    setHtmlDescription(true);
  }

	public void setType(SuggestionType type) {
		this.type = type;
	}

	public SuggestionType getType() {
		return type;
	}

	/**
	 * Returns the enum's numeric code, for example 3 for ERROR and 1 for CATEGORY_NAME.
	 */
	public int getSuggestionType() {
		return type.type;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		// Prefixes the base text with the type name, for example "ERROR: " followed by the base
		// toString.
		res.append(getType()).append(": ").append(super.toString());
		return res.toString();
	}

	private static String getPrefix(String prefix) {
		int i = prefix.lastIndexOf(' ');
		return prefix.substring(i + 1);
	}
}
