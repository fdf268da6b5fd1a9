package jetbrains.youtrack.ring.login;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.intellij.hub.auth.oauth2.consumer.HubTokenSource;
import com.intellij.hub.auth.oauth2.consumer.TokenLoader;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.FirstRunTest;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AccountsClient;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.settings.RingLifecycleListener;
import standins.HubStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sign-in server settings screens, their connection check, the export
 * of users and groups, the REST resources and the event sync, against a hub stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

  /**
   * The administrator enables the integration on its screen, gives the hub's address and the
   * service's credentials, and exports the users and groups: the hub holds them, root is linked
   * with its hub account, the export log lists the steps, the check then finds the integration
   * working and the REST resources name the hub and the linked user.
   */
  @Test
  public void theScreenConnectsAndExportsUsersAndGroups() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/ring");
    Assert.assertTrue(root.event("SmartAdmin.Ring.RingSettings.enableRingIntegration:click", "SmartAdmin.Ring.RingSettings.enableRingIntegration", "true").contains("SmartAdmin.Ring.RingSettings.ringURL"));
    root.event("SmartAdmin.Ring.RingSettings:methodCall_setRingURL", "__param__value", hub.getUrl());
    root.event("SmartAdmin.Ring.RingSettings.rp.setCredentialsLink:click");
    root.event("SmartAdmin.Ring.RingSettings.credentialsDialog:methodCall_submit", "SmartAdmin.Ring.RingSettings.credentialsDialog.serviceIdText", "svc-1", "SmartAdmin.Ring.RingSettings.credentialsDialog.serviceSecretText", "s3cret");
    Assert.assertTrue(root.event("SmartAdmin.Ring.RingSettings.status:methodCall_test").contains("is not exported to Ring yet"));
    root.event("SmartAdmin.Ring.RingSettings.ep:methodCall_toggleExport");
    String log = "";
    for (long deadline = System.currentTimeMillis() + 20000; !log.contains("Export finished") && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
      log = FirstRunTest.read(ProgramServer.get("/ringExportLog", ProgramServer.ROOT).getInputStream());
    }
    Assert.assertTrue(log, log.contains("3 user groups processed") && log.contains("2 users processed"));
    Assert.assertTrue(root.event("SmartAdmin.Ring.RingSettings.status:methodCall_test").contains("Active and working"));

    String rootId = ringId();
    Map<String, Object> remoteRoot = hub.item("users", rootId);
    Assert.assertEquals("root", remoteRoot.get("name"));
    Assert.assertEquals(3, hub.items("usergroups").size());
    Assert.assertTrue(((List<?>) remoteRoot.get("groups")).size() > 0);
    Assert.assertTrue(FirstRunTest.read(ProgramServer.get("/rest/ring", ProgramServer.ROOT).getInputStream()).contains(hub.getUrl()));
    Assert.assertTrue(FirstRunTest.read(ProgramServer.get("/rest/ring/user/" + rootId, ProgramServer.ROOT).getInputStream()).contains("root"));
  }

  /**
   * The credentials dialog does not show the stored secret: sent with the secret left empty, it
   * keeps the stored one.
   */
  @Test
  public void anEmptySecretKeepsTheStoredOne() throws Exception {
    check("svc-1", "s3cret");
    Browser root = Browser.signIn("root", "root");
    root.open("/ring");
    root.event("SmartAdmin.Ring.RingSettings.rp.setCredentialsLink:click");
    root.event("SmartAdmin.Ring.RingSettings.credentialsDialog:methodCall_submit", "SmartAdmin.Ring.RingSettings.credentialsDialog.serviceIdText", "svc-1", "SmartAdmin.Ring.RingSettings.credentialsDialog.serviceSecretText", "");
    Assert.assertEquals("s3cret", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "secret", String.class, null);
      }
    }));
  }

  /**
   * The header settings keep the addresses of the hub's header script and styles.
   */
  @Test
  public void theHeaderSettingsKeepTheHeadersAddresses() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/ringHeaderSettings");
    Assert.assertTrue(root.event("SmartAdmin.RingHeaderSettings.save:click", "SmartAdmin.RingHeaderSettings.jsUrlInput", hub.getUrl() + "/header.js",
        "SmartAdmin.RingHeaderSettings.cssUrlInput", hub.getUrl() + "/header.css", "SmartAdmin.RingHeaderSettings.cssLibUrlInput", hub.getUrl() + "/lib.css").contains("Settings updated"));
    String page = root.open("/ringHeaderSettings");
    Assert.assertTrue(page.contains(hub.getUrl() + "/header.js") && page.contains(hub.getUrl() + "/lib.css"));
  }

  /**
   * The predecessor's screen enables its integration, keeps the address and the service's
   * credentials, and its check reaches the same hub with the service's token up to the root's
   * export; its ticket sign-in signs in the user an account's e-mail names.
   */
  @Test
  public void theJetPassScreenChecksTheConnection() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/jetpass");
    root.event("SmartAdmin.Jetpass.JetpassSettings.enableJetpassIntegration:click", "SmartAdmin.Jetpass.JetpassSettings.enableJetpassIntegration", "true");
    root.event("SmartAdmin.Jetpass.JetpassSettings:methodCall_setJetpassURL", "__param__value", hub.getUrl());
    root.event("SmartAdmin.Jetpass.JetpassSettings.rp.setCredentialsLink:click");
    String registered = root.event("SmartAdmin.Jetpass.JetpassSettings.credentialsDialog:methodCall_submit", "SmartAdmin.Jetpass.JetpassSettings.credentialsDialog.serviceIdText", "svc-1", "SmartAdmin.Jetpass.JetpassSettings.credentialsDialog.serviceSecretText", "s3cret");
    Assert.assertTrue(registered, registered.contains("YouTrack is registered and verified in JetPass"));
    String tested = root.event("SmartAdmin.Jetpass.JetpassSettings.status:methodCall_test");
    Assert.assertTrue(tested, tested.contains("YouTrack user \\'root\\' is not exported to JetPass yet"));

    // a ticket sign-in: the account whose verified e-mail is root's signs in as root; one of no
    // user here would need a new user, which the licence refuses (back to the login page)
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(((UserService) ServiceLocator.getBean("userService")).getRoot(), "email", "root@example.com", String.class);
      }
    });
    Browser visitor = new Browser();
    Assert.assertEquals(302, visitor.get("/JetpassAuthenticated?ticket=" + hub.authorize(hubUser("Root Person", "root@example.com"))).getResponseCode());
    Assert.assertTrue(FirstRunTest.read(visitor.get("/rest/user/current").getInputStream()).contains("login=\"root\""));
    Browser jane = new Browser();
    Assert.assertEquals(302, jane.get("/JetpassAuthenticated?ticket=" + hub.authorize(hubUser("Jane Doe", "jane@example.com"))).getResponseCode());
    Assert.assertTrue(FirstRunTest.read(jane.get("/rest/user/current").getInputStream()).contains("login=\"guest\""));
    Assert.assertNull(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("Jane_Doe");
      }
    }));
  }

  /**
   * Timeouts changed in the JetPass settings reach the requests of its accounts client.
   */
  @Test
  public void theJetPassTimeoutsReachItsRequests() {
    final jetbrains.youtrack.jetpass.login.AuthClientWrapper jetpass = (jetbrains.youtrack.jetpass.login.AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient");
    final Map<String, Object> sent = new java.util.HashMap<String, Object>();
    ClientFilter catcher = new ClientFilter() {
      public ClientResponse handle(ClientRequest request) {
        sent.putAll(request.getProperties());
        throw new ClientHandlerException("not sent");
      }
    };
    for (final int seconds : new int[]{7, 9}) {
      AccountsClient accounts = _Txn.eval(new _FunctionTypes._return_P0_E0<AccountsClient>() {
        public AccountsClient invoke() {
          PrimitiveAssociationSemantics.set(jetpass.getSettings(), "jetpassURL", hub.getUrl(), String.class);
          PrimitiveAssociationSemantics.set(jetpass.getSettings(), "readTimeout", seconds, Integer.class);
          return jetpass.getAccountsClient();
        }
      });
      accounts.getHubClient().getJerseyClient().addFilter(catcher);
      try {
        accounts.getRootResource().get(String.class);
      } catch (ClientHandlerException e) {
      } finally {
        accounts.getHubClient().getJerseyClient().removeFilter(catcher);
      }
      Assert.assertEquals(seconds * 1000, sent.get(ClientConfig.PROPERTY_READ_TIMEOUT));
    }
  }

  /**
   * Callers sharing a token source all get a token while each token the hub gives lasts under a
   * minute, so that every call loads a new one.
   */
  @Test
  public void aSharedTokenSourceServesEveryCaller() throws Exception {
    final String raw = "h." + Base64.getUrlEncoder().encodeToString("svc-1\nroot\n\n0".getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    final HubTokenSource source = new HubTokenSource(new TokenLoader() {
      public TokenLoader.TokenData loadAccessToken() {
        return new TokenLoader.TokenData(raw, null, System.currentTimeMillis() + 30000);
      }
    });
    ExecutorService pool = Executors.newFixedThreadPool(8);
    List<Future<Object>> calls = new ArrayList<Future<Object>>();
    for (int i = 0; i < 8; i++) {
      calls.add(pool.submit(new Callable<Object>() {
        public Object call() {
          for (int j = 0; j < 20000; j++) {
            Assert.assertNotNull(source.get());
          }
          return null;
        }
      }));
    }
    for (Future<Object> call : calls) {
      call.get();
    }
    pool.shutdown();
  }

  private static String hubUser(String name, String email) {
    Map<String, Object> contact = new java.util.LinkedHashMap<String, Object>();
    contact.put("type", "email");
    contact.put("email", email);
    contact.put("verified", true);
    Map<String, Object> user = new java.util.LinkedHashMap<String, Object>();
    user.put("name", name);
    user.put("contacts", java.util.Collections.singletonList(contact));
    return hub.addItem("users", user);
  }

  /**
   * A user signs in on the hub, whose redirect brings the authorization code: the program exchanges
   * it for the user's token and signs in the local user linked with that hub account (root, linked
   * by the export).
   */
  @Test
  public void theSignInServerSignsItsUserIn() throws Exception {
    Browser visitor = new Browser();
    HttpURLConnection redirect = visitor.get("/RingAuthenticated?code=" + hub.authorize(ringId()) + "&state=%2Fprojects");
    Assert.assertEquals(302, redirect.getResponseCode());
    Assert.assertTrue(redirect.getHeaderField("Location"), redirect.getHeaderField("Location").endsWith("/projects"));
    Assert.assertTrue(FirstRunTest.read(visitor.get("/rest/user/current").getInputStream()).contains("login=\"root\""));
  }

  /**
   * With permissions managed in the hub, the integration's start exports what is not there yet
   * (projects as spaces, roles, groups, users) and starts the event sync: changes of root's name
   * and of a group in the hub reach them within a sync round (every 15 s).
   */
  @Test
  public void theSyncBringsTheHubsChanges() throws Exception {
    check("svc-1", "s3cret");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("ringSettings"), "enabled", true, Boolean.class);
        ((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).enableForGroups(java.util.Collections.singletonList(UserGroupImpl.getAllUsersGroup()));
      }
    });
    // the hub's own permissions, which the program's permissions with a hub key stand for
    for (Permission permission : Permission.values()) {
      if (permission.getRingPermissionKey() != null) {
        Map<String, Object> hubPermission = new java.util.LinkedHashMap<String, Object>();
        hubPermission.put("key", permission.getRingPermissionKey());
        hubPermission.put("name", permission.getRingPermissionKey());
        hubPermission.put("service", java.util.Collections.singletonMap("id", "0-0-0-0-0"));
        hub.addItem("permissions", hubPermission);
      }
    }
    RawIssues.store("Synced", "SYN");
    new RingLifecycleListener().start();
    String rootId = ringId();
    Assert.assertNotNull(hub.item("users", rootId));
    Assert.assertEquals("Synced", names("spaces").get(0));
    Assert.assertTrue(names("roles").containsAll(java.util.Arrays.asList("Observer", "Reporter", "Developer", "Admin", "Project Admin")));
    hub.change("users", rootId, "name", "Root Admin");
    hub.change("usergroups", (String) hub.items("usergroups").get(names("usergroups").indexOf("Reporters")).get("id"), "description", "reporters, as the hub has them");
    String synced = null;
    for (long deadline = System.currentTimeMillis() + 40000; !"Root Admin / reporters, as the hub has them".equals(synced) && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
      synced = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return PrimitiveAssociationSemantics.get(((UserService) ServiceLocator.getBean("userService")).getRoot(), "fullName", String.class, null)
              + " / " + PrimitiveAssociationSemantics.get(UserGroupImpl.findUserGroup("Reporters"), "description", String.class, null);
        }
      });
    }
    Assert.assertEquals("Root Admin / reporters, as the hub has them", synced);
  }

  /**
   * A rename of a project's resource in the hub reaches the project's name, without the prefix
   * of the resource's name.
   */
  @Test
  public void theSyncRenamesTheProjectOfAResource() throws Exception {
    hub.change("resources", (String) hub.items("resources").get(names("resources").indexOf("YouTrack Project Synced")).get("id"), "name", "YouTrack Project Renamed");
    String name = null;
    for (long deadline = System.currentTimeMillis() + 40000; !"Renamed".equals(name) && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
      name = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return PrimitiveAssociationSemantics.get(ProjectImpl.findProject("SYN"), "name", String.class, null);
        }
      });
    }
    Assert.assertEquals("Renamed", name);
  }

  private static List<Object> names(String collection) {
    List<Object> names = new java.util.ArrayList<Object>();
    for (Map<String, Object> item : hub.items(collection)) {
      names.add(item.get("name"));
    }
    return names;
  }

  private static String ringId() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity data = AssociationSemantics.getToOne(((UserService) ServiceLocator.getBean("userService")).getRoot(), "ringData");
        return data == null ? null : PrimitiveAssociationSemantics.get(data, "ringUserId", String.class, null);
      }
    });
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
