/*
 * Maps each OAuth2 server endpoint to the path segment appended to the server URI.
 */
package jetbrains.jetpass.client.oauth2;

public enum OAuth2Path {
    AUTH("auth"), TOKEN("token"), LOGOUT("logout"), REGISTER("register"), HUB_SCOPE("target"), PUBLIC_KEY("key");

    private String path;

    OAuth2Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
