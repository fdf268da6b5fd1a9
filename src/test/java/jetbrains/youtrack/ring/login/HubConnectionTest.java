package jetbrains.youtrack.ring.login;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import standins.HubStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A44: the connection check of the sign-in server settings against a hub stand-in on loopback,
 * with the address and service credentials stored as the settings screen stores them (its page
 * fails to render once enabled, see the report), run by the check the screen's status runs.
 */
public class HubConnectionTest {
  private static HubStandIn hub;

  @BeforeClass
  public static void start() throws Exception {
    hub = new HubStandIn("0-0-0-0-0");
    hub.addService("svc-1", "s3cret", "Tracker");
    hub.start(0);
    ProgramServer.startWithBeans();
  }

  @AfterClass
  public static void stop() {
    hub.stop();
  }

  /**
   * The check reaches the hub, gets a service token with the stored credentials and finds the
   * service: a wrong secret is told apart from an unknown service, and with the right ones the
   * check goes on to the root user's export.
   */
  @Test
  public void theCheckTellsTheServiceCredentialsApart() {
    Assert.assertEquals(ConnectionTestResult.SERVICE_WRONG_SECRET.getMessage(), check("svc-1", "wrong").getMessage());
    Assert.assertEquals(ConnectionTestResult.SERVICE_NOT_REGISTERED.getMessage(), check("svc-9", "s3cret").getMessage());
    // the service is found; the next step, the users' export, has not run
    Assert.assertEquals(ConnectionTestResult.ROOT_NOT_EXPORTED.getMessage(), check("svc-1", "s3cret").getMessage());
  }

  private static ConnectionTestResult check(final String serviceId, final String secret) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity settings = (Entity) ServiceLocator.getBean("ringSettings");
        PrimitiveAssociationSemantics.set(settings, "url", hub.getUrl(), String.class);
        PrimitiveAssociationSemantics.set(settings, "serviceId", serviceId, String.class);
        PrimitiveAssociationSemantics.set(settings, "secret", secret, String.class);
      }
    });
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ConnectionTestResult>() {
      public ConnectionTestResult invoke() {
        return ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).testConnection(true);
      }
    });
  }
}
