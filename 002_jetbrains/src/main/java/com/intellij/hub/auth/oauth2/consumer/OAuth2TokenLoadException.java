/*
 * Carries an OAuth 2.0 error from Hub as an exception: the Error object supplies the message
 * through its toString and backs every getter.
 */
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.core.Error;

import java.net.URI;

/**
 * Hub refused to issue a token and answered with an OAuth 2.0 error.
 */
public class OAuth2TokenLoadException extends TokenLoadException {
  private final Error error;

  public OAuth2TokenLoadException(Error error) {
    super(error.toString());
    this.error = error;
  }

  public OAuth2TokenLoadException(String error, Integer code, String description, String uri) {
    // A null or empty uri string is stored as no URI; any other string must parse, because
    // URI.create throws IllegalArgumentException otherwise.
    this(new Error(error, code, description, uri == null || uri.length() == 0 ? null : URI.create(uri)));
  }

  /**
   * The ASCII error code, e.g. "invalid_grant".
   */
  public String getError() {
    return error.getError();
  }

  public Integer getCode() {
    return error.getCode();
  }

  public String getDescription() {
    return error.getDescription();
  }

  public URI getUri() {
    return error.getUri();
  }
}
