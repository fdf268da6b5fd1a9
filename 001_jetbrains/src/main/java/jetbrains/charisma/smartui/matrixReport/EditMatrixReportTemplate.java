/*
 * Builds the HTML form for editing a matrix report, plus the inline script that wires it up on the
 * client. EditMatrixReportBuilder.create() pairs a new template with its builder. build() then
 * runs init, which sets the type to "matrix" before EditReportTemplate's own init. render() lets
 * the base template render and supplies doRenderEditMatrixReport as the inner callback that writes
 * the matrix-specific inputs. The axis comboboxes share one field list, and the sort-order
 * comboboxes list every IssueReportSortOrder entity in the store.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.report.templates.EditReportTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.SimpleComboboxTemplate;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;

public class EditMatrixReportTemplate extends EditReportTemplate {
  /**
   * Filled with BaseField.getAccessibleFilterFields for CurrentUserResidence.getResident() when
   * the template is constructed. The builder's fields(...) can overwrite it before rendering. Its
   * first element is the initial item of both axis comboboxes.
   */
  private Iterable<BaseField> fields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident());

  /**
   * Protected, so templates are obtained through EditMatrixReportBuilder.create(), which gives
   * each template its own builder.
   */
  protected EditMatrixReportTemplate() {
  }

  /**
   * The type is set on the builder before EditReportTemplate's init receives the builder, so
   * anything that init reads from it already sees "matrix".
   */
  protected void init(EditMatrixReportBuilder builder) {
    builder.type("matrix");
    super.init(builder);
  }

  /**
   * Writes the matrix inputs inside the base template's layout: a div with a name field, a context
   * combobox, a query field, two axis comboboxes and two sort-order comboboxes. Each input is
   * wrapped in a label placed beside it, not on top, and the div is followed by an inline script.
   */
  @SuppressWarnings("unchecked")
  private final void doRenderEditMatrixReport(@org.jetbrains.annotations.NotNull TemplateBuilderContext builderContext, @org.jetbrains.annotations.Nullable IRenderable inheritor) {
    // The dependencies are keyed by the runtime class name, so a subclass of this template would
    // be registered under its own name.
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div id=\"reportDetails-matrix\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the report name is marked required. Every input name ends in "-matrix", like the
    // container id "reportDetails-matrix".
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().name("reportName-matrix"))).label("Report name:").required(true).lableOnTop(false)), builderContext);
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(SimpleComboboxTemplate.build(SimpleComboboxTemplate.SimpleComboboxBuilder.create().name("reportContext-matrix"))).label("Context:").required(false).lableOnTop(false)), builderContext);
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().name("reportQuery-matrix"))).label("Query:").required(false).lableOnTop(false)), builderContext);
    // The model takes the first element of fields as its initial item, the whole of fields as its
    // items, and BaseField.getPresentation for each label. The Y axis combobox below is built the
    // same way and differs only in its input name and label.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<BaseField>(Sequence.fromIterable(fields).first(), fields, new _FunctionTypes._return_P1_E0<String, BaseField>() {
      public String invoke(BaseField f) {
        return f.getPresentation();
      }
    })).name("reportXAxis-matrix"))).label("X axis:").required(false).lableOnTop(false)), builderContext);
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<BaseField>(Sequence.fromIterable(fields).first(), fields, new _FunctionTypes._return_P1_E0<String, BaseField>() {
      public String invoke(BaseField f) {
        return f.getPresentation();
      }
    })).name("reportYAxis-matrix"))).label("Y axis:").required(false).lableOnTop(false)), builderContext);
    // queryGetAll("IssueReportSortOrder") runs twice for each sort-order combobox: once through
    // getFirst for the initial item and once for the list. Each entity is labelled by its "name"
    // property, read as a String through PrimitiveAssociationSemantics.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(QueryOperations.<Entity>getFirst(QueryOperations.queryGetAll("IssueReportSortOrder")), QueryOperations.queryGetAll("IssueReportSortOrder"), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity so) {
        return PrimitiveAssociationSemantics.get(so, "name", String.class, null);
      }
    })).name("reportXSortOrder-matrix"))).label("X sort order:").required(false).lableOnTop(false)), builderContext);
    // Same model as the X sort order, with a different input name and label.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(QueryOperations.<Entity>getFirst(QueryOperations.queryGetAll("IssueReportSortOrder")), QueryOperations.queryGetAll("IssueReportSortOrder"), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity so) {
        return PrimitiveAssociationSemantics.get(so, "name", String.class, null);
      }
    })).name("reportYSortOrder-matrix"))).label("Y sort order:").required(false).lableOnTop(false)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The inline script registers a "matrix" edit handler with the same body as the one in
    // EditMatrixReportDialog_HtmlTemplateComponent.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("editHandlersContainer.registerHandler(\"matrix\", function (event) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An event.data of "" marks a new report; any other value is used as the name of the report
    // being edited.
    builderContext.append("editMatrixReport.isNew = event.data == \"\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editMatrixReport.name = event.data;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editMatrixReport.show();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // jQuery's $(function ...) runs the constructor once the document is ready, when the
    // reportDetails-matrix div written above already exists.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new reports.EditMatrixReport();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Wraps doRenderEditMatrixReport in an IRenderable and hands it to the base render, so
   * EditReportTemplate decides where the matrix inputs appear. The caller's callback is forwarded
   * as the inheritor argument, and the second argument the wrapper receives is ignored.
   */
  public void render(@org.jetbrains.annotations.NotNull final TemplateBuilderContext builderContext, @org.jetbrains.annotations.Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditMatrixReport(builderContext, callback);
      }
    });
  }

  /**
   * Casts both the builder's template and the builder itself to the matrix types, so a builder not
   * made by EditMatrixReportBuilder.create() fails with ClassCastException. Setters called on the
   * builder before build() have already taken effect when init runs.
   */
  public static EditMatrixReportTemplate build(BaseTemplate.Builder builder) {
    EditMatrixReportTemplate template = ((EditMatrixReportTemplate) builder.template);
    template.init(((EditMatrixReportBuilder) builder));
    return template;
  }

  /**
   * Each create() call constructs a fresh template, so a builder always configures exactly one
   * template instance.
   */
  public static class EditMatrixReportBuilder extends EditReportBuilder {
    protected EditMatrixReportBuilder(EditMatrixReportTemplate template) {
      super(template);
    }

    /**
     * Replaces the default accessible-field list for both axis comboboxes, storing the given
     * Iterable directly in the template.
     */
    public EditMatrixReportBuilder fields(Iterable<BaseField> value) {
      ((EditMatrixReportTemplate) template).fields = value;
      return this;
    }

    public static EditMatrixReportBuilder create() {
      EditMatrixReportTemplate template = new EditMatrixReportTemplate();
      EditMatrixReportBuilder builder = new EditMatrixReportBuilder(template);
      return builder;
    }
  }
}
