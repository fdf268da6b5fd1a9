/*
 * Builds the login-screen button area. An "openID" div holds an inner "openIDdefault" div with one
 * child template per login button of every template in the loginTemplates bean, followed by the
 * OpenID v1 login form. renderTemplate writes the markup and renders each child inline, while
 * doBuildComponentTree creates or reuses the same children under the same keys without writing
 * output. In both, a child kept from an earlier pass is found through getOldChildTemplateComponent
 * and only receives fresh parameters instead of being recreated.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.openid.web.OpenId_v1_LoginForm_HtmlTemplateComponent;
import jetbrains.charisma.plugins.LoginButton;
import jetbrains.charisma.plugins.LoginTemplate;
import jetbrains.charisma.plugins.LoginTemplates;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class LoginScreenButtons_HtmlTemplateComponent extends TemplateComponent {
  public LoginScreenButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public LoginScreenButtons_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public LoginScreenButtons_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> templateParameters) {
    super(controller, null, refName, templateParameters);
  }

  public LoginScreenButtons_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, refName, templateParameters);
  }

  public LoginScreenButtons_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LoginScreenButtons", templateParameters);
  }

  public LoginScreenButtons_HtmlTemplateComponent() {
    super(null, null, "LoginScreenButtons");
  }

  /**
   * The OpenID form is rendered after the inner div closes, so it sits inside "openID" but outside
   * "openIDdefault".
   */
  protected void renderTemplate(Map<String, Object> __parameters, TBuilderContext __ctx) {

    __ctx.appendIndent();
    __ctx.append("<div");
    __ctx.append(" class=\"openID\"");
    __ctx.append(">");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    __ctx.appendIndent();
    __ctx.append("<div");
    __ctx.append(" class=\"openIDdefault\"");
    __ctx.append(">");
    __ctx.appendNewLine();
    __ctx.increaseIndent();

    // one child template per login button of every registered login template
    for (LoginButton btn : ListSequence.fromList(((LoginTemplates) ServiceLocator.getBean("loginTemplates")).getLoginTemplates()).translate(new ITranslator2<LoginTemplate, LoginButton>() {
      // Flattens the templates into one sequence of their buttons in list order; a template with
      // no buttons adds nothing.
      public Iterable<LoginButton> translate(LoginTemplate it) {
        return it.getLoginButtons();
      }
    })) {
      __ctx.appendIndent();
      // A new map is made for each button, so each child holds only its own "loginButton" value.
      Map<String, Object> __apParameters = new StringHashMap();
      // set scalar parameters
      __apParameters.put("loginButton", btn);

      TemplateComponent __ctxt2 = __ctx.getCurrentTemplateComponent();
      // The child's template is named by the button at runtime rather than fixed in this class.
      String __curtc = btn.getTemplate();
      TemplateComponent __tc = null;
      if (__ctxt2 != null) {
        // The key joins the ref name with the button's hash code, the same value stored as the
        // call parameter below; two buttons with equal hash codes produce the same key.
        String __tcr = ParameterUtil.getParameterString("loginButton", new Object[]{btn.hashCode()});
        __tc = __ctx.getOldChildTemplateComponent(__tcr);
        if (__tc == null) {
          __tc = TemplateComponent.create(__curtc, __ctxt2, __tcr, __apParameters);
        } else {
          __tc.setTemplateParameters(__apParameters);
        }
      } else {
        // Without a current component, the child is created standalone by name and is not attached
        // to any parent.
        __tc = TemplateComponent.create(__curtc);
        __tc.setTemplateParameters(__apParameters);
      }
      // Adds to the context the script dependencies of the template named by __curtc.
      LinkUtil.addDynamicTemplateScriptDependencies(__ctx, __curtc);
      __tc.setRefName("loginButton");
      __tc.setCallParam(btn.hashCode());
      TemplateComponent __ctxt = __ctx.getCurrentTemplateComponent();
      if (__ctxt != null) {
        __ctxt.addChildTemplateComponent(__tc.getTemplateName(), __tc);
      }
      // The child writes its markup into the same __ctx at this point.
      TemplateComponent.buildTemplateComponent(__tc, __ctx);
      __ctx.appendNewLine();
    }

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</div>");
    __ctx.appendNewLine();

    Map<String, Object> __apParameters = new StringHashMap();

    TemplateComponent __ctxt2 = __ctx.getCurrentTemplateComponent();
    String __curtc = "openIdLoginForm";
    TemplateComponent __tc = null;
    if (__ctxt2 != null) {
      // The form uses the single fixed key "openIdLoginForm" and no call parameter.
      __tc = __ctx.getOldChildTemplateComponent(__curtc);
      if (__tc == null) {
        __tc = new OpenId_v1_LoginForm_HtmlTemplateComponent(__ctxt2, __curtc, __apParameters);
      } else {
        __tc.setTemplateParameters(__apParameters);
      }
    } else {
      // With no current component, the form gets a null controller, parent and ref name; its ref
      // name is set just after.
      __tc = new OpenId_v1_LoginForm_HtmlTemplateComponent(null, null, null, __apParameters);
    }
    __tc.setRefName("openIdLoginForm");
    TemplateComponent __ctxt = __ctx.getCurrentTemplateComponent();
    if (__ctxt != null) {
      __ctxt.addChildTemplateComponent(__tc.getTemplateName(), __tc);
    }
    TemplateComponent.buildTemplateComponent(__tc, __ctx);

    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</div>");
    __ctx.appendNewLine();

  }

  /**
   * Walks the same buttons and form as renderTemplate, with the same keys, ref names and call
   * parameters, but calls buildComponentTree instead of rendering and appends nothing to the
   * output.
   */
  protected void doBuildComponentTree(Map<String, Object> __parameters, TBuilderContext __ctx) {

    for (LoginButton btn : ListSequence.fromList(((LoginTemplates) ServiceLocator.getBean("loginTemplates")).getLoginTemplates()).translate(new ITranslator2<LoginTemplate, LoginButton>() {
      public Iterable<LoginButton> translate(LoginTemplate it) {
        return it.getLoginButtons();
      }
    })) {
      Map<String, Object> __apParameters = new StringHashMap();
      __apParameters.put("loginButton", btn);

      TemplateComponent __tc = null;
      TemplateComponent __ctxt2 = __ctx.getCurrentTemplateComponent();
      String __curtc = btn.getTemplate();
      if (__ctxt2 != null) {
        String __tcr = ParameterUtil.getParameterString("loginButton", new Object[]{btn.hashCode()});
        __tc = __ctx.getOldChildTemplateComponent(__tcr);
        if (__tc == null) {
          __tc = TemplateComponent.create(__curtc, __ctxt2, __tcr, __apParameters);
        } else {
          __tc.setTemplateParameters(__apParameters);
        }
      } else {
        __tc = TemplateComponent.create(__curtc);
        __tc.setTemplateParameters(__apParameters);
      }

      __tc.setRefName("loginButton");
      __tc.setCallParam(btn.hashCode());
      if (__ctxt2 != null) {
        __ctxt2.addChildTemplateComponent(__tc.getTemplateName(), __tc);
      }
      // Recurses so each child builds its own subtree.
      TemplateComponent.buildComponentTree(__tc, __ctx);
    }

    TemplateComponent __tc = null;
    Map<String, Object> __apParameters = new StringHashMap();
    TemplateComponent __ctxt2 = __ctx.getCurrentTemplateComponent();
    String __curtc = "openIdLoginForm";
    if (__ctxt2 != null) {
      __tc = __ctx.getOldChildTemplateComponent(__curtc);
      if (__tc == null) {
        __tc = new OpenId_v1_LoginForm_HtmlTemplateComponent(__ctxt2, __curtc, __apParameters);
      } else {
        __tc.setTemplateParameters(__apParameters);
      }
      // The OpenID form is attached to the parent during tree building, as the button children
      // are.
      __ctxt2.addChildTemplateComponent(__tc.getTemplateName(), __tc);
    } else {
      // With no current component, the form is built from the parameters alone and is not attached
      // to any parent.
      __tc = new OpenId_v1_LoginForm_HtmlTemplateComponent(__apParameters);
    }

    TemplateComponent.buildComponentTree(__tc, __ctx);
  }
}
