/*
 * Renders an HTML table of backup files taken from the "backupFiles" template parameter, one row
 * per file. Each row has a download link, the last-modified time, a rounded size and a remove
 * link. Row striping comes from the shared "odd" template variable: initTemplateVariables sets it
 * to true, and every isOdd call flips it and returns the new value, so each call changes state
 * that rendering reads. The download link targets the "BackupFile" dispatch action with the file
 * name. The static getTemplateComponent reuses or creates the component and hands it fresh
 * parameters before a render.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.TransientStoreSession;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Component for the "BackupFileList" template. The constructors differ only in whether a parent
 * component, an action controller, a template name or parameters are passed; the ones without a
 * name fix it to "BackupFileList".
 */
public class BackupFileList_HtmlTemplateComponent extends TemplateComponent {
  public BackupFileList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BackupFileList_HtmlTemplateComponent(final TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BackupFileList", templateParameters);
  }

  public BackupFileList_HtmlTemplateComponent() {
    super(null, null, "BackupFileList");
  }

  @Override
  protected void initEventHandlers() {
    // Registers the "methodCall_isOdd" event so that a client event calls isOdd; each such call
    // flips the shared "odd" variable exactly as a rendered row does.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        BackupFileList_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // isOdd asks this executor for its sessions, so isOdd opens its own transaction only when the
    // thread session is missing or is not the executor's session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext __tBuilderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> __rootMap, final TBuilderContext __tBuilderContext) {
    // Striping starts at true, but isOdd flips before returning. The first row therefore gets
    // false and no class, the second gets true and "odd", the third false again, and so on.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void renderTemplate(Map<String, Object> __rootMap, final TBuilderContext __tBuilderContext) {
    // The refresh element id is the "backupFileList" parameter string. When tryRenderHidden
    // reports that it handled that id, the method returns before writing any markup.
    String __id = ParameterUtil.getParameterString("backupFileList");
    setRefreshElementId(__id);
    if(tryRenderHidden(__rootMap, __tBuilderContext, __id)) {
      return ;
    }
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<table");
    __tBuilderContext.append(" class=\"");
    __tBuilderContext.append("table");
    __tBuilderContext.append("\"");
    __tBuilderContext.append(" id=\"");
    __tBuilderContext.append(HtmlStringUtil.html(__tBuilderContext.checkId("backupFileList")));
    __tBuilderContext.append("\"");
    __tBuilderContext.append(">");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.increaseIndent();
    // Two column groups of two columns each give four columns, matching the four header cells. The
    // second group covers Size and the unlabeled action column and is fixed at 12% width.
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<col ");
    __tBuilderContext.append("span=");
    __tBuilderContext.append("\"");
    __tBuilderContext.append("2");
    __tBuilderContext.append("\"");
    __tBuilderContext.append("/>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<col ");
    __tBuilderContext.append("span=");
    __tBuilderContext.append("\"");
    __tBuilderContext.append("2");
    __tBuilderContext.append("\" ");
    __tBuilderContext.append("width=");
    __tBuilderContext.append("\"");
    __tBuilderContext.append("12%");
    __tBuilderContext.append("\"");
    __tBuilderContext.append("/>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<thead>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.increaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<tr>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.increaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<th>");
    __tBuilderContext.append("Backup");
    __tBuilderContext.append("</th>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<th>");
    __tBuilderContext.append("Date");
    __tBuilderContext.append("</th>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<th>");
    __tBuilderContext.append("Size");
    __tBuilderContext.append("</th>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<th>");
    __tBuilderContext.append("");
    __tBuilderContext.append("</th>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.decreaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("</tr>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.decreaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("</thead>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("<tbody>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.increaseIndent();
    // "backupFiles" must be an Iterable of File. If the parameter is missing the cast yields null
    // and the for-each throws NullPointerException; an empty list renders only the header and an
    // empty tbody.
    for(File file : (Iterable<File>)__tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("backupFiles")) {
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<tr");
      __tBuilderContext.append(" class=\"");
      // Each row calls isOdd exactly once, so every second row gets class "odd" and the others get
      // an empty class attribute.
      if(((BackupFileList_HtmlTemplateComponent)__tBuilderContext.getCurrentTemplateComponent()).isOdd()) {
      __tBuilderContext.append("odd");
      }
      __tBuilderContext.append("\"");
      __tBuilderContext.append(">");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.increaseIndent();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<td>");
      {
        __tBuilderContext.append("<a");
        

        __tBuilderContext.append(" href=\"");
        // The link targets the "BackupFile" dispatch action and passes the file name, converted
        // through the typeConvertManager bean, as its "fileName" parameter; that action looks the
        // name up inside the backup directory.
        __tBuilderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("BackupFile", "fileName", new QueryParameter("fileName", file.getName(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        __tBuilderContext.append("\"");
        
        __tBuilderContext.append(">");
        {
          __tBuilderContext.append(HtmlStringUtil.html(file.getName()));
        }
        __tBuilderContext.append("</a>");
      }
      __tBuilderContext.append("</td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<td>");
      // lastModified gives milliseconds since the epoch, or 0 if the file no longer exists, and is
      // printed with the "humanDateTime" format.
      __tBuilderContext.append(HtmlStringUtil.html(DateTimeOperations.print(file.lastModified(), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
      __tBuilderContext.append("</td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.increaseIndent();
      // Sizes use 1024-based units with integer division, so values are truncated. For example,
      // 900 bytes shows "900 b", 1500 shows "1 kB" and 5,000,000 shows "4 MB".
      if(file.length() < 1024) {
        __tBuilderContext.appendIndent();
        __tBuilderContext.append(HtmlStringUtil.html(file.length()));
        __tBuilderContext.append("&nbsp;");
        __tBuilderContext.append("b");
        __tBuilderContext.appendNewLine();
      }
      else if(1024 <= file.length() && file.length() < 1048576) {
        __tBuilderContext.appendIndent();
        __tBuilderContext.append(HtmlStringUtil.html(file.length() / 1024));
        __tBuilderContext.append("&nbsp;");
        __tBuilderContext.append("kB");
        __tBuilderContext.appendNewLine();
      }
      else {
        __tBuilderContext.appendIndent();
        __tBuilderContext.append(HtmlStringUtil.html(file.length() / 1048576));
        __tBuilderContext.append("&nbsp;");
        __tBuilderContext.append("MB");
        __tBuilderContext.appendNewLine();
      }
      __tBuilderContext.decreaseIndent();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("</td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.increaseIndent();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("<a");
      
      // The cn attribute carries the reference path for "remove", and p0 carries the file name
      // converted to a string as its argument; the href is javascript:void(0), so clicking
      // navigates nowhere by itself.
      __tBuilderContext.append(" cn=\"");
      __tBuilderContext.append(__tBuilderContext.getCurrentTemplateComponent().getRefPath("remove"));
      __tBuilderContext.append("\"");
      
      __tBuilderContext.append(" p0=\"");
      __tBuilderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(file.getName())));
      __tBuilderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__tBuilderContext);
      
      __tBuilderContext.append(" id=\"");
      // checkId builds the id from the labeled input name for "remove" together with this row's
      // file name, so each row passes its own name.
      __tBuilderContext.append(HtmlStringUtil.html(__tBuilderContext.checkId("id", __tBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), file.getName())));
      __tBuilderContext.append("\"");
      
      __tBuilderContext.append(" title=\"");
      __tBuilderContext.append(HtmlStringUtil.html("Delete backup file"));
      __tBuilderContext.append("\"");
      
      __tBuilderContext.append(" href=\"");
      __tBuilderContext.append("javascript:void(0)");
      __tBuilderContext.append("\"");
      __tBuilderContext.append(">");
      {
        __tBuilderContext.append("remove");
      }
      __tBuilderContext.append("</a>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.decreaseIndent();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("</td>");
      __tBuilderContext.appendNewLine();
      __tBuilderContext.decreaseIndent();
      __tBuilderContext.appendIndent();
      __tBuilderContext.append("</tr>");
      __tBuilderContext.appendNewLine();
    }
    // Closing tbody and then table undoes the two indent increases made when they were opened, so
    // the indent level ends where it began.
    __tBuilderContext.decreaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("</tbody>");
    __tBuilderContext.appendNewLine();
    __tBuilderContext.decreaseIndent();
    __tBuilderContext.appendIndent();
    __tBuilderContext.append("</table>");
    __tBuilderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> __rootMap, final PopulateParameters __populateParameters) {
  }

  /**
   * Flips the "odd" template variable and returns its new value. If the executor's thread session
   * is null or is not the executor's own session, the call wraps itself: prolog opens a session
   * and start begins the work. A failure goes to handleException and surfaces as
   * DoNothingException, and epilog closes the session in finally. Inside a matching session the
   * call runs directly, rethrowing runtime exceptions and wrapping checked ones in
   * RuntimeException.
   */
  public boolean isOdd() {
    boolean hasWrapped;
    ITransactionExecutor __executor = executor;
    TransientStoreSession session = __executor.getThreadSession();
    if(session == null || session != __executor.getSession()) {
      hasWrapped = true;
      session = __executor.prolog();
    } else {
      hasWrapped = false;
    }
    try {
      if(hasWrapped) __executor.start();
      // Unboxing assumes "odd" holds a Boolean. If initTemplateVariables has not run, get returns
      // null and the negation throws NullPointerException.
      getTemplateVariables().put("odd", !((Boolean)getTemplateVariables().get("odd")));
      return (Boolean)(getTemplateVariables().get("odd"));
    } catch (Throwable t) {
      if (hasWrapped) {
        __executor.handleException(t);
        throw new DoNothingException();
      }
      if(t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    } finally {
      if(hasWrapped) {
        __executor.epilog(session);
      }
    }

  }

  // 'Static' Builder Methods

  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    // With a parent, this reuses the builder's previous child of the same template name, or
    // creates one if there is none. Without a parent it creates a root "BackupFileList" component.
    // In every case the given parameters replace the old ones before the component is returned.
    TemplateComponent parentTemplate = builderContext.getCurrentTemplateComponent();
    TemplateComponent child;
    if(parentTemplate != null) {
      child = builderContext.getOldChildTemplateComponent(templateName);
      if (child == null) {
        child = new BackupFileList_HtmlTemplateComponent(parentTemplate, templateName);
      }
    } else {
      child = new BackupFileList_HtmlTemplateComponent();
    }
    child.setTemplateParameters(templateParameters);
    return child;
  }

}
