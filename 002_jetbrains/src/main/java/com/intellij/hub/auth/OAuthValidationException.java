/*
 * Wraps a hub error built from an OAuth error code, an optional description and a help link.
 * Subclasses supply the documentation prefix.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthErrorCode;
import com.intellij.hub.core.Error;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OAuthValidationException extends Exception {
  private static final String HELP_BASE_URL = "http://confluence.example/display/HUBD/OAuth+2.0+Errors";

  @NotNull
  private final Error error;

  private OAuthValidationException(@NotNull Error error) {
    // The exception message is the error's string form.
    super(error.toString());
    this.error = error;
  }

  protected OAuthValidationException(@NotNull OAuthErrorCode code, @Nullable String description, @NotNull String docPrefix) {
    // For example, prefix "token" gives HELP_BASE_URL + "#token." + the code's ASCII code.
    this(code.createError(description, URI.create(HELP_BASE_URL + "#" + docPrefix + "." + code.getASCIICode())));
  }

  public final Error getError() {
    return error;
  }
}
