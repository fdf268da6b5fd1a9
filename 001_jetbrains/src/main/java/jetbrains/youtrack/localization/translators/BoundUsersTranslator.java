/*
 * Translates the display names of two built-in users, the guest and root, which it gets from the
 * userService bean. Each name is replaced with the target-locale text for its id.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class BoundUsersTranslator extends BaseTranslator implements ITranslator {
  public BoundUsersTranslator() {
  }

  public void toLocale(final Locale fromLocale, final Locale locale) {
    // When a guest entity exists, its fullName is overwritten without checking, so an edited guest
    // name is replaced too.
    Entity guest = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
    if (!(EntityOperations.equals(guest, null))) {
      PrimitiveAssociationSemantics.set(guest, "fullName", getInLocale("yoturack.uses.guest.name", locale), String.class);
    }

    Entity root = ((UserService) ServiceLocator.getBean("userService")).getRoot();
    // Root is renamed only if its fullName still equals the localizedMsg text for the root id, so
    // a customized name is kept. A null fullName fails the equals check and is left alone.
    if (!(EntityOperations.equals(root, null)) && ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("yoturack.user.root.name", new Object[0]).equals(PrimitiveAssociationSemantics.get(root, "fullName", String.class, null))) {
      PrimitiveAssociationSemantics.set(root, "fullName", getInLocale("yoturack.user.root.name", locale), String.class);
    }
  }

  public int getOrdinal() {
    return 50;
  }
}
