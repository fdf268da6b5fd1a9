/*
 * Handles a POST that sets one custom field of an issue at /customField/{id}/{fieldName}, taking
 * the new value from the "value" input. processUrl fills issue and fieldName from the path, and
 * before runs the mustBeLoggedIn hook. process finds or obtains the project's field by name,
 * converts the input string into a field value, stores it on the issue and commits. It abort or
 * commits the session itself only when no transient session was current on entry. doAction then
 * writes a literal <ok/>.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;

public class Issue_customField_post extends Issue_Resource {

  protected Entity issue;
  protected String fieldName;

  @Override
  String processUrl(String path) {
    path = super.processUrl(path);
    if(path.startsWith("/customField")) {
      // Strips "/customField" (12 characters) and the separator, then takes two segments in turn,
      // e.g. "/customField/ABC-12/Priority" sets issue from "ABC-12" and fieldName to "Priority".
      path = path.substring(12);
      path = path.substring(1);
      int res_idx = path.indexOf('/');
      String res_val;
      if(res_idx >= 0) {
        res_val = path.substring(0, res_idx);
        path = path.substring(res_idx);
      } else {
        res_val = path;
        path = null;
      }
      issue = issueById(res_val);

      // Drops the '/' that the first segment left at the front of the remaining path.
      path = path.substring(1);
      int name_idx = path.indexOf('/');
      String name_val;
      if(name_idx >= 0) {
        name_val = path.substring(0, name_idx);
        path = path.substring(name_idx);
      } else {
        name_val = path;
        path = null;
      }
      fieldName = name_val;

      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    this.mustBeLoggedIn.before();
    super.before();
  }

  public void process() {
    // ownsSession is true only when no session was current on entry; only then does this method
    // abort or commit, leaving an enclosing session to whoever began it.
    boolean ownsSession = false;
    if (DnqUtils.getCurrentTransientSession() == null) {
      ownsSession = true;
    }
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("process_0");
    try {
      // Without UPDATE access on the issue nothing is changed and no error is raised, so doAction
      // still answers <ok/>.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), issue)) {
        // Looks among the "fields" of the issue's project for the first ProjectCustomField whose
        // prototype's name equals fieldName; the null check below covers the case where none
        // matches.
        Entity field = QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "fields")), "ProjectCustomField", new QueryTree.LinksEqualDecorator("prototype", new QueryTree.PropertyEqual("name", fieldName), "CustomFieldPrototype")));
        if (EntityOperations.equals(field, null)) {
          // The null check comes before unboxing, so an absent "multiple" input counts as false
          // and selects the stringFieldType bean, while true selects singleEnumFieldType. Either
          // bean is asked for the field of the issue's project built from the prototype looked up
          // by fieldName.
          if (ControllerOperations.<Boolean>getLabeledInputValue("multiple", Boolean.class) != null && ControllerOperations.<Boolean>getLabeledInputValue("multiple", Boolean.class)) {
            field = ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")).getProjectCustomField(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")).getPrototype(fieldName));
          } else {
            field = ((StringFieldType) ServiceLocator.getBean("stringFieldType")).getProjectCustomField(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), ((StringFieldType) ServiceLocator.getBean("stringFieldType")).getPrototype(fieldName));
          }
        }
        // createValueFromString turns the raw "value" input into the value this field's type
        // stores. The wrapper obtained from the field's prototype for this issue and field then
        // assigns it.
        Object value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(ControllerOperations.<String>getLabeledInputValue("value", String.class), field);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getWrapper(issue, (field), AssociationSemantics.<Entity>getToOne(field, "prototype")).setValue(value);
        // intermediateCommit flushes the change within the current session before the finally
        // block decides whether to commit it.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    } catch (Throwable ex) {
      // Any throwable aborts the session only if this call began it. Checked throwables are
      // wrapped so that process keeps an unchecked signature.
      if (ownsSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    process();
    new PrintStream(response.getOutputStream()).print("<ok/>");
  }

  /**
   * Path check without side effects: "/customField/A/B/x" returns "/x", "/customField/A/B" returns
   * "", and a missing separator gives null.
   */
  public static String test(String path) {
    if (path==null) return null;
    if (path.startsWith("/customField")) {
      path = path.substring(12);
      if(path.charAt(0) == '/') {
        path = path.substring(1);
        int res_idx = path.indexOf('/');
        if(res_idx >= 0) {
          path = path.substring(res_idx);
        } else {
          path = "";
        }

        if(path.charAt(0) == '/') {
          path = path.substring(1);
          int name_idx = path.indexOf('/');
          if(name_idx >= 0) {
            path = path.substring(name_idx);
          } else {
            path = "";
          }
        } else {
          return null;
        }
      } else {
        return null;
      }

      return path;
    } else {
      return null;
    }
  }

  /**
   * Yields "/{issue}/{fieldName}", without the "/customField" prefix.
   */
  public static String calculateUrl(String issue, String fieldName) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + issue);
    sb.append("/" + fieldName);
    return sb.toString();
  }
}
