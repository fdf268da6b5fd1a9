/*
 * Renders a panel of checkboxes, one for each field visible at the search request's detail level,
 * that let the user show or hide each field through the request's propertyVisibility entity.
 * onEnter stores the field list in the "baseFields" template variable. renderTemplate splits that
 * list into columns of ten with baseFieldsByPages and writes one table cell per column, holding a
 * checkbox, a name label and a comment for each field. baseFieldsByPages also counts the columns
 * into "columnsCount" as the sequence is consumed, and a script block emitted after the column
 * loop reads that count to size the panel for older Internet Explorer versions. A click on a
 * checkbox flips the visibility of that field.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects a "searchRequest" entity among its template parameters. Both propertyVisibility and
 * detailLevel are read through it, so it must be set before onEnter and before rendering.
 */
public class VisibilityPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass; whichever is not passed is given as null.
   */
  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The template name is the simple class name with the suffix removed, so it is
    // "VisibilityPanel".
    super(null, null, VisibilityPanel_HtmlTemplateComponent.class.getSimpleName().replace("_HtmlTemplateComponent", ""), templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent() {
    super(null, null, VisibilityPanel_HtmlTemplateComponent.class.getSimpleName().replace("_HtmlTemplateComponent", ""));
  }

  protected void initEventHandlers() {
    // Parameter 0 of the click event is the field whose checkbox was clicked, written into the
    // checkbox's p0 attribute during rendering. The handler does nothing when that parameter is
    // absent. Otherwise it stores the negation of the field's current visibility, so a shown field
    // becomes hidden and a hidden one becomes shown.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("visibilityCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class) != null) {
          Entity propertyVisibility = AssociationSemantics.<Entity>getToOne(((Entity)VisibilityPanel_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest")), "propertyVisibility");
          HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class).setVisible(propertyVisibility, !(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class).isVisible(propertyVisibility)));
        }
      }
    }));
    // These three handlers let the client call the helper methods by event path, taking each
    // argument from the named event parameter. The return values are discarded.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getName")) {
      public void handle() {
        VisibilityPanel_HtmlTemplateComponent.this.getName(ControllerOperations.<BaseField>getEventParameter("__param__baseField", BaseField.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getComment")) {
      public void handle() {
        VisibilityPanel_HtmlTemplateComponent.this.getComment(ControllerOperations.<BaseField>getEventParameter("__param__baseField", BaseField.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_baseFieldsByPages")) {
      public void handle() {
        VisibilityPanel_HtmlTemplateComponent.this.baseFieldsByPages(ControllerOperations.<Integer>getEventParameter("__param__pageSize", Integer.class));
      }
    });
  }

  protected void createExecutor() {
    // getName, getComment and baseFieldsByPages use this inherited executor to decide whether they
    // must open their own session.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // The list is computed on each entry and cached in "baseFields". baseFieldsByPages reads this
    // variable only when its sequence is iterated, so it must be set before rendering starts.
    this.getTemplateVariables().put("baseFields", BaseField.getVisibleFields(CurrentUserResidence.getResident(), AssociationSemantics.<Entity>getToOne(((Entity)this.getTemplateParameters().get("searchRequest")), "detailLevel")));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" template parameter overrides the element id, which otherwise defaults to the full
    // labeled name of visibilityPanel. The same id is registered as the refresh target before the
    // hidden check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"));
    setRefreshElementId(id);

    // When tryRenderHidden handles the component, nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) { return; }

    builderContext.appendIndent();
    // cn carries the component's reference path, which ties the element back to this component.
    // Each increaseIndent from here on is matched by a decreaseIndent before the closing tags at
    // the end.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Each list from baseFieldsByPages becomes one table cell, so fields stack vertically within a
    // cell and the cells run left to right. For example, 25 visible fields, none of them
    // read-only, give cells of 10, 10 and 5 fields.
    for (List<BaseField> col : ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).baseFieldsByPages(10)) {

        builderContext.appendIndent();
        builderContext.append("<td valign=\"top\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        for (BaseField f : col) {

            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            // The input's name and id combine the visibilityCheckbox input name with the field, so
            // each field gets its own checkbox. p0 holds the field converted to a string by the
            // typeConvertManager bean, and the click handler reads it back as parameter 0.
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f)));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(f)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f)));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The field's current visibility for the request is registered as the input value
            // under the per-field name. The checkbox is marked checked when InputUtil.toBoolean of
            // the registered value is true.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(f.isVisible(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), "propertyVisibility")))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f), false))) {
              builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            // The label repeats p0 so that it refers to the same field. Its for attribute is built
            // from the same "id" key, input name and field as the checkbox id, so it points at
            // that field's checkbox.
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckboxLabel"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(f)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckboxLabel"), f)));
            builderContext.append("\"");
            builderContext.append(" class=\"closure-wrapper\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox"), f));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"closure-target\"");
            builderContext.append(">");
            // The name and the comment are both escaped with HtmlStringUtil.html before they are
            // written.
            builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName(f)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"light\">");
            builderContext.append("&nbsp;");
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"closure-wrapper\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"closure-target\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getComment(f)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"light\">");
            builderContext.append("&nbsp;");
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();

        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    // The script goes into the separate JavaScript content block rather than inline. By this point
    // the column loop above has consumed the whole sequence, so "columnsCount" holds the final
    // count.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Only for Internet Explorer before version 8, and only when the panel's widget is found
    // globally, the propertyVisibility elements are given a width of 170 pixels per column.
    builderContext.append("if (Webr.util.Util.isIE && Webr.util.Util.browserVersion < 8 && cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("visibilityPanel").getWidgetId()));
    builderContext.append("\", [])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("$(\".\" + \"propertyVisibility\").css(\"width\", (");
    // The multiplication is emitted as text and evaluated by the browser. With 3 columns the
    // script reads (3 * 170) + "px", which is 510px.
    builderContext.append((String.valueOf((Integer) ((VisibilityPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("columnsCount")) + " * 170"));
    builderContext.append(") + \"px\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    // These close the jt-panel-content and jt-panel divs opened at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the field's first alias marked as a visibility alias, with its first character
   * upper-cased, so "priority" becomes "Priority". It assumes such an alias exists and is not
   * empty, because charAt(0) is read unconditionally.
   */
  private String getName(final BaseField baseField) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    // A session is opened only when the thread has none, or has one that is not the executor's
    // own. Otherwise the work joins the current session, and the prolog, start and epilog calls
    // below are skipped.
    final boolean newSession = session == null || session != txExecutor.getSession();
    if (newSession) {
      session = txExecutor.prolog();
    }
    try {
      if (newSession) {
        txExecutor.start();
      }
      String alias = Sequence.fromIterable(baseField.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
        public boolean accept(FieldAlias it) {
          return it.isVisibility();
        }
      }).getAlias();
      // StringUtils.substring returns "" for index 1 on a one-character alias, so "x" becomes "X"
      // without an exception.
      return Character.toUpperCase(alias.charAt(0)) + StringUtils.substring(alias, 1);

    } catch (Throwable $ex) {
      // If this call opened the session, the executor handles the failure and DoNothingException
      // is thrown. If the call joined an outer session, the exception propagates instead, with
      // checked exceptions wrapped in RuntimeException, so the owner of that session deals with
      // it.
      if (newSession) {
        txExecutor.handleException($ex);
        throw new DoNothingException();
      } else if ($ex instanceof RuntimeException) {
        throw (RuntimeException)$ex;
      } else {
        throw new RuntimeException($ex);
      }
    } finally {
      if (newSession) {
        // The epilog pairs with the prolog only for a session opened here, which leaves any outer
        // session open.
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * Builds the description shown under a field's name. The fixed-in-build field gets a fixed note,
   * a custom field gets the list of projects using it, and any other field gets "". Session
   * handling follows the same pattern as getName.
   */
  private String getComment(final BaseField baseField) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    final boolean newSession = session == null || session != txExecutor.getSession();
    if (newSession) {
      session = txExecutor.prolog();
    }
    try {
      if (newSession) {
        txExecutor.start();
      }
      String comment = "";
      if (PredefinedField.FIXEDIN_BUILD.equals(baseField)) {
        comment = "Visible for resolved issues";
      } else if (baseField instanceof ParserCustomField) {
        ParserCustomField field = (ParserCustomField)baseField;
        Entity prototype = field.getCustomFieldPrototype();
        CustomFieldPrototypeImpl inst = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
        // The projects are those the current user can access for this prototype, obtained through
        // the prototype's persistent class instance.
        Iterable<Entity> projects = inst.getAccessibleProjects(CurrentUserResidence.getResident(), true, prototype);
        // With no accessible projects the comment stays "", rather than becoming "Used in " with
        // nothing after it.
        if (!(QueryOperations.isEmpty(projects))) {
          StringBuilder builder = new StringBuilder();
          builder.append("Used in ");
          boolean first = true;
          // Short names are joined with ", ", and the first flag suppresses the separator before
          // the first name. Projects JT and WR give "Used in JT, WR".
          for (Entity project : Sequence.fromIterable(projects)) {
            if (first) {
              first = false;
            } else {
              builder.append(", ");
            }
            builder.append((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
          }
          comment = builder.toString();
        }
      }
      return comment;

    } catch (Throwable $ex) {
      if (newSession) {
        txExecutor.handleException($ex);
        throw new DoNothingException();
      } else if ($ex instanceof RuntimeException) {
        throw (RuntimeException)$ex;
      } else {
        throw new RuntimeException($ex);
      }
    } finally {
      if (newSession) {
        txExecutor.epilog(session);
      }
    }
  }

  // Lazily splits the visible fields into columns of pageSize, skipping read-only custom fields,
  // and counts the produced columns in the "columnsCount" template variable.
  public Iterable<List<BaseField>> baseFieldsByPages(final int pageSize) {
    // Only the creation of the lazy sequence happens inside this session logic. The state machine
    // below runs when the caller iterates, which is after this method has returned and its finally
    // block has run.
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession session = txExecutor.getThreadSession();
    final boolean newSession = session == null || session != txExecutor.getSession();
    if (newSession) {
      session = txExecutor.prolog();
    }
    try {
      if (newSession) {
        txExecutor.start();
      }

      return Sequence.fromClosure(new ISequenceClosure<List<BaseField>>() {
        public Iterable<List<BaseField>> iterable() {

          return new Iterable<List<BaseField>>() {
            public Iterator<List<BaseField>> iterator() {

              return new YieldingIterator<List<BaseField>>() {

                // These are the fields of the generated iterator. state is the point where
                // moveToNext resumes, index counts the fields kept in the current page, page is
                // the list being filled, and field is the field just taken.
                private int state = 0;
                private Iterator<BaseField> baseFieldIterator;
                private int index;
                private List<BaseField> page;
                private BaseField field;

                protected boolean moveToNext() {
                  while (true) {
                    switch (state) {
                      case -1:
                        assert false : "Internal error";
                        return false;
                      case 0:
                        // Each fresh iteration resets "columnsCount" to 0 and rereads
                        // "baseFields". Iterating the sequence twice therefore recounts the
                        // columns rather than doubling the count.
                        getTemplateVariables().put("columnsCount", 0);
                        baseFieldIterator = Sequence.fromIterable((Iterable<BaseField>)getTemplateVariables().get("baseFields")).iterator();
                        index = 0;
                        // Each page gets a new list. State 19 allocates the next list after a
                        // yield, so lists already handed to the caller are not changed.
                        page = ListSequence.fromList(new ArrayList<BaseField>((int)pageSize));
                        state = 6;
                        continue;
                      case 6:
                        // State 6 checks whether fields remain. When the iterator is exhausted,
                        // control goes to state 8 to flush a partial page.
                        if (baseFieldIterator.hasNext()) {
                          state = 7;
                          continue;
                        }
                        state = 8;
                        continue;
                      case 7:
                        state = 9;
                        continue;
                      case 9:
                        // The page-full check happens before a field is taken, so a full page is
                        // yielded without consuming the next field. pageSize must be positive:
                        // with 0 this test fails at once, and empty pages are yielded while fields
                        // remain, without the iterator ever advancing.
                        if (index < pageSize) {
                          state = 10;
                          continue;
                        }
                        state = 16;
                        continue;
                      case 10:
                        field = baseFieldIterator.next();
                        state = 13;
                        continue;
                      case 13:
                        // Custom fields whose prototype type is ReadOnlyFieldType are skipped and
                        // do not count toward index, so every full page still holds pageSize kept
                        // fields.
                        if (field instanceof ParserCustomField && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((ParserCustomField)field).getCustomFieldPrototype(), "CustomFieldPrototype")).getType(((ParserCustomField)field).getCustomFieldPrototype()) instanceof ReadOnlyFieldType) {
                          state = 6;
                          continue;
                        }
                        state = 14;
                        continue;
                      case 14:
                        ListSequence.fromList(page).addElement(field);
                        index++;
                        state = 6;
                        continue;
                      case 16:
                        // The column is counted just before the full page is yielded.
                        getTemplateVariables().put("columnsCount", (Integer)getTemplateVariables().get("columnsCount") + 1);
                        state = 18;
                        continue;
                      case 18:
                        state = 19;
                        // yield hands the page to the caller and returns, and the next call
                        // resumes at state 19.
                        this.yield(page);
                        return true;
                      case 19:
                        page = ListSequence.fromList(new ArrayList<BaseField>((int)pageSize));
                        index = 0;
                        state = 6;
                        continue;
                      case 8:
                        // A trailing page is yielded only when it holds at least one field. For
                        // example, 20 kept fields with pageSize 10 give two pages and a
                        // columnsCount of 2, while an empty field list yields nothing and leaves
                        // the count at 0.
                        if (index > 0) {
                          state = 20;
                          continue;
                        }
                        state = 1;
                        continue;
                      case 20:
                        getTemplateVariables().put("columnsCount", (Integer)getTemplateVariables().get("columnsCount") + 1);
                        state = 22;
                        continue;
                      case 22:
                        // State 1 reaches the default branch on the next call, which ends the
                        // sequence.
                        state = 1;
                        this.yield(page);
                        return true;
                      default:
                        return false;
                    }
                  }
                }
              };
            }
          };
        }
      });

    } catch (Throwable $ex) {
      if (newSession) {
        txExecutor.handleException($ex);
        throw new DoNothingException();
      } else if ($ex instanceof RuntimeException) {
        throw (RuntimeException)$ex;
      } else {
        throw new RuntimeException($ex);
      }
    } finally {
      if (newSession) {
        txExecutor.epilog(session);
      }
    }
  }

  /**
   * During a render, this reuses the child component the context kept under templateName from an
   * earlier render. It creates a new component parented to the current one only when no such child
   * exists. With no current component it creates a standalone one. The parameters are replaced in
   * every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new VisibilityPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new VisibilityPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
