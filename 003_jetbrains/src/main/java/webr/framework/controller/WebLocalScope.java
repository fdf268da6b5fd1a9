/*
 * Spring Scope that keeps one BeanContainer per servlet context, or per thread when no servlet
 * context is bound. CONTAINERS is copy-on-write: readers use the volatile map without locking,
 * while each change builds a new map and publishes it under GLOBAL_WRITE_LOCK. getContainer picks
 * the thread's container when BaseApplication reports no servlet context, and otherwise finds or
 * creates that context's container. get and remove then work on the chosen container under its
 * writeSynchObject. close and closeAll destroy containers through the given factory and drop them
 * from the map.
 */
package webr.framework.controller;

import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.execution.locks.Latch;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalScope implements Scope {

    /**
     * This is the MDC key under which setLocalBeanContainer stores the container's config, so log
     * lines can carry it.
     */
    public static final String MDC_SERVLET_CONTEXT_KEY = WebLocalScope.class.getName() + "ServletContext";

    /**
     * Serialises every replacement of CONTAINERS, and readers never take it.
     */
    private static final Latch GLOBAL_WRITE_LOCK = Latch.create();

    /**
     * This is consulted only when BaseApplication reports no servlet context, and it is filled by
     * setLocalBeanContainer.
     */
    public static final ThreadLocal<BeanContainer> LOCAL_CONTAINER = new ThreadLocal<BeanContainer>();

    public static volatile Map<ServletContext, BeanContainer> CONTAINERS = new HashMap<ServletContext, BeanContainer>();

    /**
     * Offers no contextual objects, and Spring treats null as none.
     */
    public Object resolveContextualObject(String s) {
        return null;
    }

    /**
     * Double-checked lookup: the unlocked read serves the common hit, and the second read under
     * the lock stops two threads from both calling the factory for the same name. A null from the
     * factory is returned but not stored, so the next call asks the factory again.
     */
    public Object get(String name, ObjectFactory objectFactory) {
        final BeanContainer container = getContainer();
        Object result = container.getBean(name);
        if (result != null) {
            return result;
        }

        synchronized (container.writeSynchObject) {
            // Refuses to create beans once the container is marked as destroying.
            if (container.destroying) {
                throw new IllegalStateException("Container already closed");
            }

            result = container.getBean(name);
            if (result != null) {
                return result;
            }

            result = objectFactory.getObject();

            if (result != null) {
                container.setBean(name, result);
            }
            return result;
        }
    }

    public Object remove(String name) {
        BeanContainer container = getContainer();
        synchronized (container.writeSynchObject) {
            return container.remove(name);
        }
    }

    public void registerDestructionCallback(String name, Runnable callback) {
        getContainer().registerDestructionCallback(name, callback);
    }

    /**
     * Returns no conversation id, so local beans are not tied to any session or request
     * identifier.
     */
    public String getConversationId() {
        return null;
    }

    /**
     * Destroys the current container, and even if destroy throws, it still rebuilds CONTAINERS
     * without that container's context and then clears the thread-local binding.
     */
    static void close(ConfigurableBeanFactory beanFactory) {
        final BeanContainer container = getContainer();
        try {
            container.destroy(beanFactory);
        } finally {
            try {
                GLOBAL_WRITE_LOCK.acquire();
                final ServletContext removed = container.getContext();
                final Map<ServletContext, BeanContainer> containers = CONTAINERS;
                // The new map is sized for the old one minus the entry being left out.
                Map<ServletContext, BeanContainer> result = new HashMap<ServletContext, BeanContainer>(containers.size() - 1);
                for (ServletContext context : containers.keySet()) {
                    if (!removed.equals(context)) {
                        result.put(context, containers.get(context));
                    }
                }
                CONTAINERS = result;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                GLOBAL_WRITE_LOCK.release();
            }
            LOCAL_CONTAINER.remove();
        }
    }

    /**
     * Destroys a snapshot of all containers outside the latch, then swaps in an empty map.
     * Thread-local bindings on other threads are left as they are.
     */
    static void closeAll(ConfigurableBeanFactory beanFactory) {
        final LinkedList<BeanContainer> containers = new LinkedList<BeanContainer>(CONTAINERS.values());
        for (BeanContainer container : containers) {
            container.destroy(beanFactory);
        }
        try {
            GLOBAL_WRITE_LOCK.acquire();
            CONTAINERS = new HashMap<ServletContext, BeanContainer>();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            GLOBAL_WRITE_LOCK.release();
        }
    }

    /**
     * Reads the current snapshot without locking.
     */
    public static boolean isEmpty() {
        return CONTAINERS.isEmpty();
    }

    /**
     * Example: with CONTAINERS = {A→c1}, a request on context B misses and takes the latch. It
     * then re-reads, since another thread may have added B meanwhile, copies A→c1 into a map sized
     * 2, adds B→c2 and publishes it. The next lookup for B then hits without locking.
     */
    @NotNull
    public static BeanContainer getContainer() {
        final ServletContext context = BaseApplication.getServletContext();
        // Without a servlet context, the thread must already have a container bound through
        // setLocalBeanContainer.
        if (context == null) {
            BeanContainer container = LOCAL_CONTAINER.get();
            if (container == null) {
                throw new IllegalStateException("No local bean container provided!");
            }
            return container;
        }
        BeanContainer container = CONTAINERS.get(context);
        if (container == null) {
            HttpServlet servlet = BaseApplication.getServlet();
            // A new container needs the servlet's config, so a context without a servlet cannot
            // get one.
            if (servlet == null) {
                throw new IllegalStateException("Neither local bean container nor Servlet provided");
            }
            ServletConfig servletConfig = servlet.getServletConfig();
            try {
                GLOBAL_WRITE_LOCK.acquire();
                final Map<ServletContext, BeanContainer> containers = CONTAINERS;
                container = containers.get(context);
                if (container == null) {
                    Map<ServletContext, BeanContainer> result = new HashMap<ServletContext, BeanContainer>(containers.size() + 1);
                    for (ServletContext each : containers.keySet()) {
                        result.put(each, containers.get(each));
                    }
                    container = new BeanContainer(servletConfig, context);
                    result.put(context, container);
                    CONTAINERS = result;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                GLOBAL_WRITE_LOCK.release();
            }
        }
        return container;
    }

    /**
     * Lookup only: unlike the no-argument form, this never creates a container.
     */
    @NotNull
    public static BeanContainer getContainer(ServletContext context) {
        final BeanContainer result = CONTAINERS.get(context);
        if (result == null) {
            throw new IllegalStateException("No local bean container provided!");
        }
        return result;
    }

    /**
     * Pair this with removeLocalBeanContainer, for example in a finally block, so the thread does
     * not keep the container and the MDC entry afterwards.
     */
    public static void setLocalBeanContainer(BeanContainer beanContainer) {
        LOCAL_CONTAINER.set(beanContainer);
        MDC.put(MDC_SERVLET_CONTEXT_KEY, beanContainer.getConfig());
    }

    public static void removeLocalBeanContainer() {
        LOCAL_CONTAINER.remove();
        MDC.remove(MDC_SERVLET_CONTEXT_KEY);
    }
}
