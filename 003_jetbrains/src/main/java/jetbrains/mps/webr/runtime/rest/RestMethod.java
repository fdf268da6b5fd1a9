/*
 * Names the four REST verbs that resources are created for. The DEL constant carries the label
 * "DEL", not "DELETE".
 */
package jetbrains.mps.webr.runtime.rest;

public enum RestMethod {
    GET("GET"),
    POST("POST"),
    DEL("DEL"),
    PUT("PUT");

    public final String name;

    RestMethod(String name) {
        this.name = name;
    }
}
