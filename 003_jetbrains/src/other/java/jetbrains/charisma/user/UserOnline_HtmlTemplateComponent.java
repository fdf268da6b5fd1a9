/*
 * Renders a small span that marks whether the "user" template parameter is online.
 * initTemplateVariables first stores the result of the User class instance's isOnline check as the
 * "online" variable. renderTemplate then reads that flag to choose the span's title and CSS
 * classes. getTemplateComponent reuses a component left from an earlier render under the same id,
 * so a re-render keeps one instance per id.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class UserOnline_HtmlTemplateComponent extends TemplateComponent {
  public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, id, templateParameters);
  }
  public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }
  public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, String id, Map<String, Object> templateParameters) {
    super(templateActionController, null, id, templateParameters);
  }
  public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, id, templateParameters);
  }
  public UserOnline_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserOnline", templateParameters);
  }
  public UserOnline_HtmlTemplateComponent() {
    super(null, null, "UserOnline");
  }

  /**
   * Runs the component inside the caller's transaction instead of starting its own.
   */
  @Override
    public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
    protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("online", ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isOnline((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
  }

  /**
   * The span always carries "offlineUser", and "onlineUser" is added only when the flag is true.
   * For an online user the class attribute reads "offlineUser onlineUser" and the title reads
   * "User online".
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span title=\"");
    builderContext.append(HtmlStringUtil.html(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("online")) ? "User online" : "User offline"));
    builderContext.append("\" class=\"offlineUser ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("online"))) {
      builderContext.append("onlineUser");
    }
    builderContext.append("\">&nbsp;</span>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }


  /**
   * With a parent component, an earlier child with the same id is reused, or a new one is made
   * under that parent. Without a parent, a root instance with the default id is created. The
   * parameters are set in every case, so a reused instance sees the current ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String id, Map<String, Object> templateParameters) {
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent retComponent;
    if (parentComponent != null) {
      retComponent = builderContext.getOldChildTemplateComponent(id);
      if (retComponent == null) {
        retComponent = (TemplateComponent)new UserOnline_HtmlTemplateComponent(parentComponent, id);
      }
    } else {
      retComponent = new UserOnline_HtmlTemplateComponent();
    }
    retComponent.setTemplateParameters(templateParameters);
    return retComponent;
  }


}
