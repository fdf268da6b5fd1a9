/*
 * Wraps each admin menu label in a title span and appends a suffix chosen by the menu id. decorate
 * always emits the title span and then whatever addCounter returns. addCounter compares the id
 * against fixed names, ignoring case, and for a match builds an HTML fragment through
 * ContentBuilder that holds a localized message filled with a count or a status. Some entries get
 * a suffix only while a service bean reports activity. Counts and states are read on every call,
 * so each render shows current values.
 */
package jetbrains.charisma.smartadmin.admin2;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CharismaMenuDecorator;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.textBuilder.TBuilderContext;

public class BaseMenuDecorator extends CharismaMenuDecorator {

  @Override
  public String decorate(@NotNull String menuId, @NotNull String menuName, @NotNull String menu) {
    // menu is inserted as given, with no HTML escaping, and menuName is not used; an unmatched id
    // gives an empty suffix, leaving only the title span.
    return "<span class='admin-menu-title'>" + menu + "</span>" + addCounter(menuId);
  }

  /**
   * Each branch tests a different literal, so at most one can match; for example "users" or
   * "USERS" takes the Users branch. A matching id whose extra condition fails falls through to the
   * later checks and ends at the empty string.
   */
  public String addCounter(String menuId) {
    if ("Projects".equalsIgnoreCase(menuId)) {
      // ContentBuilder.toString runs the closure against a builder context and returns the text it
      // appended; every branch builds the same span around one localized message.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{projects_size}", _context, new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident()).size()});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    if ("Users".equalsIgnoreCase(menuId)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{users_size}", _context, new Object[]{QueryOperations.getSize(UserImpl.all())});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    if ("Groups".equalsIgnoreCase(menuId)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{groups_size}", _context, new Object[]{QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup"))});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    if ("Roles".equalsIgnoreCase(menuId)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{roles_size}", _context, new Object[]{QueryOperations.getSize(QueryOperations.queryGetAll("Role"))});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    if ("Issue Link Types".equalsIgnoreCase(menuId)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{links_size}", _context, new Object[]{QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkPrototype"))});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    // Backup and export share one test on the same bean: a positive backup start tick count shows
    // the status text. A value of zero or less shows nothing.
    if ("Database Backup".equalsIgnoreCase(menuId) && ((BackupBean) ServiceLocator.getBean("backupBean")).getBackupStartTicks() > 0) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          // Status entries use a plain span without the counter class, and their messages take no
          // arguments.
          _context.append("<span>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._backing_up", _context, new Object[]{});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    if ("Database Export".equalsIgnoreCase(menuId) && ((BackupBean) ServiceLocator.getBean("backupBean")).getBackupStartTicks() > 0) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._exporting", _context, new Object[]{});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    // The index entry needs three things at once: the menu id, at least one pending document, and
    // isYoutrackHosted returning false. pendingDocs is read again inside the closure, so the
    // number shown can differ from the one tested, for example if indexing finishes in between.
    if ("Text Index".equalsIgnoreCase(menuId) && ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs() > 0 && !ConfigurationUtil.isYoutrackHosted()) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._{pending_docs}_to_index", _context, new Object[]{((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs()});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    // Shown only while the processor bean reports isImporting true; the message has no count.
    if ("Import from JIRA".equalsIgnoreCase(menuId) && ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).isImporting()) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.append("<span class=\"admin-menu-counter\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BaseMenuDecorator._importing", _context, new Object[]{});
          _context.append("</span>");
          _context.appendNewLine();
        }
      }, false);
    }
    // Reached for unknown ids and for status entries whose service is idle.
    return "";
  }
}
