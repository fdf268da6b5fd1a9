/*
 * Writes an ErrorBean as an HTML response body that holds only its message text. Jersey calls
 * isWriteable first to pick this writer, then getSize, then writeTo for the entity.
 */
package jetbrains.youtrack.agile.plugin;

import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import jetbrains.mps.webr.rpc.rest.runtime.ErrorBean;
import jetbrains.mps.webr.rpc.rest.runtime.Provider;

@Produces({"text/html"})
public class ErrorBeanToHtmlWriterProvider<T> implements MessageBodyWriter<T>, Provider {
  public ErrorBeanToHtmlWriterProvider() {
    super();
  }

  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return ((ErrorBean.class.equals(type)) && (mediaType != null) && nullSafeEqualsType(mediaType.getType(), MediaType.TEXT_HTML_TYPE.getType()) && nullSafeEqualsSubtype(mediaType.getSubtype(), MediaType.TEXT_HTML_TYPE.getSubtype()));
  }

  public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    ErrorBean errorBean = (ErrorBean) t;
    int statusCode = errorBean.statusCode;
    // A null message is written as the literal text <null> instead of failing.
    String message = (errorBean.message == null ? "<null>" : errorBean.message);
    AbstractMessageReaderWriterProvider.writeToAsString(message, entityStream, mediaType);
  }

  public long getSize(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // In JAX-RS, -1 means the length is unknown, so no size is computed before writing.
    return -1;
  }

  private static boolean nullSafeEqualsType(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : null == o2);
  }

  private static boolean nullSafeEqualsSubtype(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : null == o2);
  }
}
