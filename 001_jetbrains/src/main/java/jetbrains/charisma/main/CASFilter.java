/*
 * Intercepts incoming Jersey requests: for GET requests whose path mentions agile or reports, it
 * checks inside a transaction whether Ring integration is on and no user is signed in. If so, it
 * writes a redirect to the login page onto the current response. The request object is always
 * passed on unchanged, so other requests continue as normal.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import java.io.IOException;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.BaseApplication;

public class CASFilter implements ContainerRequestFilter {

    public ContainerRequest filter(ContainerRequest req) {
        // A null request or any method other than GET skips the check entirely.
        if (req == null || !isEqual(req.getMethod(), "GET")) {
            return req;
        }
        final String path = req.getPath();
        // Substring match, so "/api/agileboards" or "/reportsList" also qualify.
        if (!path.contains("agile") && !path.contains("reports")) {
            return req;
        }
        // The user lookup and settings check run inside a transaction.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // A null resident means no signed-in user; only then is the redirect issued.
                if (RingSettingsImpl.isIntegrationEnabled() && EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
                    try {
                        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getRedirectToLoginAction().doAction(BaseApplication.getResponse());
                    } catch (IOException ex) {
                    }
                }
            }
        });
        return req;
    }

    private static boolean isEqual(Object o1, Object o2) {
        // Null-safe comparison: a null o1 matches only a null o2.
        return o1 != null ? o1.equals(o2) : o1 == o2;
    }

}
