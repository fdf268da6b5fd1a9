/*
 * Controller for actions answered in one call without template rendering. It may run concurrently,
 * and on entry it either demands basic authentication or delegates to processSimpleAction inside a
 * transient session.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public abstract class SimpleActionController extends ActionController {
  public SimpleActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  @Override
  public boolean isConcurrentAction() {
    return true;
  }

  public boolean requiresBasicAuth() {
    return false;
  }

  @Override
  protected ResponseAction doEnterAction() {
    // True when no transient session was current beforehand. Only then does this method abort or
    // commit the session it began.
    boolean $nt$6660_0 = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession ts16660_0 = DnqUtils.beginTransientSession("doEnterAction_0");
    try
    {
      // When basic auth is required, the challenge response for the realm is returned and
      // processSimpleAction does not run.
      if (requiresBasicAuth()) {
        return ResponseFactory.getInstance().getAuthRequiredResponse(getBasicAuthRealm());
      } else {
        return processSimpleAction();
      }
    }
    catch (Throwable _ex_)
    {
      if ($nt$6660_0)
      {
        TransientStoreUtil.abort(_ex_, ts16660_0);
      }
      // Unchecked exceptions pass through unchanged; checked ones are wrapped in a
      // RuntimeException.
      if (_ex_ instanceof RuntimeException)
      {
        throw (RuntimeException)_ex_;
      }
      throw new RuntimeException(_ex_);
    }
    finally
    {
      if ($nt$6660_0)
      {
        TransientStoreUtil.commit(ts16660_0);
      }
    }
  }

  protected ResponseAction processSimpleAction() {
    return null;
  }

  protected String getBasicAuthRealm() {
    return "webr";
  }
}
