/*
 * Declares one method that takes the security navigator and returns the response action to send.
 */
package jetbrains.mps.webr.userManagement.runtime;

import webr.framework.runtime.response.ResponseAction;

/**
 * Sends a user who must log in to the login page; the navigator keeps the URL to return to.
 */
public interface RedirectAction {
  ResponseAction doRedirect(SecurityNavigator manager);
}
