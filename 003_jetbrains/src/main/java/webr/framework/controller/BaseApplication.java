/*
 * Per-thread context for request handling and helpers for session and cookie fields.
 * startRequestProcessing binds the request, response, servlet, start time and a fresh composite
 * command to the thread and then notifies servlet listeners and the registered application
 * listeners; finishRequestProcessing notifies and then clears those thread locals, so the two must
 * be paired on the same thread. Servlet init and destroy bind a separate servlet slot so
 * getServlet also answers outside requests. Session fields live in one map stored as an HTTP
 * session attribute, with names optionally scoped to the current window, and values converted on
 * write and restored on read; cookie fields hold base64-encoded id strings produced by the central
 * manager.
 */
package webr.framework.controller;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.runtime.response.JsCompositeCommandResponse;

public final class BaseApplication {
    private static final Log log = LogFactory.getLog(BaseApplication.class);

    /**
     * Name of the single session attribute that holds the map of all session fields.
     */
    private static final String SESSION_VARIABLES = BaseApplication.class.getName() + "SESSION_VARIABLES";

    private static ThreadLocal<HttpServletRequest> myRequest = new ThreadLocal<HttpServletRequest>();
    private static ThreadLocal<Long> myStartRequestProcessingTime = new ThreadLocal<Long>();
    private static ThreadLocal<HttpServletResponse> myResponse = new ThreadLocal<HttpServletResponse>();

    /**
     * Set only by setStreamedOutput and cleared when request processing finishes.
     */
    private static final ThreadLocal<Boolean> isStreamedOutput = new ThreadLocal<Boolean>();

    private static ThreadLocal<MainServlet> myServlet = new ThreadLocal<MainServlet>();
    /**
     * The servlet being initialized or destroyed on this thread, outside request processing.
     */
    private static ThreadLocal<MainServlet> myInitServlet = new ThreadLocal<MainServlet>();
    /**
     * Lazily filled from the "window_id" request parameter by getCurrentWindowId, or set directly.
     */
    private static ThreadLocal<String> myCurrentWindowId = new ThreadLocal<String>();

    private static ThreadLocal<JsCompositeCommandResponse> myCompositeCommand = new ThreadLocal<JsCompositeCommandResponse>();

    /**
     * One list shared by every thread; listeners are notified in the order they were added.
     */
    private static List<BaseApplicationListener> listeners = new ArrayList<BaseApplicationListener>();

    private BaseApplication() {
    }

    /**
     * Only request processing sets myServlet, so code running during servlet init or destroy
     * counts as outside a request.
     */
    public static boolean isInsideRequestProcessing() {
      return myServlet.get() != null;
    }
    
    public static void startRequestProcessing(final HttpServletRequest request,
                                              HttpServletResponse response,
                                              final MainServlet servlet) {
        // All thread locals are set before any listener runs, so listeners can already read the
        // request, response and servlet.
        BaseApplication.setRequest(request);
        myStartRequestProcessingTime.set(System.currentTimeMillis());
        myResponse.set(response);
        myServlet.set(servlet);
        // Drops a window id left over from an earlier request on a reused thread.
        myCurrentWindowId.remove();
        myCompositeCommand.set(new JsCompositeCommandResponse());
        // Servlet listeners are notified before the application listeners.
        servlet.notifyListeners(new ListenerVisitor<ServletListener>() {
          public void visit(ServletListener l) {
            l.startRequestProcessing(request, getResponse(), servlet);
          }
        });
          notifyListeners(new ListenerVisitor<BaseApplicationListener>() {
            public void visit(BaseApplicationListener l) {
              l.startRequestProcessing();
            }
          });
    }

    /**
     * Listeners run before the thread locals are removed, so they can still read the request; this
     * overload does not notify servlet listeners.
     */
    public static void finishRequestProcessing() {
      notifyListeners(new ListenerVisitor<BaseApplicationListener>() {
        public void visit(BaseApplicationListener l) {
          l.finishRequestProcessing();
        }
      });
      myRequest.remove();
      myStartRequestProcessingTime.remove();
      myResponse.remove();
      
      isStreamedOutput.remove();

      myServlet.remove();
      myCurrentWindowId.remove();
      myCompositeCommand.remove();
    }

    public static void finishRequestProcessing(MainServlet servlet) {
      servlet.notifyListeners(new ListenerVisitor<ServletListener>() {
        public void visit(ServletListener l) {
          l.finishRequestProcessing();
        }
      });
      // Servlet listeners run first, then the application listeners and cleanup.
      finishRequestProcessing();
    }

    public static void startServletInit(final MainServlet servlet) {
      // Bound before the listeners run so that getServlet answers during their callbacks.
      myInitServlet.set(servlet);
      servlet.notifyListeners(new ListenerVisitor<ServletListener>() {
        public void visit(ServletListener l) {
          l.beforeServletInit(servlet);
        }
      });
    }

    public static void finishServletInit(MainServlet servlet) {
      servlet.notifyListeners(new ListenerVisitor<ServletListener>() {
        public void visit(ServletListener l) {
          l.afterServletInit();
        }
      });
      myInitServlet.remove();
    }

    public static void startServletDestroy(MainServlet servlet) {
      myInitServlet.set(servlet);
    }

    public static void finishServletDestroy() {
      myInitServlet.remove();
    }

    public interface ListenerVisitor<T> {
      public void visit(T listener);
    }
    
    private static void notifyListeners(ListenerVisitor<BaseApplicationListener> v) {
      for(BaseApplicationListener l : listeners) {
        v.visit(l);
      }
    }
    
    public static void addListener(BaseApplicationListener l) {
      listeners.add(l);
    }

    public static void removeListener(BaseApplicationListener l) {
      listeners.remove(l);
    }

    public static MainServlet getServlet() {
        // The request servlet wins over the one bound for init or destroy.
        return myServlet.get() != null ? myServlet.get() : myInitServlet.get();
    }

    public static ServletContext getServletContext() {
        MainServlet servlet = getServlet();
        return servlet == null ? null : servlet.getServletContext();
    }

    /**
     * The context path plus the servlet path of the current request.
     */
    public static String getFullContextPath() {
        // Needs a request bound to the thread.
        return getRequest().getContextPath() + getRequest().getServletPath();
    }

    public static void setRequest(HttpServletRequest request) {
        myRequest.set(request);
    }

    public static void setStreamedOutput() {
      isStreamedOutput.set(Boolean.TRUE);
    }
    
      public static boolean getStreamedOutput() {
         Boolean result = isStreamedOutput.get();
         // Unset counts as false.
         return result != null && result;
      }

    public static HttpServletRequest getRequest() {
        return myRequest.get();
    }

    public static Long getStartRequestProcessingTime() {
        return myStartRequestProcessingTime.get();
    }

    public static StringBuffer getDefaultBaseURL() {
        HttpServletRequest request = getRequest();
        StringBuffer url = new StringBuffer(48);
        synchronized(url) {
            String scheme = request.getScheme();
            int port = request.getServerPort();
            url.append(scheme);
            url.append("://");
            url.append(request.getServerName());
            if (port > 0 && (
                  (scheme.equalsIgnoreCase("http") && port != 80)
                  || (scheme.equalsIgnoreCase("https") && port != 443)
            )) {
                url.append(':');
                url.append(port);
            }
            url.append(request.getContextPath());
        }
        return url;
    }

    public static HttpServletResponse getResponse() {
        return myResponse.get();
    }

    public static CentralManager getCentralManager() {
        return (CentralManager) ServiceLocator.getBean("centralManager");
    }

    public static JsCompositeCommandResponse getCompositeCommand() {
        return myCompositeCommand.get();
    }

    /**
     * Non-global names are scoped to the window; for window "7" and name "user" the stored key is
     * "$7$-user".
     */
    public static <T> T getSessionField(String name, boolean global) {
        if (!global) {
            name = getPerWindowSessionParamName(name);
        }
        return getSessionField(name);
    }

    private static <T> String getPerWindowSessionParamName(String name) {return getWindowPrefix(getCurrentWindowId()) + '-' + name;}
    private static <T> String getWindowPrefix(String windowId) {return '$' + windowId + '$';}

    public static void clearSessionFieldsForWindowId(String windowId) {
        cleanSessionBean(windowId, getSessionFieldMap());
    }

    /**
     * Iterates over a copy of the keys so entries can be removed while looping, and locks the map
     * like every other accessor.
     */
    public static void cleanSessionBean(String windowId, Map<String, Serializable> sessionBean) {
        if(sessionBean == null) {
            return;
        }
        synchronized(sessionBean) {
            String prefix = getWindowPrefix(windowId);
            for(String key : new HashSet<String>(sessionBean.keySet())) {
                if(key.startsWith(prefix)) {
                    sessionBean.remove(key);
                }
            }
        }
    }

    /**
     * Reverses the conversion done by setSessionField. A stored entity id needs a current
     * transient session to be turned back into an entity. A missing key is filled with its
     * registered initializer's value, or null, and stored so later reads find it; a key stored
     * with null returns null without consulting the initializer.
     */
    public static <T> T getSessionField(String name, HttpSession httpSession) {
        Map<String, Serializable> sessionBean = getSessionBean(httpSession);
        if (sessionBean == null) {
          return null;
        }

        synchronized (sessionBean) {
          if (sessionBean.containsKey(name)) {
            Object value = sessionBean.get(name);
            if (value instanceof AsStringWrapper) {
              AsStringWrapper handler = (AsStringWrapper) value;
              return (T) handler.getValue();
            }
            if (value instanceof EntityId) {
              TransientStoreSession dbSession = DnqUtils.getCurrentTransientSession();
              if (dbSession == null) {
                throw new IllegalStateException("No current transient session.");
              }
              return (T) (dbSession.getEntity((EntityId) value));
            }
            if (value instanceof TemporaryEntityWrapper) {
              return (T) ((TemporaryEntityWrapper)value).entity;
            }
            return (T) value;
          } else {
            Object initialValue = null;
            if (getCentralManager().getSessionVariableInitializers().containsKey(name)) {
              initialValue = getCentralManager().getSessionVariableInitializers().get(name).getInitialValue();
            }
            setSessionField(name, initialValue);
            return (T) initialValue;
          }
        }
      }

      public static <T> T getSessionField(String name) {
        // Outside request processing there is no session to read, so the result is null.
        if(!isInsideRequestProcessing()) return null;
        return getSessionField(name, getRequest().getSession());
      }

      public static <T> T setSessionField(String name, T value, boolean global) {
        if (!global) {
            name = getPerWindowSessionParamName(name);
        }
        return setSessionField(name, value);
      }

      /**
       * Values are stored by kind: null as is, Serializable as is (checked before Entity),
       * temporary entities wrapped, persisted entities by id, anything else as a converted string;
       * entities still in state new are refused. Returns null without storing when no request is
       * bound.
       */
      public static <T> T setSessionField(String name, T value) {
        Map<String, Serializable> sessionBean = getSessionFieldMap();
        if (sessionBean == null) {
          return null;
        }

        synchronized (sessionBean) {
          if (value == null) {
            sessionBean.put(name, null);
          } else if (value instanceof Serializable) {
            sessionBean.put(name, (Serializable) value);
          } else if (value instanceof Entity) {
            if (((TransientEntity) value).isTemporary()) {
              sessionBean.put(name, new TemporaryEntityWrapper((Entity) value));
            } else if (((TransientEntity) value).isNew()) {
              throw new IllegalStateException("Entity in state new can't be stored in http session: " + value);
            } else {
              sessionBean.put(name, ((Entity) value).getId());
            }
          } else {
            sessionBean.put(name, new AsStringWrapper(value));
          }
        }
        return value;
      }

    /**
     * Reverses setCookieField: base64 to UTF-8 text, then the central manager converts it into an
     * object of className.
     */
    public static Object getCookieField(String name, String className) {
        Cookie cookie = findCookie(name);
        if (cookie == null) return null;
        String value = cookie.getValue();

        // Decoding
        try {
            byte[] bytes = value.getBytes();
            byte[] decoded = Base64.decodeBase64(bytes);
            value = new String(decoded,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return getServlet().getCentralManager().fromIdString(value, className);
    }

    public static <T> T setCookieField(String name, T value) {
        return BaseApplication.setCookieField(name, value,null);
    }

    /**
     * A non-null value is stored as URL-safe base64 of its UTF-8 id string and kept for
     * 60*60*24*365 = 31,536,000 seconds; a null value expires an existing cookie by setting max
     * age 0, and with no existing cookie nothing is sent.
     */
    public static <T> T setCookieField(String name, T value, String domainPattern) {
        Cookie cookie = findCookie(name);

        if (value!=null) {
            String stringValue = getServlet().getCentralManager().toIdString(value);
            // Encoding
            try {
                byte[] bytes = stringValue.getBytes("UTF-8");
                stringValue = Base64.encodeBase64URLSafeString(bytes);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if (cookie==null) cookie = new Cookie(name, stringValue);
            else cookie.setValue(stringValue);
            cookie.setMaxAge(60*60*24*365);
        } else {
            if (cookie==null) {
                // noop
            } else {
                cookie.setMaxAge(0);
                cookie.setValue(null);
            }
        }

        if (cookie!=null) {
          if(domainPattern!=null) {
            cookie.setDomain(domainPattern);
          }
          String path = myRequest.get().getContextPath();
          // A root context has an empty context path, which is sent as "/".
          cookie.setPath("".equals(path)?"/":path);
          cookie.setVersion(0);
          myResponse.get().addCookie(cookie);
        }
        return value;
    }

    /**
     * Read from the request parameter once and cached for the rest of the request; null outside
     * request processing.
     */
    public static String getCurrentWindowId() {
        if (isInsideRequestProcessing()) {
            String currentWindowId = myCurrentWindowId.get();
            if(currentWindowId == null) {
                currentWindowId = getRequest().getParameter("window_id");
                myCurrentWindowId.set(currentWindowId);
            }
            return currentWindowId;
        }
        return null;
    }

    public static void setCurrentWindowId(String currentWindowId) {
        myCurrentWindowId.set(currentWindowId);
    }

    /**
     * Creates and stores the map on first use; returns null when no request is bound to the
     * thread.
     */
    public static Map<String, Serializable> getSessionFieldMap() {
        HttpServletRequest servletRequest = getRequest();
        if (servletRequest == null) {
            return null;
        }
        Map<String,Serializable> sessionBean = getSessionBean(servletRequest.getSession());
        if (sessionBean == null) {
            try {
                sessionBean = new HashMap<String,Serializable>();
                servletRequest.getSession().setAttribute(SESSION_VARIABLES, sessionBean);
                log.debug("Created bean for session variables");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sessionBean;
    }

    public static Map<String, Serializable> getSessionBean(HttpSession session) {
        return session == null ? null : (Map<String, Serializable>) session.getAttribute(SESSION_VARIABLES);
    }

    /**
     * Needs a bound request; if several cookies share the name, the last one wins.
     */
    private static Cookie findCookie(String name) {
        Cookie cookie = null ;
        Cookie[] cookies = myRequest.get().getCookies();

        if (cookies == null) return null;

        for(Cookie cur : cookies) {
            if (cur.getName().equals(name)) {
                cookie = cur;
            }
        }
        return cookie;
    }    
   

    /**
     * Keeps a value that is not Serializable as its type name plus its string form; getValue
     * rebuilds it through the type converter.
     */
    private static class AsStringWrapper implements Serializable {
        private String myTypeName;
        private String myValueAsString;

        public AsStringWrapper(@NotNull Object value) {
            TypeConvertManager typeConvertManager = getCentralManager().getTypeConvertManager();
            myValueAsString = typeConvertManager.toString(value);
            myTypeName = value.getClass().getName();
        }

        public Object getValue() {
            TypeConvertManager typeConvertManager = getCentralManager().getTypeConvertManager();
            return typeConvertManager.fromString(myValueAsString, myTypeName);
        }
    }
    
    /**
     * Holds the temporary entity itself, since it has no stored id to look up later.
     */
    private static class TemporaryEntityWrapper implements Serializable {
        Entity entity;

        private TemporaryEntityWrapper(Entity entity) {
          this.entity = entity;
        }
      }
      
}
