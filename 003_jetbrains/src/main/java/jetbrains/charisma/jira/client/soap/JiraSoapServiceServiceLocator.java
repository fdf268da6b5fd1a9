/*
 * Turns calls on the JiraSoapService interface into Axis calls without generated stubs. A dynamic
 * proxy routes each interface method to call(), which builds a fresh Call from the method's name,
 * parameter types and return type. The type mappings for all beans and arrays are worked out once,
 * by reflection over the interface, into the static TYPES map when the class loads. They are then
 * registered on every call.
 */
package jetbrains.charisma.jira.client.soap;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis 1.4 service of the JIRA server's SOAP endpoint at one address. Its port is a stub built on
 * the JiraSoapService interface: each method call is sent as an rpc/encoded SOAP call of the same
 * name in SERVICE_NAMESPACE with the arguments in0, in1, ...; the beans of this package travel as
 * BEANS_NAMESPACE types of their simple name, and their arrays as ArrayOf_tns1_<bean>
 * (ArrayOf_xsd_string, ArrayOf_xsd_base64Binary) in SERVICE_NAMESPACE. Faults come back as AxisFault.
 */
public class JiraSoapServiceServiceLocator extends Service implements JiraSoapServiceService {
  public static final String SERVICE_NAMESPACE = "http://soap.plugin.jira.charisma.jetbrains";
  public static final String BEANS_NAMESPACE = "http://beans.soap.plugin.jira.charisma.jetbrains";
  /**
   * Built once by collectTypes during class initialization and only read afterwards. It is a
   * LinkedHashMap, so registrations follow a fixed order.
   */
  private static final Map<Class<?>, QName> TYPES = collectTypes();

  private final String address;

  public JiraSoapServiceServiceLocator(String address) {
    this.address = address;
  }

  public String getcharismasoapserviceAddress() {
    return address;
  }

  /**
   * A malformed address surfaces here as ServiceException. Creating the proxy opens no connection;
   * that happens only when a method is called.
   */
  public JiraSoapService getcharismasoapservice() throws ServiceException {
    try {
      return getcharismasoapservice(new URL(address));
    } catch (MalformedURLException e) {
      throw new ServiceException(e);
    }
  }

  public JiraSoapService getcharismasoapservice(final URL portAddress) throws ServiceException {
    return (JiraSoapService) Proxy.newProxyInstance(JiraSoapService.class.getClassLoader(), new Class[]{JiraSoapService.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods declared by Object, such as toString, equals and hashCode, are answered by the
        // handler object itself and never reach the server.
        if (method.getDeclaringClass() == Object.class) {
          return method.invoke(this, args);
        }
        return call(portAddress, method, args);
      }
    });
  }

  private Object call(URL portAddress, Method method, Object[] args) throws java.rmi.RemoteException {
    Call call;
    try {
      // A new Call per invocation, because parameters and the return type are added per method and
      // must not pile up across calls.
      call = (Call) createCall();
    } catch (ServiceException e) {
      throw new AxisFault(e.getMessage(), e);
    }
    call.setTargetEndpointAddress(portAddress);
    call.setOperationStyle(Style.RPC);
    call.setOperationUse(Use.ENCODED);
    call.setEncodingStyle(Constants.URI_SOAP11_ENC);
    call.setOperationName(new QName(SERVICE_NAMESPACE, method.getName()));
    // Arrays get Axis array serializers and beans get bean serializers, both keyed by the QNames
    // collected in TYPES.
    for (Map.Entry<Class<?>, QName> type : TYPES.entrySet()) {
      if (type.getKey().isArray()) {
        call.registerTypeMapping(type.getKey(), type.getValue(), ArraySerializerFactory.class, ArrayDeserializerFactory.class);
      } else {
        call.registerTypeMapping(type.getKey(), type.getValue(), BeanSerializerFactory.class, BeanDeserializerFactory.class);
      }
    }
    Class<?>[] parameterTypes = method.getParameterTypes();
    for (int i = 0; i < parameterTypes.length; i++) {
      // Parameters are named by position: getIssue(token, key) sends in0 and in1, both as
      // xsd:string.
      call.addParameter("in" + i, xmlType(TYPES, parameterTypes[i]), parameterTypes[i], ParameterMode.IN);
    }
    if (method.getReturnType() == void.class) {
      call.setReturnType(XMLType.AXIS_VOID);
    } else {
      call.setReturnType(xmlType(TYPES, method.getReturnType()), method.getReturnType());
    }
    // The proxy passes null args for a method without parameters, so an empty array is sent
    // instead.
    return call.invoke(args == null ? new Object[0] : args);
  }

  /**
   * String, the listed primitives and byte[] map to fixed XSD types. Any other class is looked up
   * in the collected map and yields null when absent.
   */
  private static QName xmlType(Map<Class<?>, QName> types, Class<?> type) {
    if (type == String.class) {
      return Constants.XSD_STRING;
    } else if (type == long.class) {
      return Constants.XSD_LONG;
    } else if (type == int.class) {
      return Constants.XSD_INT;
    } else if (type == boolean.class) {
      return Constants.XSD_BOOLEAN;
    } else if (type == byte[].class) {
      return Constants.XSD_BASE64;
    }
    return types.get(type);
  }

  /**
   * The beans and arrays reachable from the interface's signatures and from the beans' properties.
   */
  private static Map<Class<?>, QName> collectTypes() {
    Map<Class<?>, QName> types = new LinkedHashMap<Class<?>, QName>();
    for (Method method : JiraSoapService.class.getMethods()) {
      addType(types, method.getReturnType());
      for (Class<?> parameterType : method.getParameterTypes()) {
        addType(types, parameterType);
      }
    }
    return types;
  }

  private static void addType(Map<Class<?>, QName> types, Class<?> type) {
    // Checked first so that recursion ends on cycles between beans. A bean is put in the map
    // before its properties are walked.
    if (types.containsKey(type)) {
      return;
    }
    // byte[] is left out because it maps to base64 as a whole. The component is added first so
    // that the name can tell beans from simple types: RemoteIssue[] becomes
    // ArrayOf_tns1_RemoteIssue, String[] becomes ArrayOf_xsd_string and byte[][] becomes
    // ArrayOf_xsd_base64Binary.
    if (type.isArray() && type != byte[].class) {
      Class<?> component = type.getComponentType();
      addType(types, component);
      String componentName = (types.containsKey(component) ? "tns1_" : "xsd_") + xmlType(types, component).getLocalPart();
      types.put(type, new QName(SERVICE_NAMESPACE, "ArrayOf_" + componentName));
    } else if (type.getPackage() == JiraSoapService.class.getPackage() && !(Throwable.class.isAssignableFrom(type))) {
      types.put(type, new QName(BEANS_NAMESPACE, type.getSimpleName()));
      try {
        for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
          // A null type means an indexed-only property, which has nothing to map. The class
          // property that every bean reports has type Class, which the package test skips.
          if (property.getPropertyType() != null) {
            addType(types, property.getPropertyType());
          }
        }
      } catch (IntrospectionException e) {
        // Rethrown unchecked, so it surfaces as a failure to initialize this class.
        throw new IllegalStateException(e);
      }
    }
  }
}
