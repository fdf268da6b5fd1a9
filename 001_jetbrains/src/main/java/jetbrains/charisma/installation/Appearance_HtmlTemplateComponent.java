/*
 * Renders an administration panel that edits three settings stored on the applicationMetaData
 * entity: the default time zone, the default date field format and, when the license allows, the
 * logo. onEnter creates the shared LogoData and calls reset to load the two defaults into fields.
 * Rendering binds the time zone combobox to timeZoneId and gives dateFieldFormat and a change
 * handler to the "dfc" child, so user edits land in these fields. save writes the fields and the
 * logo change back to the entity. The combobox gets its option list through its Load event, which
 * gettimeZoneSelectorData answers with a script for the client to evaluate.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.simple.date.DateFieldFormatChooser_HtmlTemplateComponent;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.misc.UploadedFile;
import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Appearance_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the logo entity and the pending upload handle that the "lp" child works with and save
   * reads. It is created in onEnter, so save needs onEnter to have run first, because it reads
   * logoData's fields directly.
   */
  private LogoData logoData;
  /**
   * Default time zone id being edited. reset loads it, the populator registered in renderTemplate
   * replaces it with the posted combobox value, and save writes it back.
   */
  private String timeZoneId;
  /**
   * Default date field format being edited. reset loads it, the handler from
   * getOnFieldFormatChangeHandler replaces it when the chooser reports a change, and save writes
   * it back.
   */
  private String dateFieldFormat;

  public Appearance_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Appearance_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Appearance_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Appearance_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Appearance_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Appearance", templateParameters);
  }

  public Appearance_HtmlTemplateComponent() {
    super(null, null, "Appearance");
  }

  /**
   * Answers the timeZoneSelector widget's Load event. The prefix and skip event parameters are
   * passed to gettimeZoneSelectorData, and the script it returns is queued as a JavaScript eval
   * response.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("timeZoneSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Appearance_HtmlTemplateComponent.this.gettimeZoneSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        Appearance_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // The second callback below captures this entity and reads its stored logo each time it runs,
    // not once here.
    final Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");

    // The first callback only refreshes the "lp" preview child. The second sets logoData back to
    // the entity's stored logo with no upload handle, then refreshes the preview. With a stored
    // logo, that state makes save leave the logo alone: logo is non-null and the handle is null,
    // so neither logo branch in save runs.
    logoData = new LogoData(amd, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((LogoPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Appearance_HtmlTemplateComponent.this).get("lp"), HtmlTemplate.refresh((LogoPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Appearance_HtmlTemplateComponent.this).get("lp")));
      }
    }, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final LogoData data = logoData;
        data.logo = AssociationSemantics.getToOne(amd, "logo");
        data.uploadedFile = null;
        Widget.addCommandResponseSafe((LogoPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Appearance_HtmlTemplateComponent.this).get("lp"), HtmlTemplate.refresh((LogoPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Appearance_HtmlTemplateComponent.this).get("lp")));
      }
    });

    // Runs after logoData exists, so each entry to the page starts from the stored time zone and
    // date format.
    reset();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter and falls back to the component's full labeled
    // name for "appearance". It also becomes the refresh element id. When tryRenderHidden handles
    // the render, none of the markup below is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("appearance"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("appearance"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("appearance"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"admin-settings-title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Appearance.Visual", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // create or use the existing logoPreviewTemplateComponent
    if (!CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
      // Skipped entirely when the license sets CHANGE_LOGO_FORBIDDEN. The "lp" child from the
      // previous render is reused with fresh parameters, so the same instance is kept across
      // renders; a new LogoPreview is created only when there is none. Both paths pass the same
      // logoData object that the onEnter callbacks update.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("logoData", logoData);
      TemplateComponent currentTemplateComponent = ((TemplateComponent) builderContext.getCurrentTemplateComponent());
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built detached, with no controller, parent or
        // template name, and the check below does not attach it to any parent.
        childTemplateComponent = new LogoPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("lp");
      TemplateComponent currentTemplateComponent1 = ((TemplateComponent) builderContext.getCurrentTemplateComponent());
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the combobox div rendered below, using the same id
    // parameter or full labeled name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Appearance.Default_timezone", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Registers the time zone as a bound form input keyed by the combobox's input name. The
    // current timeZoneId is the bound value, and on submit the populator copies the posted string
    // into timeZoneId of the component being built. The returned value, which may be null, drives
    // the markup that follows.
    final String value = (String) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).registerInputValue(BoundValue.create((String) ((Appearance_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeZoneId, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = boundValue;
        ((Appearance_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).timeZoneId = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeZoneSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeZoneSelector"))));
    builderContext.append("\"");
    // _valueId here and valueId on the input carry the raw time zone id; only the visible text is
    // converted to the readable form.
    builderContext.append(" class=\"combobox\" style=\"width: 340px\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("timeZoneSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null value gives the input the empty class and shows the default time zone id as its text.
    // A non-null id is shown through SuitableTimeZones.toHumanReadableString instead.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(value == null ? SuitableTimeZones.getDefaultTimeZondeId() : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String s) {
        return SuitableTimeZones.toHumanReadableString(s);
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Appearance.Default_time_presentation_timezone", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "dfc" date format chooser is built regardless of license flags. It starts at
    // dateFieldFormat and receives this component's change handler, so a choice made in it is held
    // in dateFieldFormat until save writes it. Reuse of the old child works the same way as for
    // "lp".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("enabled", true);
    childTemplateParameters.put("initialValue", dateFieldFormat);
    childTemplateParameters.put("onChange", ((Appearance_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnFieldFormatChangeHandler());
    TemplateComponent currentTemplateComponent = ((TemplateComponent) builderContext.getCurrentTemplateComponent());
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "dfc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("dfc");
    TemplateComponent currentTemplateComponent1 = ((TemplateComponent) builderContext.getCurrentTemplateComponent());
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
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

  /**
   * Builds the same child tree as renderTemplate but writes no markup: "lp" under the same license
   * check and "dfc" with the same parameters, reusing old children by name. Keep the two methods
   * in step, or the component tree and the rendered page will hold different children.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
      // create or use the existing logoPreviewTemplateComponent
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("logoData", logoData);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here a child is registered only when there is a current component. A detached child is
        // built by its parameters-only constructor and is not attached to a parent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LogoPreview_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("enabled", true);
    childTemplateParameters.put("initialValue", dateFieldFormat);
    childTemplateParameters.put("onChange", ((Appearance_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnFieldFormatChangeHandler());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "dfc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  public void reset() {
    // Both reads pass null as the fallback value. Any unsaved edits held in the fields are
    // overwritten.
    timeZoneId = (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultTimeZoneId", String.class, null);
    dateFieldFormat = (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultDateFieldFormat", String.class, null);
  }

  /**
   * Persists the two defaults, then applies the logo state held in logoData. If the logo is
   * cleared, there is no upload and the entity still has a logo, the stored logo entity is
   * removed. If an upload handle is set, the file is looked up and, when found, made persistent
   * and set as the logo; an unknown handle changes nothing. If a logo is present and there is no
   * handle, the stored logo is left as it is.
   */
  public void save() {
    Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    PrimitiveAssociationSemantics.set(amd, "defaultTimeZoneId", timeZoneId, String.class);
    PrimitiveAssociationSemantics.set(amd, "defaultDateFieldFormat", dateFieldFormat, String.class);
    final Entity icon = logoData.logo;
    final String fileHandle = logoData.uploadedFile;
    if (EntityOperations.equals(icon, null) && fileHandle == null && !EntityOperations.equals(AssociationSemantics.getToOne(amd, "logo"), null)) {
      EntityOperations.remove(AssociationSemantics.getToOne(amd, "logo"));
    } else if (fileHandle != null) {
      final UploadedFile file = UploadedFiles.getUploadedFile(fileHandle);
      if (file != null) {
        DirectedAssociationSemantics.setToOne(amd, "logo", UploadedFiles.convertToPersistent(file));
      }
    }
  }

  /**
   * The handler assigns to this component's own dateFieldFormat field, so the "dfc" child can
   * report a change without holding a reference to this component.
   */
  private _FunctionTypes._void_P1_E0<? super String> getOnFieldFormatChangeHandler() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String formatName) {
        dateFieldFormat = formatName;
      }
    };
  }

  /**
   * Builds a script that defines an array a of combobox entries and passes it to update on the
   * client widget found by the timeZoneSelector id. The window runs from from = 0 to to = size,
   * the total number of time zone ids, so every id is listed in iteration order. For example, 3
   * ids give count 3 and an exhausted iterator, so size becomes 0 + 3 = 3 and exactSize becomes
   * true.
   */
  public String gettimeZoneSelectorData(final String prefix, final Integer skip) {
    final Iterable<String> records = SuitableTimeZones.getTimeZoneIds();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // When the default time zone id is non-empty, the first entry shows it as text with an
        // empty id and the empty flag. This matches the text the input shows for a null value.
        // Because that entry takes the first slot, each later entry gets a leading comma.
        String emptyValue = SuitableTimeZones.getDefaultTimeZondeId();
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String it) {
            return SuitableTimeZones.toHumanReadableString(it);
          }
        };
        int count = 0;
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Each entry's text is the readable label, and its id is the raw id turned into a string
          // by the typeConvertManager bean. Both are escaped as JavaScript string content because
          // they sit inside double quotes.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If entries remain, size is capped at to; otherwise size and to become the number of
        // entries actually written.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is also JavaScript-escaped. findGlobal receives an empty array as its
        // second argument, and update(a) then receives the array built above.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((TemplateComponent) builderContext.getCurrentTemplateComponent(), "timeZoneSelector"))));
        builderContext.append("\", []).update(a);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
