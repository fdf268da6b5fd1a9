/*
 * Builds the HTML body of a notification as a fixed sequence of child template components: a
 * header given the user's full name, the bad-cron message, a footer and, only when quoted reply
 * text is set, a quoted-message block. Callers fill the two fields through the chained append$
 * setters or the static get$/set$ helpers before the component is built. renderTemplate and
 * doBuildComponentTree visit the same children in the same order. Each child is either taken from
 * the context with fresh parameters or newly created, then attached to the current component and
 * built recursively through the same context.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class BadCronExpressionNotification_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Full name handed to the header child under the parameter key userFullName; a null value is put
   * into the map as is.
   */
  private String userFullName;
  /**
   * Lines of the message being replied to. Null suppresses the quoted block entirely, while a
   * non-null list, even an empty one, still adds it. For example, a list of two lines yields four
   * children, and null yields three.
   */
  private List<String> inReplyToMessageText;

  /**
   * Nested constructor: the action controller is always left null, so only the
   * two-argument-controller forms below supply one.
   */
  public BadCronExpressionNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }
  public BadCronExpressionNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController) null, parentTemplateComponent, templateName);
  }
  public BadCronExpressionNotification_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }
  public BadCronExpressionNotification_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root constructors take no controller and no parent, and fix the template name to
   * BadCronExpressionNotification.
   */
  public BadCronExpressionNotification_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "BadCronExpressionNotification", templateParameters);
  }
  public BadCronExpressionNotification_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "BadCronExpressionNotification");
  }
  /**
   * Chained setters: each stores the value and returns this, so a caller can write new
   * component().append$UserFullName(name).append$InReplyToMessageText(lines).
   */
  public BadCronExpressionNotification_HtmlTemplateComponent append$UserFullName(String value) {
    this.userFullName = value;
    return this;
  }
  public BadCronExpressionNotification_HtmlTemplateComponent append$InReplyToMessageText(List<String> value) {
    this.inReplyToMessageText = value;
    return this;
  }

  /**
   * Output order follows block order: header, body, footer, then the optional quote, so moving a
   * block moves that section in the rendered text.
   */
  protected void renderTemplate(Map<String, Object> _params_, TBuilderContext _ctx_) {
    {
      {
        // A fresh parameter map per child. The field is read from the context's current component
        // rather than from this, so that component must be of this class or the cast throws
        // ClassCastException.
        Map<String, Object> templateParameters = new StringHashMap<Object>();
        templateParameters.put("userFullName", ((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).userFullName);

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj1;
        TemplateComponent obj1_ = null;
        // With a current component, a child the context returns for this template name is kept and
        // given the new parameters; only when it returns null is a new child created under the
        // current component.
        if (currentTemplateComponent != null) {
          String templateName = "FailureHeader";
          obj1_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj1_ == null) {
            obj1 = new FailureHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          } else {
            obj1 = obj1_;
            obj1.setTemplateParameters(templateParameters);
          }
        } else {
          // Without a current component the child is created standalone with its default name and
          // then given the parameters.
          obj1 = new FailureHeader_HtmlTemplateComponent();
          obj1.setTemplateParameters(templateParameters);
        }
        // The reference name is set on every path, whether the child was reused or newly made.
        obj1.setRefName("FailureHeader");

        TemplateComponent _parentTemplateComponent_ = _ctx_.getCurrentTemplateComponent();
        // Attaching is skipped when there is no current component, so such a child has no parent
        // link.
        if (_parentTemplateComponent_ != null) {
          _parentTemplateComponent_.addChildTemplateComponent(obj1.getTemplateName(), obj1);
        }
        // The child is built only after its parameters, reference name and parent link are in
        // place.
        buildTemplateComponent(obj1, _ctx_);
      }

      {
        // The body and footer children take no parameters, so an empty map is passed to keep the
        // call shape the same.
        Map<String, Object> templateParameters = new StringHashMap<Object>();

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj2;
        TemplateComponent obj2_ = null;
        if (currentTemplateComponent != null) {
          String templateName = "BadCronExpression";
          obj2_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj2_ == null) {
            obj2 = new BadCronExpression_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          } else {
            obj2 = obj2_;
            obj2.setTemplateParameters(templateParameters);
          }
        } else {
          obj2 = new BadCronExpression_HtmlTemplateComponent();
          obj2.setTemplateParameters(templateParameters);
        }
        obj2.setRefName("BadCronExpression");

        TemplateComponent _parentTemplateComponent_ = _ctx_.getCurrentTemplateComponent();
        if (_parentTemplateComponent_ != null) {
          _parentTemplateComponent_.addChildTemplateComponent(obj2.getTemplateName(), obj2);
        }
        buildTemplateComponent(obj2, _ctx_);
      }

      {
        Map<String, Object> templateParameters = new StringHashMap<Object>();

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj3;
        TemplateComponent obj3_ = null;
        if (currentTemplateComponent != null) {
          String templateName = "FailureFooter";
          obj3_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj3_ == null) {
            obj3 = new FailureFooter_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          } else {
            obj3 = obj3_;
            obj3.setTemplateParameters(templateParameters);
          }
        } else {
          obj3 = new FailureFooter_HtmlTemplateComponent();
          obj3.setTemplateParameters(templateParameters);
        }
        obj3.setRefName("FailureFooter");

        TemplateComponent _parentTemplateComponent_ = _ctx_.getCurrentTemplateComponent();
        if (_parentTemplateComponent_ != null) {
          _parentTemplateComponent_.addChildTemplateComponent(obj3.getTemplateName(), obj3);
        }
        buildTemplateComponent(obj3, _ctx_);
      }

      // Same cast-through-context read as above; the list is passed under the key messageText, not
      // under the field's own name.
      if (((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).inReplyToMessageText != null) {
        {
          Map<String, Object> templateParameters = new StringHashMap<Object>();
          templateParameters.put("messageText", ((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).inReplyToMessageText);

          TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
          TemplateComponent obj4;
          TemplateComponent obj4_ = null;
          if (currentTemplateComponent != null) {
            String templateName = "QuotedMessageText";
            obj4_ = _ctx_.getOldChildTemplateComponent(templateName);
            if (obj4_ == null) {
              obj4 = new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
            } else {
              obj4 = obj4_;
              obj4.setTemplateParameters(templateParameters);
            }
          } else {
            obj4 = new QuotedMessageText_HtmlTemplateComponent();
            obj4.setTemplateParameters(templateParameters);
          }
          obj4.setRefName("QuotedMessageText");

          TemplateComponent _parentTemplateComponent_ = _ctx_.getCurrentTemplateComponent();
          if (_parentTemplateComponent_ != null) {
            _parentTemplateComponent_.addChildTemplateComponent(obj4.getTemplateName(), obj4);
          }
          buildTemplateComponent(obj4, _ctx_);
        }

      }
    }
  }

  /**
   * Walks the same four children as renderTemplate but calls buildComponentTree instead of
   * buildTemplateComponent. Unlike rendering it sets no reference names, passes parameters through
   * the constructor on the no-parent path, and always attaches the child when a current component
   * exists.
   */
  protected void doBuildComponentTree(Map<String, Object> _params_, TBuilderContext _ctx_) {
    {
      {
        Map<String, Object> templateParameters = new StringHashMap<Object>();
        // Header again receives only userFullName, read from the context's current component,
        // which must be of this class.
        templateParameters.put("userFullName", ((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).userFullName);

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj5;
        // Reused child gets the fresh parameters; otherwise a new child is created under the
        // current component with them.
        if (currentTemplateComponent != null) {
          String templateName = "FailureHeader";
          TemplateComponent obj5_ = null;
          obj5_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj5_ != null) {
            obj5 = obj5_;
            obj5.setTemplateParameters(templateParameters);
          } else {
            obj5 = new FailureHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          }
          // Attaches the reused or new child under its template name, unconditionally within this
          // branch.
          currentTemplateComponent.addChildTemplateComponent(obj5.getTemplateName(), obj5);
        } else {
          // No current component: parameters go in through the one-argument constructor and no
          // parent is linked.
          obj5 = new FailureHeader_HtmlTemplateComponent(templateParameters);
        }
        buildComponentTree(obj5, _ctx_);
      }

      {
        // Body child has no parameters, same as during rendering.
        Map<String, Object> templateParameters = new StringHashMap<Object>();

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj6;
        if (currentTemplateComponent != null) {
          String templateName = "BadCronExpression";
          TemplateComponent obj6_ = null;
          obj6_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj6_ != null) {
            obj6 = obj6_;
            obj6.setTemplateParameters(templateParameters);
          } else {
            obj6 = new BadCronExpression_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(obj6.getTemplateName(), obj6);
        } else {
          obj6 = new BadCronExpression_HtmlTemplateComponent(templateParameters);
        }
        buildComponentTree(obj6, _ctx_);
      }

      {
        // Footer child, also with an empty parameter map.
        Map<String, Object> templateParameters = new StringHashMap<Object>();

        TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
        TemplateComponent obj7;
        if (currentTemplateComponent != null) {
          String templateName = "FailureFooter";
          TemplateComponent obj7_ = null;
          obj7_ = _ctx_.getOldChildTemplateComponent(templateName);
          if (obj7_ != null) {
            obj7 = obj7_;
            obj7.setTemplateParameters(templateParameters);
          } else {
            obj7 = new FailureFooter_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(obj7.getTemplateName(), obj7);
        } else {
          obj7 = new FailureFooter_HtmlTemplateComponent(templateParameters);
        }
        buildComponentTree(obj7, _ctx_);
      }

      // The same null test as in rendering keeps both passes agreeing on which children exist; an
      // empty list still passes.
      if (((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).inReplyToMessageText != null) {
        {
          Map<String, Object> templateParameters = new StringHashMap<Object>();
          templateParameters.put("messageText", ((BadCronExpressionNotification_HtmlTemplateComponent)_ctx_.getCurrentTemplateComponent()).inReplyToMessageText);

          TemplateComponent currentTemplateComponent = _ctx_.getCurrentTemplateComponent();
          TemplateComponent obj8;
          if (currentTemplateComponent != null) {
            String templateName = "QuotedMessageText";
            TemplateComponent obj8_ = null;
            obj8_ = _ctx_.getOldChildTemplateComponent(templateName);
            if (obj8_ != null) {
              obj8 = obj8_;
              obj8.setTemplateParameters(templateParameters);
            } else {
              obj8 = new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(obj8.getTemplateName(), obj8);
          } else {
            obj8 = new QuotedMessageText_HtmlTemplateComponent(templateParameters);
          }
          buildComponentTree(obj8, _ctx_);
        }

      }
    }
  }

  /**
   * Static accessors tolerate a null component: get$ then returns null. Otherwise it returns the
   * stored field.
   */
  public static String get$UserFullName(BadCronExpressionNotification_HtmlTemplateComponent _templateComponent_) {
    if (_templateComponent_ != null) {
      return _templateComponent_.userFullName;
    }
    return null;
  }
  /**
   * With a null component nothing is stored and null comes back; otherwise the value is stored and
   * returned, so the result also tells whether the write happened when value is non-null.
   */
  public static String set$UserFullName(BadCronExpressionNotification_HtmlTemplateComponent _templateComponent_, String value) {
    if (_templateComponent_ != null) {
      _templateComponent_.userFullName = value;
      return value;
    }
    return null;
  }
  /**
   * Same null-tolerant read for the quoted lines.
   */
  public static List<String> get$InReplyToMessageText(BadCronExpressionNotification_HtmlTemplateComponent _templateComponent_) {
    if (_templateComponent_ != null) {
      return _templateComponent_.inReplyToMessageText;
    }
    return null;
  }
  /**
   * Same null-tolerant write as set$UserFullName: returns the stored list, or null if there was no
   * component.
   */
  public static List<String> set$InReplyToMessageText(BadCronExpressionNotification_HtmlTemplateComponent _templateComponent_, List<String> value) {
    if (_templateComponent_ != null) {
      _templateComponent_.inReplyToMessageText = value;
      return value;
    }
    return null;
  }

}
