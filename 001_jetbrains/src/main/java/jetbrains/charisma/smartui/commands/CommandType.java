/*
 * Describes which kind of command a keyword names: either a predefined command type, or an issue
 * link prototype together with a direction. Only one of the two is set by a given constructor; the
 * other stays null. As a `Suggestable`, it produces completion entries labelled as a command or a
 * link type. `createPredicate` builds a matcher that selects the link variant by prototype and
 * direction.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.jetbrains.annotations.Nullable;

public class CommandType implements Suggestable {
  private Entity linkPrototype;
  private boolean outward;
  /**
   * Null for link command types; `isPredefined` relies on this.
   */
  private PredefinedCommandType predefined;
  /**
   * When false, `getSuggestion` returns null, so the type can still be matched without being
   * offered in completion.
   */
  private final boolean shouldSuggest;

  public CommandType(PredefinedCommandType predefined) {
    this(predefined, true);
  }

  public CommandType(PredefinedCommandType predefined, boolean shouldSuggest) {
    this.predefined = predefined;
    this.shouldSuggest = shouldSuggest;
  }

  public CommandType(Entity linkPrototype, boolean outward) {
    this(linkPrototype, outward, true);
  }

  public CommandType(Entity linkPrototype, boolean outward, boolean shouldSuggest) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.shouldSuggest = shouldSuggest;
  }

  public String getName() {
    throw new UnsupportedOperationException();
  }

  /**
   * The predefined name, or the link role name for the stored direction, becomes the suggestion
   * text. The highlighted range runs from 0 to the length of the typed match, e.g. 0..3 for "lin".
   */
  public Suggestion getSuggestion(@Nullable Context context, String matching, int completionStart, int completionEnd) {
    if (!shouldSuggest) {
      return null;
    }
    if (isPredefined()) {
      return new Suggestion(predefined.getName(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.command"), completionStart, completionEnd, 0, matching.length(), SuggestionType.COMMAND_TYPE);
    }
    return new Suggestion(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandType.link_type"), completionStart, completionEnd, 0, matching.length(), SuggestionType.COMMAND_TYPE);
  }

  public boolean isPredefined() {
    return predefined != null;
  }

  public boolean isLink() {
    // Link types are recognized by a non-null prototype, compared through the persistence layer's
    // entity equality instead of a plain reference check.
    return !(EntityOperations.equals(this.linkPrototype, null));
  }

  public PredefinedCommandType getPredefinedCommandType() {
    return predefined;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  public boolean getOuward() {
    return outward;
  }

  /**
   * The predicate matches a CommandType whose link prototype equals the given entity under entity
   * equality and whose direction flag is the same.
   */
  public static IPredicate createPredicate(final Entity linkPrototype, final boolean outward) {
    return new IPredicate<CommandType>() {
      public boolean matches(CommandType value) {
        return EntityOperations.equals(value.linkPrototype, linkPrototype) && value.outward == outward;
      }
    };
  }
}
