/*
 * Gives reCAPTCHA access for one configuration entity. It builds two ReCaptcha clients lazily from
 * the entity's publicKey and privateKey, one secure and one plain, and caches them. For each
 * request it picks one by whether the current HTTP request is secure, and uses it to render the
 * widget HTML (getHtml) or verify an answer (check). setConfig must be called before any method
 * that reads the config. reinit drops both cached clients so the next use rebuilds them from the
 * keys as they are then. The enabled flag is not cached; it is read from the entity in a
 * transaction on every call.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import net.tanesha.recaptcha.ReCaptcha;
import net.tanesha.recaptcha.ReCaptchaException;
import net.tanesha.recaptcha.ReCaptchaFactory;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;

public class CaptchaConfigAux {
  protected static Log log = LogFactory.getLog(CaptchaConfigAux.class);
  /**
   * Volatile so the lock-free first read in the getters sees a fully built client published by
   * another thread.
   */
  private volatile ReCaptcha captcha;
  private volatile ReCaptcha securedCaptcha;
  private final Object monitor = new Object();
  private String myTheme;
  private Entity myConfig;

  /**
   * Clears under the same monitor the builders use, so a reset cannot interleave with a build in
   * progress.
   */
  public void reinit() {
    synchronized (monitor) {
      this.captcha = null;
      this.securedCaptcha = null;
    }
  }

  @NotNull
  private ReCaptcha getCaptcha(boolean secured) {
    ReCaptcha captcha = ((secured ? getSecuredCaptcha() : getInsecuredCaptcha()));
    if (captcha == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/persistent/CaptchaConfigAux", "getCaptcha"));
    }
    return captcha;
  }

  @NotNull
  private ReCaptcha getSecuredCaptcha() {
    // Double-checked locking: the volatile field is read once without the lock; if null, the lock
    // is taken and the field checked again. The client is built inside _Txn.run because entity
    // properties are read there. A thread that loses the race takes the client another thread
    // stored. The wrapper lets the anonymous callback hand its result back.
    final Wrappers._T<ReCaptcha> reCaptcha = new Wrappers._T<ReCaptcha>(this.securedCaptcha);
    if (reCaptcha.value == null) {
      synchronized (monitor) {
        if (this.securedCaptcha == null) {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              reCaptcha.value = ReCaptchaFactory.newSecureReCaptcha((String) PrimitiveAssociationSemantics.get(getConfig(), "publicKey", String.class, null), (String) PrimitiveAssociationSemantics.get(getConfig(), "privateKey", String.class, null), false);
            }
          });
          this.securedCaptcha = reCaptcha.value;
        } else {
          reCaptcha.value = this.securedCaptcha;
        }
      }
    }
    ReCaptcha value = reCaptcha.value;
    if (value == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/persistent/CaptchaConfigAux", "getSecuredCaptcha"));
    }
    return value;
  }

  @NotNull
  private ReCaptcha getInsecuredCaptcha() {
    final Wrappers._T<ReCaptcha> reCaptcha = new Wrappers._T<ReCaptcha>(this.captcha);
    if (reCaptcha.value == null) {
      synchronized (monitor) {
        if (this.captcha == null) {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              reCaptcha.value = ReCaptchaFactory.newReCaptcha((String) PrimitiveAssociationSemantics.get(getConfig(), "publicKey", String.class, null), (String) PrimitiveAssociationSemantics.get(getConfig(), "privateKey", String.class, null), false);
            }
          });
          this.captcha = reCaptcha.value;
        } else {
          reCaptcha.value = this.captcha;
        }
      }
    }
    ReCaptcha value = reCaptcha.value;
    if (value == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/persistent/CaptchaConfigAux", "getInsecuredCaptcha"));
    }
    return value;
  }

  public String getHtml(Integer tabindex) {
    // When captcha is disabled this throws IllegalAccessError with a localized message instead of
    // returning empty HTML.
    if (!(isEnabled())) {
      throw new IllegalAccessError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CaptchaConfigAux.Captcha_is_not_enabled", new Object[0]));
    }
    boolean secure = BaseApplication.getRequest().isSecure();
    // The widget gets a localized error text, the theme set through setTheme, and the caller's
    // tabindex.
    return getCaptcha(secure).createRecaptchaHtml(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CaptchaConfigAux.Error", new Object[0]), this.getTheme(), tabindex);
  }

  @Nullable
  public String check(String remoteAddr, String challenge, String response) {
    String error = null;
    if (this.isEnabled()) {
      try {
        ReCaptchaResponse answer = this.getCaptcha(BaseApplication.getRequest().isSecure()).checkAnswer(remoteAddr, challenge, response);
        if (!(answer.isValid())) {
          if (log.isErrorEnabled()) {
            log.error("Captcha returned error response with code: " + answer.getErrorMessage());
          }
          error = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CaptchaConfigAux.Captcha_answer_is_incorrect_Please_try_again", new Object[0]);
        }
      } catch (ReCaptchaException ex) {
        if (log.isErrorEnabled()) {
          log.error("Captcha thrown exception: ", ex);
        }
        error = ex.getMessage();
      }
    }
    return error;
  }

  public boolean isEnabled() {
    final Wrappers._boolean enabled = new Wrappers._boolean(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Read in a fresh transaction on each call, so a change to the entity's flag takes effect
        // without reinit.
        enabled.value = (Boolean) PrimitiveAssociationSemantics.get(getConfig(), "enabled", Boolean.class, null);
      }
    });
    return enabled.value;
  }

  private String getTheme() {
    return myTheme;
  }

  public void setTheme(String value) {
    this.myTheme = value;
  }

  public Entity getConfig() {
    return myConfig;
  }

  public void setConfig(Entity value) {
    this.myConfig = value;
  }
}
