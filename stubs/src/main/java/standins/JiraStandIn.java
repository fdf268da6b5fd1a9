// Stand-in for a JIRA server as the program's JIRA client (JiraSoapClient) calls it: the SOAP
// service at /rpc/soap/charismasoapservice (rpc/encoded through the SOAP library's own server side,
// with the client's bean and array types) answering logins, projects, issues a dozen at a time,
// comments, links, attachments, users, groups and the issue types, priorities, resolutions and
// statuses from the data it is given; attachment contents at /secure/attachment/<id>/<name>,
// behind the same credentials. Calls for data it was not given fail as the server's faults do.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.beans.PropertyDescriptor;
import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.JiraSoapService;
import jetbrains.charisma.jira.client.soap.JiraSoapServiceServiceLocator;
import jetbrains.charisma.jira.client.soap.RemoteAttachment;
import jetbrains.charisma.jira.client.soap.RemoteComment;
import jetbrains.charisma.jira.client.soap.RemoteGroup;
import jetbrains.charisma.jira.client.soap.RemoteIssue;
import jetbrains.charisma.jira.client.soap.RemoteIssueLink;
import jetbrains.charisma.jira.client.soap.RemoteIssueLinkType;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemotePriority;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteResolution;
import jetbrains.charisma.jira.client.soap.RemoteStatus;
import jetbrains.charisma.jira.client.soap.RemoteUser;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;

public class JiraStandIn extends LoopbackServer {
  private final String login;
  private final String password;
  private final String token = "token-" + System.nanoTime();
  private final Map<String, RemoteProject> projects = new LinkedHashMap<String, RemoteProject>();
  private final Map<String, RemoteIssue> issues = new LinkedHashMap<String, RemoteIssue>();
  private final Map<String, List<RemoteComment>> comments = new LinkedHashMap<String, List<RemoteComment>>();
  private final Map<String, List<RemoteAttachment>> attachments = new LinkedHashMap<String, List<RemoteAttachment>>();
  private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
  private final List<RemoteIssueLink> links = new ArrayList<RemoteIssueLink>();
  private final List<RemoteIssueLinkType> linkTypes = new ArrayList<RemoteIssueLinkType>();
  private final Map<String, RemoteUser> users = new LinkedHashMap<String, RemoteUser>();
  private final Map<String, RemoteGroup> groups = new LinkedHashMap<String, RemoteGroup>();
  private RemoteIssueType[] issueTypes = new RemoteIssueType[0];
  private RemotePriority[] priorities = new RemotePriority[0];
  private RemoteResolution[] resolutions = new RemoteResolution[0];
  private RemoteStatus[] statuses = new RemoteStatus[0];
  private AxisServer engine;

  public JiraStandIn(String login, String password) {
    this.login = login;
    this.password = password;
  }

  /**
   * Serves a try: {@code JiraStandIn <port> <login> <password> <project key>:<project name>
   * [<issue summary>]...}: the login is the project's lead, its issues are numbered from 1. Runs
   * until stopped.
   */
  public static void main(String[] args) throws Exception {
    JiraStandIn jira = new JiraStandIn(args[1], args[2]);
    RemoteUser lead = new RemoteUser();
    lead.setName(args[1]);
    lead.setFullname(args[1]);
    jira.addUser(lead);
    RemoteProject project = new RemoteProject();
    project.setKey(args[3].split(":", 2)[0]);
    project.setName(args[3].split(":", 2)[1]);
    project.setLead(args[1]);
    project.setPermissionScheme(new jetbrains.charisma.jira.client.soap.RemotePermissionScheme());
    project.getPermissionScheme().setPermissionMappings(new jetbrains.charisma.jira.client.soap.RemotePermissionMapping[0]);
    jira.addProject(project);
    for (int i = 4; i < args.length; i++) {
      RemoteIssue issue = new RemoteIssue();
      issue.setId(String.valueOf(10000 + i));
      issue.setKey(project.getKey() + "-" + (i - 3));
      issue.setSummary(args[i]);
      issue.setReporter(args[1]);
      issue.setCreated(java.util.Calendar.getInstance());
      issue.setUpdated(issue.getCreated());
      issue.setComponents(new jetbrains.charisma.jira.client.soap.RemoteComponent[0]);
      issue.setAffectsVersions(new jetbrains.charisma.jira.client.soap.RemoteVersion[0]);
      issue.setFixVersions(new jetbrains.charisma.jira.client.soap.RemoteVersion[0]);
      issue.setCustomFieldValues(new jetbrains.charisma.jira.client.soap.RemoteCustomFieldValue[0]);
      jira.addIssue(issue);
    }
    jira.start(Integer.parseInt(args[0]));
  }

  public synchronized void addProject(RemoteProject project) {
    projects.put(project.getKey(), project);
  }

  public synchronized void addIssue(RemoteIssue issue) {
    issues.put(issue.getKey(), issue);
  }

  public synchronized void addComment(String issueKey, RemoteComment comment) {
    list(comments, issueKey).add(comment);
  }

  public synchronized void addAttachment(String issueKey, RemoteAttachment attachment, byte[] content) {
    list(attachments, issueKey).add(attachment);
    contents.put(attachment.getId() + "/" + attachment.getFilename(), content);
  }

  public synchronized void addLinkType(RemoteIssueLinkType type) {
    linkTypes.add(type);
  }

  /**
   * A link of the type from the issue with the source id to the one with the destination id.
   */
  public synchronized void addLink(RemoteIssueLink link) {
    links.add(link);
  }

  public synchronized void addUser(RemoteUser user) {
    users.put(user.getName(), user);
  }

  public synchronized void addGroup(RemoteGroup group) {
    groups.put(group.getName(), group);
  }

  public synchronized void setConstants(RemoteIssueType[] issueTypes, RemotePriority[] priorities, RemoteResolution[] resolutions, RemoteStatus[] statuses) {
    this.issueTypes = issueTypes;
    this.priorities = priorities;
    this.resolutions = resolutions;
    this.statuses = statuses;
  }

  private static <T> List<T> list(Map<String, List<T>> map, String key) {
    if (!map.containsKey(key)) {
      map.put(key, new ArrayList<T>());
    }
    return map.get(key);
  }

  public LoopbackServer start(int port) throws IOException {
    final Object service = Proxy.newProxyInstance(JiraSoapService.class.getClassLoader(), new Class[]{JiraSoapService.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        synchronized (JiraStandIn.this) {
          return answer(method, args == null ? new Object[0] : args);
        }
      }
    });
    SOAPService soap = new SOAPService(new RPCProvider() {
      protected Object makeNewServiceObject(MessageContext context, String className) {
        return service;
      }
    });
    soap.setOption("className", JiraSoapService.class.getName());
    soap.setOption("allowedMethods", "*");
    soap.setStyle(Style.RPC);
    soap.setUse(Use.ENCODED);
    List<String> namespaces = new ArrayList<String>();
    namespaces.add(JiraSoapServiceServiceLocator.SERVICE_NAMESPACE);
    soap.getServiceDescription().setNamespaceMappings(namespaces);
    soap.getServiceDescription().setDefaultNamespace(JiraSoapServiceServiceLocator.SERVICE_NAMESPACE);
    TypeMapping mapping = soap.getTypeMappingRegistry().getOrMakeTypeMapping(Constants.URI_SOAP11_ENC);
    for (Map.Entry<Class<?>, QName> type : types().entrySet()) {
      Class<?> javaType = type.getKey();
      mapping.register(javaType, type.getValue(),
          BaseSerializerFactory.createFactory(javaType.isArray() ? ArraySerializerFactory.class : BeanSerializerFactory.class, javaType, type.getValue()),
          BaseDeserializerFactory.createFactory(javaType.isArray() ? ArrayDeserializerFactory.class : BeanDeserializerFactory.class, javaType, type.getValue()));
    }
    SimpleProvider configuration = new SimpleProvider();
    configuration.deployService("charismasoapservice", soap);
    engine = new AxisServer(configuration);
    return super.start(port);
  }

  /**
   * The beans and arrays of the service's signatures and the beans' properties, named as the
   * client names them.
   */
  private static Map<Class<?>, QName> types() {
    Map<Class<?>, QName> types = new LinkedHashMap<Class<?>, QName>();
    for (Method method : JiraSoapService.class.getMethods()) {
      addType(types, method.getReturnType());
      for (Class<?> parameter : method.getParameterTypes()) {
        addType(types, parameter);
      }
    }
    return types;
  }

  private static void addType(Map<Class<?>, QName> types, Class<?> type) {
    if (types.containsKey(type)) {
      return;
    }
    if (type.isArray() && type != byte[].class) {
      Class<?> component = type.getComponentType();
      addType(types, component);
      String componentName = types.containsKey(component) ? "tns1_" + component.getSimpleName() : "xsd_" + (component == String.class ? "string" : component.getSimpleName().toLowerCase());
      types.put(type, new QName(JiraSoapServiceServiceLocator.SERVICE_NAMESPACE, "ArrayOf_" + componentName));
    } else if (type.getPackage() == JiraSoapService.class.getPackage() && !(Throwable.class.isAssignableFrom(type))) {
      types.put(type, new QName(JiraSoapServiceServiceLocator.BEANS_NAMESPACE, type.getSimpleName()));
      try {
        for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
          if (property.getPropertyType() != null) {
            addType(types, property.getPropertyType());
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The service's answer to a call; every call but login carries the session token first.
   */
  private Object answer(Method method, Object[] args) throws AxisFault {
    String name = method.getName();
    if (name.equals("login")) {
      if (login.equals(args[0]) && password.equals(args[1])) {
        return token;
      }
      throw new AxisFault("Invalid username or password");
    }
    boolean tokenFirst = args.length > 0 && method.getParameterTypes()[0] == String.class && !name.equals("getDozenSuccessiveIssues");
    if (tokenFirst && !token.equals(args[0])) {
      throw new AxisFault("User not authenticated");
    }
    // The session never ends here: every login returns this instance's one token, logout returns
    // true and leaves that token valid for later calls, and the token never expires. A JIRA server
    // opens a separate session for each login and closes it on logout.
    if (name.equals("logout")) {
      return true;
    } else if (name.equals("getProjects")) {
      return projects.values().toArray(new RemoteProject[0]);
    } else if (name.equals("getProjectByKey")) {
      // An unknown project key gives null here, where a JIRA server answers with a remote fault.
      return projects.get(args[1]);
    } else if (name.equals("getIssueTypes") || name.equals("getSubTaskIssueTypes")) {
      // Sub-task types are always an empty array here, whatever types setConstants was given,
      // where a JIRA server lists its sub-task issue types.
      return name.equals("getIssueTypes") ? issueTypes : new RemoteIssueType[0];
    } else if (name.equals("getPriorities")) {
      return priorities;
    } else if (name.equals("getResolutions")) {
      return resolutions;
    } else if (name.equals("getStatuses")) {
      return statuses;
    } else if (name.equals("getIssueLinkTypes")) {
      return linkTypes.toArray(new RemoteIssueLinkType[0]);
    } else if (name.equals("getProjectIssueCount")) {
      return (long) projectIssues((String) args[1], 0).size();
    } else if (name.equals("getDozenSuccessiveIssues")) {
      String key = (String) args[1];
      List<RemoteIssue> page = projectIssues(key.substring(0, key.lastIndexOf('-')), Long.parseLong(key.substring(key.lastIndexOf('-') + 1)));
      return page.subList(0, Math.min(12, page.size())).toArray(new RemoteIssue[0]);
    } else if (name.equals("getIssue")) {
      // An unknown issue key gives null here, where a JIRA server answers with a remote fault.
      return issues.get(args[1]);
    } else if (name.equals("getParent")) {
      return null;
    } else if (name.equals("getComments")) {
      return list(comments, (String) args[1]).toArray(new RemoteComment[0]);
    } else if (name.equals("getAttachmentsFromIssue")) {
      return list(attachments, (String) args[1]).toArray(new RemoteAttachment[0]);
    } else if (name.equals("getInwardLinks") || name.equals("getOutwardLinks")) {
      List<RemoteIssueLink> found = new ArrayList<RemoteIssueLink>();
      for (RemoteIssueLink link : links) {
        if ((name.equals("getInwardLinks") ? link.getDestinationId() : link.getSourceId()).equals(((RemoteIssue) args[0]).getId())) {
          found.add(link);
        }
      }
      return found.toArray(new RemoteIssueLink[0]);
    } else if (name.equals("getVoters") || name.equals("getComponents") || name.equals("getVersions") || name.equals("getCustomFields")) {
      // Components, versions, custom fields and voters always come back as empty arrays of the
      // method's declared component type, whatever project or issue is asked for. A JIRA server
      // returns the project's components and versions and its configured custom fields.
      return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
    } else if (name.equals("getUser")) {
      return users.get(args[1]);
    } else if (name.equals("getGroup")) {
      return groups.get(args[1]);
    }
    throw new AxisFault("Not supported: " + name);
  }

  /**
   * The project's issues from the number on, in number order.
   */
  private List<RemoteIssue> projectIssues(String projectKey, long from) {
    List<RemoteIssue> found = new ArrayList<RemoteIssue>();
    for (RemoteIssue issue : issues.values()) {
      String key = issue.getKey();
      if (key.substring(0, key.lastIndexOf('-')).equals(projectKey) && Long.parseLong(key.substring(key.lastIndexOf('-') + 1)) >= from) {
        found.add(issue);
      }
    }
    java.util.Collections.sort(found, new java.util.Comparator<RemoteIssue>() {
      public int compare(RemoteIssue a, RemoteIssue b) {
        return Long.compare(Long.parseLong(a.getKey().substring(a.getKey().lastIndexOf('-') + 1)), Long.parseLong(b.getKey().substring(b.getKey().lastIndexOf('-') + 1)));
      }
    });
    return found;
  }

  protected void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith(JiraSoapClient.ATTACHMENT_PATH)) {
      String[] credentials = basicCredentials(exchange);
      byte[] content;
      synchronized (this) {
        content = contents.get(path.substring(JiraSoapClient.ATTACHMENT_PATH.length()));
      }
      if (credentials == null || !credentials[0].equals(login) || !credentials[1].equals(password) || content == null) {
        answer(exchange, credentials == null ? 401 : 404, "text/plain", path);
        return;
      }
      exchange.sendResponseHeaders(200, content.length);
      OutputStream out = exchange.getResponseBody();
      out.write(content);
      out.close();
      return;
    }
    if (!path.equals(JiraSoapClient.SERVICE_PATH) || !"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 404, "text/plain", path);
      return;
    }
    MessageContext context = new MessageContext(engine);
    context.setRequestMessage(new Message(new ByteArrayInputStream(body(exchange).getBytes("UTF-8")), false));
    context.setTargetService("charismasoapservice");
    Message response;
    int status = 200;
    try {
      engine.invoke(context);
      response = context.getResponseMessage();
    } catch (AxisFault fault) {
      response = new Message(fault);
      status = 500;
    }
    exchange.getResponseHeaders().set("SOAPAction", "\"\"");
    answer(exchange, status, "text/xml", response.getSOAPPartAsString());
  }
}
