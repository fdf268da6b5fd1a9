/*
 * Jersey response filter that adds a UTF-8 charset to the Content-type of JSON, XML and text
 * responses that name none. It takes the media type the resource chose or, failing that, the one
 * Jersey's message body writers would pick for the entity and the client's acceptable types, then
 * rewrites the header.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class CharsetResponseFilter implements ContainerResponseFilter {
    private static final String CONTENT_TYPE_HEADER = "Content-type";

    private static final String CHARSET_PARAMETER = "charset";

    private static final String APPLICATION_TYPE_NAME = "application";
    private static final String JSON_SUBTYPE_NAME = "json";
    private static final String XML_SUBTYPE_NAME = "xml";

    private static final String TEXT_TYPE_NAME = "text";

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        // Responses without an entity carry no body, so their headers are left alone.
        if (response.getEntity() == null) {
            return response;
        }

        MediaType mediaType = response.getMediaType();
        if (mediaType == null) {
            // With no explicit type, the registered writers report which media type they would
            // produce for this entity class, generic type and annotations against the acceptable
            // types.
            mediaType = response.getMessageBodyWorkers().getMessageBodyWriterMediaType(
                    response.getEntity().getClass(),
                    response.getEntityType(),
                    response.getAnnotations(),
                    request.getAcceptableMediaTypes());
        }

        Map<String, String> params = mediaType.getParameters();
        String type = mediaType.getType();
        String subtype = mediaType.getSubtype();
        if (!params.containsKey(CHARSET_PARAMETER) &&
                (
                        (type.equals(APPLICATION_TYPE_NAME) && (subtype.equals(JSON_SUBTYPE_NAME) || subtype.equals(XML_SUBTYPE_NAME))) ||
                                type.equals(TEXT_TYPE_NAME))) {
            Map<String, String> newParams = new HashMap<String, String>(params);
            newParams.put(CHARSET_PARAMETER, "utf-8");
            mediaType = new MediaType(type, subtype, newParams);
        }

        // putSingle replaces any existing Content-type values, so the header is written even when
        // the type was left unchanged.
        response.getHttpHeaders().putSingle(CONTENT_TYPE_HEADER, mediaType);

        return response;
    }
}
