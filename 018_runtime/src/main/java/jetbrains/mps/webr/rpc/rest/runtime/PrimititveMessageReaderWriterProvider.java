/*
 * Reads and writes the eight boxed primitive types as plain-text bodies. READERS maps each wrapper
 * class to a parser. isReadable and readFrom first turn a primitive class such as int into its
 * wrapper, so both forms are accepted, while writing just calls String.valueOf. The commons-lang
 * number parsers do not throw on bad text: unparsable input gives 0, 0.0 or false instead.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.math.NumberUtils;

@Produces({"text/plain", "*/*"})
@Consumes({"text/plain", "*/*"})
@javax.ws.rs.ext.Provider
public class PrimititveMessageReaderWriterProvider<T> extends AbstractMessageReaderWriterProvider<T> implements Provider {
  // Insertion-ordered map keyed by wrapper class; the static block fills it once and no other code
  // in this class changes it.
  private static final Map<Class, _FunctionTypes._return_P1_E0<? extends Object, ? super String>> READERS = MapSequence.fromMap(new LinkedHashMap<Class, _FunctionTypes._return_P1_E0<? extends Object, ? super String>>(16, (float) 0.75, false));
  static {
    MapSequence.fromMap(READERS).put(Byte.class, new _FunctionTypes._return_P1_E0<Byte, String>() {
      @Override
      public Byte invoke(String v) {
        // NumberUtils.toInt yields 0 on unparsable text, and the cast keeps only the low 8 bits,
        // so "300" becomes 44.
        return (byte) NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Short.class, new _FunctionTypes._return_P1_E0<Short, String>() {
      @Override
      public Short invoke(String v) {
        // The cast keeps only the low 16 bits, so "70000" becomes 4464.
        return (short) NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Integer.class, new _FunctionTypes._return_P1_E0<Integer, String>() {
      @Override
      public Integer invoke(String v) {
        return NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Long.class, new _FunctionTypes._return_P1_E0<Long, String>() {
      @Override
      public Long invoke(String v) {
        return NumberUtils.toLong(v);
      }
    });
    MapSequence.fromMap(READERS).put(Character.class, new _FunctionTypes._return_P1_E0<Character, String>() {
      @Override
      public Character invoke(String v) {
        // CharUtils.toChar takes the first character, so "abc" gives 'a'; an empty string makes it
        // throw IllegalArgumentException.
        return CharUtils.toChar(v);
      }
    });
    MapSequence.fromMap(READERS).put(Float.class, new _FunctionTypes._return_P1_E0<Float, String>() {
      @Override
      public Float invoke(String v) {
        return NumberUtils.toFloat(v);
      }
    });
    MapSequence.fromMap(READERS).put(Double.class, new _FunctionTypes._return_P1_E0<Double, String>() {
      @Override
      public Double invoke(String v) {
        return NumberUtils.toDouble(v);
      }
    });
    MapSequence.fromMap(READERS).put(Boolean.class, new _FunctionTypes._return_P1_E0<Boolean, String>() {
      @Override
      public Boolean invoke(String v) {
        // BooleanUtils.toBoolean accepts "true", "on" and "yes" in any case; every other value,
        // including "1", gives false.
        return BooleanUtils.toBoolean(v);
      }
    });
  }

  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Turns int.class into Integer.class and leaves wrapper classes unchanged, so both forms are
    // found in READERS.
    type = ClassUtils.primitiveToWrapper(type);
    return MapSequence.fromMap(READERS).containsKey(type);
  }

  public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
    String stringValue = readFromAsString(entityStream, mediaType);
    // A primitive target cannot hold null, so an empty body still reaches the parser: "" read as
    // int gives 0. A wrapper target with an empty or missing body gets null.
    if (type.isPrimitive()) {
      type = ClassUtils.primitiveToWrapper(type);
    } else
    if (stringValue == null || stringValue.length() == 0) {
      return null;
    }
    // Relies on isReadable having accepted the type; a class missing from READERS finds no parser
    // here.
    return ((T)MapSequence.fromMap(READERS).get(type).invoke(stringValue));
  }

  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Unlike isReadable, there is no primitive-to-wrapper step here, so only the wrapper classes
    // match.
    return MapSequence.fromMap(READERS).containsKey(type);
  }

  public void writeTo(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // For example, Integer 42 is written as the text "42".
    String stringValue = String.valueOf(t);
    writeToAsString(stringValue, entityStream, mediaType);
  }
}
