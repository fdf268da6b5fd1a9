/*
 * Builds the HTML body of an issue notification addressed to one user, reading the entities
 * "from", "user", "issue" and "prevIssue" and the string "reason" from this component's template
 * parameters. renderTemplate writes a paragraph naming who made the assignment and a title
 * paragraph. It then writes either an issue-change block or a full issue block, followed by a
 * horizontal rule and two footers, each produced by a nested template component.
 * doBuildComponentTree creates the same children with the same parameter maps but writes no
 * markup. In both methods, each child is reused from the previous build by name when a current
 * component exists, otherwise created fresh. getTemplateComponent is the static entry point that
 * finds or creates an instance and loads its parameters.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no state of its own; everything it reads comes from the template parameter map of the
 * current component on the builder context, so callers must fill that map before rendering.
 */
public class ResolveIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors with a parent component pass a null action controller; those with a
   * controller pass a null parent, except the four-argument one, which passes both.
   */
  public ResolveIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors fix the template name to "ResolveIssue", so a lookup by that name finds
   * instances created here.
   */
  public ResolveIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ResolveIssue", templateParameters);
  }

  public ResolveIssue_HtmlTemplateComponent() {
    super(null, null, "ResolveIssue");
  }

  /**
   * Assigns the executor field inherited from TemplateComponent; the base class uses it when
   * running this component.
   */
  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> _ctx_, TBuilderContext _tb_) {
    _tb_.appendIndent();
    _tb_.append("<p style=\"");
    _tb_.append(Const.TITLE_P_STYLE);
    _tb_.append("\">");
    // Compares the "from" and "user" entities through EntityOperations.equals rather than by
    // reference, so two handles to the same stored user count as equal and select the
    // self-assignment wording.
    if (EntityOperations.<Entity>equals((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("from"), ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
      _tb_.appendIndent();
      _tb_.append("You have assigned an issue to yourself");
      _tb_.appendNewLine();
    } else {
      _tb_.appendIndent();
      _tb_.append("Issue was assigned to you by ");
      // Resolves the "from" entity to its UserImpl wrapper, asks it for the visible name of that
      // same entity, and HTML-escapes the result before appending, so markup characters in a name
      // appear as text.
      _tb_.append(HtmlStringUtil.html(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("from")), "User")).getVisibleName(((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("from")))));
      _tb_.appendNewLine();
    }
    _tb_.append("</p>");
    _tb_.appendNewLine();
    _tb_.appendIndent();
    _tb_.append("<p style=\"");
    _tb_.append(Const.TITLE_P_STYLE);
    _tb_.append("\">");
    // The Title child gets only the issue and the recipient user, copied as is from this
    // component's parameters.
    Map<String, Object> _parameters_ = new StringHashMap<>();
    _parameters_.put("issue", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    _parameters_.put("user", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    // Reuse pattern repeated for every child: with a current component, an old child kept under
    // the same name is given the new parameter map, otherwise a new one is attached to the current
    // component. With no current component, a detached instance receives the parameters through
    // its setter.
    TemplateComponent _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_;
    if (_currentComponent_ != null) {
      String _componentName_ = "Title";
      _childTemplateComponent_ = _tb_.getOldChildTemplateComponent(_componentName_);
      if (_childTemplateComponent_ == null) {
        _childTemplateComponent_ = new Title_HtmlTemplateComponent(_currentComponent_, _componentName_, _parameters_);
      } else {
        _childTemplateComponent_.setTemplateParameters(_parameters_);
      }
    } else {
      _childTemplateComponent_ = new Title_HtmlTemplateComponent();
      _childTemplateComponent_.setTemplateParameters(_parameters_);
    }
    // Sets the reference name on every path, including the reused and detached ones, so the child
    // is always addressable as "Title".
    _childTemplateComponent_.setRefName("Title");
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    if (_currentComponent_ != null) {
      // Registers the child under its template name, which equals the name used for lookup, so the
      // next build's getOldChildTemplateComponent("Title") can find it again.
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_.getTemplateName(), _childTemplateComponent_);
    }
    // Renders the child into the same builder, so its output lands inside the open paragraph
    // before the closing tag below.
    TemplateComponent.buildTemplateComponent(_childTemplateComponent_, _tb_);
    // The marker appears only when a previous issue exists and the two "summary" values differ.
    // For example, summaries "Crash on save" and "Crash on load" append " (summary changed)"
    // inside the title paragraph. A null prevIssue short-circuits before any summary is read.
    if (!(EntityOperations.<Entity>equals((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue"), null)) && !(((String) PrimitiveAssociationSemantics.get(((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)).equals(((String) PrimitiveAssociationSemantics.get(((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "summary", String.class, null))))) {
      _tb_.appendIndent();
      _tb_.append(" (summary changed)");
      _tb_.appendNewLine();
    }
    _tb_.append("</p>");
    _tb_.appendNewLine();
    // A non-null prevIssue means there is a before state to compare, so the change view is
    // rendered; otherwise the whole issue is shown instead.
    if (!(EntityOperations.<Entity>equals((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue"), null))) {
      _tb_.appendIndent();
      Map<String, Object> _parameters_2 = new StringHashMap<>();
      // "next" and "current" are both set to the same issue entity; only "previous" holds the
      // older state.
      _parameters_2.put("next", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      _parameters_2.put("previous", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")));
      _parameters_2.put("current", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // The notification recipient is passed to the change view as "to".
      _parameters_2.put("to", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent_2;
      if (_currentComponent_ != null) {
        String _componentName_2 = "IssueChange";
        _childTemplateComponent_2 = _tb_.getOldChildTemplateComponent(_componentName_2);
        if (_childTemplateComponent_2 == null) {
          _childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(_currentComponent_, _componentName_2, _parameters_2);
        } else {
          _childTemplateComponent_2.setTemplateParameters(_parameters_2);
        }
      } else {
        _childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent();
        _childTemplateComponent_2.setTemplateParameters(_parameters_2);
      }
      _childTemplateComponent_2.setRefName("IssueChange");
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      if (_currentComponent_ != null) {
        _currentComponent_.addChildTemplateComponent(_childTemplateComponent_2.getTemplateName(), _childTemplateComponent_2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent_2, _tb_);
      _tb_.appendNewLine();
    } else {
      _tb_.appendIndent();
      Map<String, Object> _parameters_3 = new StringHashMap<>();
      _parameters_3.put("issue", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // In the full issue view, the recipient is passed under the key "subject" rather than
      // "user".
      _parameters_3.put("subject", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent_3;
      if (_currentComponent_ != null) {
        String _componentName_3 = "Issue";
        _childTemplateComponent_3 = _tb_.getOldChildTemplateComponent(_componentName_3);
        if (_childTemplateComponent_3 == null) {
          _childTemplateComponent_3 = new Issue_HtmlTemplateComponent(_currentComponent_, _componentName_3, _parameters_3);
        } else {
          _childTemplateComponent_3.setTemplateParameters(_parameters_3);
        }
      } else {
        _childTemplateComponent_3 = new Issue_HtmlTemplateComponent();
        _childTemplateComponent_3.setTemplateParameters(_parameters_3);
      }
      _childTemplateComponent_3.setRefName("Issue");
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      if (_currentComponent_ != null) {
        _currentComponent_.addChildTemplateComponent(_childTemplateComponent_3.getTemplateName(), _childTemplateComponent_3);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent_3, _tb_);
      _tb_.appendNewLine();
    }
    _tb_.appendIndent();
    // Fixed inline style, so the separator does not depend on any stylesheet in the mail client.
    _tb_.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
    _tb_.appendNewLine();
    Map<String, Object> _parameters_4 = new StringHashMap<>();
    // The reason value is cast to String; a value of another type in the parameter map would fail
    // here with ClassCastException.
    _parameters_4.put("reason", (String) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_4;
    if (_currentComponent_ != null) {
      String _componentName_4 = "reason_footer";
      _childTemplateComponent_4 = _tb_.getOldChildTemplateComponent(_componentName_4);
      if (_childTemplateComponent_4 == null) {
        _childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(_currentComponent_, _componentName_4, _parameters_4);
      } else {
        _childTemplateComponent_4.setTemplateParameters(_parameters_4);
      }
    } else {
      _childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent();
      _childTemplateComponent_4.setTemplateParameters(_parameters_4);
    }
    _childTemplateComponent_4.setRefName("reason_footer");
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    if (_currentComponent_ != null) {
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_4.getTemplateName(), _childTemplateComponent_4);
    }
    TemplateComponent.buildTemplateComponent(_childTemplateComponent_4, _tb_);
    // The footer receives an empty parameter map, so nothing from this template's parameters
    // reaches it.
    Map<String, Object> _parameters_5 = new StringHashMap<>();
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_5;
    if (_currentComponent_ != null) {
      String _componentName_5 = "footer";
      _childTemplateComponent_5 = _tb_.getOldChildTemplateComponent(_componentName_5);
      if (_childTemplateComponent_5 == null) {
        _childTemplateComponent_5 = new footer_HtmlTemplateComponent(_currentComponent_, _componentName_5, _parameters_5);
      } else {
        _childTemplateComponent_5.setTemplateParameters(_parameters_5);
      }
    } else {
      _childTemplateComponent_5 = new footer_HtmlTemplateComponent();
      _childTemplateComponent_5.setTemplateParameters(_parameters_5);
    }
    _childTemplateComponent_5.setRefName("footer");
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    if (_currentComponent_ != null) {
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_5.getTemplateName(), _childTemplateComponent_5);
    }
    // The footer is the last output; nothing is appended after it, including a trailing newline.
    TemplateComponent.buildTemplateComponent(_childTemplateComponent_5, _tb_);
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> _ctx_, TBuilderContext _tb_) {
    Map<String, Object> _parameters_ = new StringHashMap<>();
    _parameters_.put("issue", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    _parameters_.put("user", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    TemplateComponent _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_;
    if (_currentComponent_ != null) {
      String _templateName_ = "Title";
      _childTemplateComponent_ = _tb_.getOldChildTemplateComponent(_templateName_);
      if (_childTemplateComponent_ != null) {
        _childTemplateComponent_.setTemplateParameters(_parameters_);
      } else {
        _childTemplateComponent_ = new Title_HtmlTemplateComponent(_currentComponent_, _templateName_, _parameters_);
      }
      // Unlike renderTemplate, registration happens only when a current component exists, and no
      // reference name is set here.
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_.getTemplateName(), _childTemplateComponent_);
    } else {
      // Without a current component, the child is created through its map constructor, which gives
      // it its default template name instead of "Title".
      _childTemplateComponent_ = new Title_HtmlTemplateComponent(_parameters_);
    }
    // Recurses into the child's own tree before moving on, so children are built depth first in
    // output order.
    TemplateComponent.buildComponentTree(_childTemplateComponent_, _tb_);
    // Same test as the output branch: a non-null prevIssue builds the IssueChange child, otherwise
    // the Issue child, never both.
    if (!(EntityOperations.<Entity>equals((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue"), null))) {
      Map<String, Object> _parameters_2 = new StringHashMap<>();
      _parameters_2.put("next", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      _parameters_2.put("previous", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")));
      _parameters_2.put("current", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      _parameters_2.put("to", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent_2;
      if (_currentComponent_ != null) {
        String _templateName_2 = "IssueChange";
        _childTemplateComponent_2 = _tb_.getOldChildTemplateComponent(_templateName_2);
        if (_childTemplateComponent_2 != null) {
          _childTemplateComponent_2.setTemplateParameters(_parameters_2);
        } else {
          _childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(_currentComponent_, _templateName_2, _parameters_2);
        }
        _currentComponent_.addChildTemplateComponent(_childTemplateComponent_2.getTemplateName(), _childTemplateComponent_2);
      } else {
        _childTemplateComponent_2 = new IssueChange_HtmlTemplateComponent(_parameters_2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent_2, _tb_);
    } else {
      Map<String, Object> _parameters_3 = new StringHashMap<>();
      _parameters_3.put("issue", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      _parameters_3.put("subject", ((Entity) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("user")));
      _currentComponent_ = _tb_.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent_3;
      if (_currentComponent_ != null) {
        String _templateName_3 = "Issue";
        _childTemplateComponent_3 = _tb_.getOldChildTemplateComponent(_templateName_3);
        if (_childTemplateComponent_3 != null) {
          _childTemplateComponent_3.setTemplateParameters(_parameters_3);
        } else {
          _childTemplateComponent_3 = new Issue_HtmlTemplateComponent(_currentComponent_, _templateName_3, _parameters_3);
        }
        _currentComponent_.addChildTemplateComponent(_childTemplateComponent_3.getTemplateName(), _childTemplateComponent_3);
      } else {
        _childTemplateComponent_3 = new Issue_HtmlTemplateComponent(_parameters_3);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent_3, _tb_);
    }
    // Reason and footer children are built unconditionally, matching renderTemplate.
    Map<String, Object> _parameters_4 = new StringHashMap<>();
    _parameters_4.put("reason", (String) _tb_.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_4;
    if (_currentComponent_ != null) {
      String _templateName_4 = "reason_footer";
      _childTemplateComponent_4 = _tb_.getOldChildTemplateComponent(_templateName_4);
      if (_childTemplateComponent_4 != null) {
        _childTemplateComponent_4.setTemplateParameters(_parameters_4);
      } else {
        _childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(_currentComponent_, _templateName_4, _parameters_4);
      }
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_4.getTemplateName(), _childTemplateComponent_4);
    } else {
      _childTemplateComponent_4 = new reason_footer_HtmlTemplateComponent(_parameters_4);
    }
    TemplateComponent.buildComponentTree(_childTemplateComponent_4, _tb_);
    Map<String, Object> _parameters_5 = new StringHashMap<>();
    _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent_5;
    if (_currentComponent_ != null) {
      String _templateName_5 = "footer";
      _childTemplateComponent_5 = _tb_.getOldChildTemplateComponent(_templateName_5);
      if (_childTemplateComponent_5 != null) {
        _childTemplateComponent_5.setTemplateParameters(_parameters_5);
      } else {
        _childTemplateComponent_5 = new footer_HtmlTemplateComponent(_currentComponent_, _templateName_5, _parameters_5);
      }
      _currentComponent_.addChildTemplateComponent(_childTemplateComponent_5.getTemplateName(), _childTemplateComponent_5);
    } else {
      _childTemplateComponent_5 = new footer_HtmlTemplateComponent(_parameters_5);
    }
    TemplateComponent.buildComponentTree(_childTemplateComponent_5, _tb_);
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> _ctx_, PopulateParameters _pp_) {
  }

  /**
   * With a current component, it reuses the old child named _name_ or creates one attached to that
   * parent. Otherwise it creates a root instance named "ResolveIssue". For example, a call with no
   * current component and any _name_ still yields a component named "ResolveIssue". The returned
   * component is not added to the parent's children here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext _tb_, String _name_, Map<String, Object> _ctx_) {
    TemplateComponent _currentComponent_ = _tb_.getCurrentTemplateComponent();
    TemplateComponent _templateComponent_;
    if (_currentComponent_ != null) {
      _templateComponent_ = _tb_.getOldChildTemplateComponent(_name_);
      if (_templateComponent_ == null) {
        _templateComponent_ = new ResolveIssue_HtmlTemplateComponent(_currentComponent_, _name_);
      }
    } else {
      _templateComponent_ = new ResolveIssue_HtmlTemplateComponent();
    }
    // Applies _ctx_ on every path, so a reused instance loses its previous parameters and sees
    // exactly the map passed in.
    _templateComponent_.setTemplateParameters(_ctx_);
    return _templateComponent_;
  }
}
