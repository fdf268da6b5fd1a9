/*
 * Builds a dedicated ObjectMapper in the constructor and hands it to the inherited Jackson JAX-RS
 * provider, so JSON read or written through this provider uses that mapper's settings.
 */
package jetbrains.mps.webr.rpc.rest.json.jackson.provider;

import jetbrains.mps.webr.rpc.rest.runtime.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

/**
 * JSON provider whose mapper ignores unknown properties and reads JAXB annotations first, then Jackson annotations.
 */
public class JacksonJaxbContextResolverProvider extends JacksonJaxbJsonProvider implements Provider {

    public JacksonJaxbContextResolverProvider() {
        super();
        ObjectMapper m = new ObjectMapper();

        // With this off, JSON fields that have no matching property on the target class are
        // skipped instead of failing deserialization.
        m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The pair asks the JAXB introspector first and falls back to the Jackson one where JAXB
        // gives no answer.
        AnnotationIntrospector pair = new AnnotationIntrospector.Pair(
            new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        m.setAnnotationIntrospector(pair);
        // Replaces the mapper the superclass would otherwise use.
        setMapper(m);
    }
}
