/*
 * Lists the three output formats a resource can produce, each paired with a UTF-8 Content-Type
 * header value.
 */
package jetbrains.mps.webr.runtime.rest;

public enum OutputType {

    XML("text/xml;charset=UTF-8"),
    JSON("text/json;charset=UTF-8"),
    TEXT("text/plain;charset=UTF-8");

    public final String contentType;

    OutputType(String contentType) {
        this.contentType = contentType;
    }
}
