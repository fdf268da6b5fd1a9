/*
 * Builds a short JavaScript snippet and queues it on the given template as an eval command, so the
 * browser posts the supplied login and password to a login endpoint and then goes to redirectUrl.
 * The endpoint is computed on the server from the ringSettings entity's url property. The script
 * defines its redirect function first and uses it as both the success and the error callback, so
 * the browser is redirected whether or not the login post succeeds.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.authentication.RingAuthenticationManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class AutologinToRingUtil {
  public static void sendLoginFormToHub(final TemplateComponent template, final String redirectUrl, final String login, final String password) {
    // The stored url is read with a null default and passed through postprocessUrl, then the fixed
    // path is appended; a post-processed value X becomes X/api/rest/cas/login.
    String hubLoginUrl = ((RingAuthenticationManager) ServiceLocator.getBean("ringAuthenticationManager")).postprocessUrl((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "url", String.class, null)) + "/api/rest/cas/login";

    template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Declares Webr.Event and jQuery as script dependencies because the generated code calls
        // Webr.Event.redirect and jQuery.ajax.
        LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"Webr.Event", "jetbrains.mps.webr.jquery.jquery"}));
        builderContext.appendIndent();
        builderContext.append("var redirect = function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.redirect(\"");
        builderContext.append(JsStringUtil.stringLiteral(redirectUrl));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Each value is passed through JsStringUtil.stringLiteral before it goes between the
        // quotes; rememberMe is always true and service repeats redirectUrl.
        builderContext.append("var data = {username: \"");
        builderContext.append(JsStringUtil.stringLiteral(login));
        builderContext.append("\", password: \"");
        builderContext.append(JsStringUtil.stringLiteral(password));
        builderContext.append("\", rememberMe: true, service: \"");
        builderContext.append(JsStringUtil.stringLiteral(redirectUrl));
        builderContext.append("\"};");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("jQuery.ajax({url: \"");
        builderContext.append(JsStringUtil.stringLiteral(hubLoginUrl));
        // The post is form-urlencoded, and success and error both point at the same redirect
        // function.
        builderContext.append("\", type: \"post\", contentType: \"application/x-www-form-urlencoded\", data: data, success: redirect, error: redirect});");
        builderContext.appendNewLine();
      }
    }, false, template)));
  }
}
