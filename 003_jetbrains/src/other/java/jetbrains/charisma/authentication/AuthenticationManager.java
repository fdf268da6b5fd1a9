/*
 * Runs every configured authentication module, in the order set by setAuthModules, against one
 * login context and returns the resulting user. Each module sees the user set by earlier ones, and
 * a later non-null result overwrites it, while a module returning null leaves it unchanged.
 * Exceptions from a module are logged and skipped, so one failing module does not stop the chain.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationManager implements IAuthenticationManager {

  protected static Log log = LogFactory.getLog(AuthenticationManager.class);

  private List<IAuthenticationModule> modules;

  public Entity authorize(LoginContext context) {
    for (IAuthenticationModule module : ListSequence.fromList(modules)) {
      try {
        Entity moduleUser = module.authenticate(context);
        if (!EntityOperations.equals(moduleUser, null)) {
          context.setUser(moduleUser);
        }
      } catch (Throwable ex) {
        if (log.isErrorEnabled()) {
          log.error("Error on authentificating via module " + module.getClass().getName(), ex);
        }
      }
    }
    Entity result = context.getUser();
    // A banned user makes the login fail with a null result, even though the context still holds
    // that user.
    if (!EntityOperations.equals(result, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).isBanned(result)) {
      result = null;
    }
    // Flushes whatever the modules changed in the current session before the result is returned.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return result;
  }

  public void setAuthModules(List<IAuthenticationModule> modules) {
    // Orders the modules by getPriority, and authorize iterates them in this stored order.
    this.modules = ListSequence.fromList(modules).sort(new ISelector<IAuthenticationModule, Comparable<?>>() {
      public Comparable<?> select(IAuthenticationModule it) {
        return it.getPriority();
      }
    }, true).toListSequence();
  }
}
