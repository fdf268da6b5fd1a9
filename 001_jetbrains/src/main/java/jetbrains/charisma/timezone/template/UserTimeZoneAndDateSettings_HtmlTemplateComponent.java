/*
 * Renders a settings panel for a user's time zone and date field format, and handles edits to
 * both. onEnter copies the stored time zone id from the "user" parameter's profile into userTZ.
 * Before each render, canUpdateProfile is recomputed, and render uses it to choose between an
 * editable combobox and a disabled text input. The combobox's Load event is answered with
 * JavaScript from gettimezonesData that fills its list. A change event or the
 * methodCall_setTimeZone call ends in setTimeZoneId, which stores the id and refreshes the panel.
 * The date format part is a child chooser named "dfc", whose changes are stored through
 * getOnDateFormatChange.
 */
package jetbrains.charisma.timezone.template;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import jetbrains.charisma.customfields.simple.date.DateFieldFormatChooser_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTimeZoneAndDateSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Time zone id shown by the panel. onEnter sets it and setTimeZoneId replaces it. It is null or
   * empty when the profile holds no zone, and render then shows the application default instead.
   */
  private String userTZ;
  /**
   * Render-time snapshot of whether the current resident may edit the "user" profile. It picks the
   * widget branch and is passed to the date chooser as "enabled". Event handlers do not read it;
   * they use getCanUpdateProfile instead.
   */
  private boolean canUpdateProfile;

  public UserTimeZoneAndDateSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public UserTimeZoneAndDateSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public UserTimeZoneAndDateSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public UserTimeZoneAndDateSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root-level constructors have no controller and no parent, and use the fixed template name
   * "UserTimeZoneAndDateSettings".
   */
  public UserTimeZoneAndDateSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTimeZoneAndDateSettings", templateParameters);
  }
  public UserTimeZoneAndDateSettings_HtmlTemplateComponent() {
    super(null, null, "UserTimeZoneAndDateSettings");
  }

  
  /**
   * Registers one before-render hook and three handlers. The change handler and the setTimeZone
   * method call take getCanUpdateProfile as an extra argument. The Load handler is registered
   * without it.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs before every render, so the permission check reflects the current resident at that
        // moment.
        canUpdateProfile = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).canUpdateProfile(((Entity) getTemplateParameters().get("user")), CurrentUserResidence.getResident());
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget(String.valueOf("timezones")).getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted value under the combobox's labeled input name as a String id and stores
        // it as the new zone.
        setTimeZoneId(((String) ControllerOperations.getLabeledInputValue(UserTimeZoneAndDateSettings_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("timezones", new Object[] {})).getWidgetId(), String.class)));
      }
    }, getCanUpdateProfile()));
    addEventHandler(new TemplateEventHandler(getWidget(String.valueOf("timezones")).getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads prefix and skip from the event and hands them to gettimezonesData. The JavaScript
        // it returns is sent back as an eval response to fill the combobox.
        String data = UserTimeZoneAndDateSettings_HtmlTemplateComponent.this.gettimezonesData(((String) ControllerOperations.getEventParameter("prefix", String.class)), ((Integer) ControllerOperations.getEventParameter("skip", Integer.class)));
        UserTimeZoneAndDateSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath(String.valueOf("methodCall_setTimeZone")), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Receives an offset in minutes as "__param__offsetMinutes". setTimeZone turns it into a
        // zone id before anything is stored.
        UserTimeZoneAndDateSettings_HtmlTemplateComponent.this.setTimeZone(((Integer) ControllerOperations.getEventParameter("__param__offsetMinutes", Integer.class)));
      }
    }, getCanUpdateProfile()));
  }

  protected void onEnter() {
    // Follows user -> profile -> timezoneId and falls back to null when the value is unset.
    userTZ = ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "timezoneId", String.class, null));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id comes from the labeled input name "userTimeZone". It is registered as the
    // refresh element, which HtmlTemplate.refresh in setTimeZoneId relies on.
    String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTimeZone")});
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, no markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userTimeZone"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userTimeZone")})));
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
    builderContext.append("<fieldset");
    builderContext.append(" class=\"user-timezone-dates\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timezonesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timezonesLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute targets the same id that the combobox div below builds from
    // "timezones".
    builderContext.append(ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timezones")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTimeZoneSettings.Select_timezone", builderContext, new Object[] {});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Editable branch: a combobox with a hidden input that posts the chosen id.
    if (canUpdateProfile) {
      // Registers userTZ as the value of the posted "timezones" input. The returned value feeds
      // _valueId, the empty class, the visible text and valueId below.
      String value = ((String) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((UserTimeZoneAndDateSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTZ), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timezones"), true, new Object[] {}), false));
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timezones"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timezones")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" style=\"width: 340px\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"><div class=\"inputWrapper\"><input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timezones"), new Object[] {})));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // The "empty" class marks that no zone is stored, so the visible text below is the default
      // zone rather than the user's own.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // With no stored zone the text is getDefaultTimeZone(). Otherwise it is the id turned into
      // readable text by SuitableTimeZones.toHumanReadableString.
      builderContext.append(HtmlStringUtil.html(value == null ? getDefaultTimeZone() : ((String) new _FunctionTypes._return_P1_E0<String, String>() {
        public String invoke(String it) {
          return SuitableTimeZones.toHumanReadableString(it);
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
    } else {
      // Read-only branch. It shows the raw stored id, not the readable form, and falls back to the
      // default zone when userTZ is null or empty.
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" disabled=\"true\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" style=\"width: 340px\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(isEmpty(((UserTimeZoneAndDateSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTZ) ? getDefaultTimeZone() : ((UserTimeZoneAndDateSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTZ), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(""), true, new Object[] {}), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The guess link is written only when the profile can be edited.
    if (canUpdateProfile) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTimeZoneSettings.Changes_timezone_in_time_presentation_You_can_try_{guess}", builderContext, new Object[] {});
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("guessZone"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("guessZone")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTimeZoneSettings.guess", builderContext, new Object[] {});
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the date chooser: its enabled state, the user's current date field format,
    // and the callback that stores a new format.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("enabled", canUpdateProfile);
    childTemplateParameters.put("initialValue", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getDateFieldFormat(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    childTemplateParameters.put("onChange", ((UserTimeZoneAndDateSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDateFormatChange());
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String refName = "dfc";
      // A child named "dfc" from the previous build is reused and only gets new parameters. A new
      // chooser is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the chooser is created detached, with no controller, parent or
      // template name.
      childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("dfc");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The chooser writes its markup here, inside the fieldset and before the fieldset closes.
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
   * Builds the same "dfc" child as renderTemplate but only adds it to the component tree without
   * writing markup. Its parameter map has to match the one built in renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("enabled", canUpdateProfile);
    childTemplateParameters.put("initialValue", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "User")).getDateFieldFormat(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    childTemplateParameters.put("onChange", ((UserTimeZoneAndDateSettings_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnDateFormatChange());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String refName = "dfc";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new DateFieldFormatChooser_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Default zone id, read from the "applicationMetaData" bean through ApplicationMetaDataImpl.
   */
  public String getDefaultTimeZone() {
    return ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData")));
  }

  /**
   * Picks the first id from SuitableTimeZones.getTimeZoneIds whose offset right now, in whole
   * minutes, equals offsetMinutes. getOffset includes daylight saving at the current instant.
   * Example: a zone at UTC+05:30 gives 19800000 ms / 60000 = 330, which matches 330. When several
   * zones share an offset, the order of the id list decides which one wins.
   */
  public void setTimeZone(int offsetMinutes) {
    setTimeZoneId(Sequence.fromIterable(SuitableTimeZones.getTimeZoneIds()).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return (TimeZone.getTimeZone(it).getOffset(System.currentTimeMillis()) / (60 * 1000)) == offsetMinutes;
      }
    }).first());
  }

  /**
   * Sets userTZ before writing the profile and queuing the refresh, so the re-rendered panel shows
   * the new id.
   */
  private void setTimeZoneId(String timeZoneId) {
    userTZ = timeZoneId;
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("user")), "profile"), "timezoneId", timeZoneId, String.class);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * The handlers check the edit permission when they run, as rendering does.
   */
  private _FunctionTypes._return_P0_E0<Boolean> getCanUpdateProfile() {
    // A fresh closure on each call. It evaluates the permission for the "user" parameter only when
    // invoked.
    return new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).canUpdateProfile(((Entity) getTemplateParameters().get("user")), CurrentUserResidence.getResident());
      }
    };
  }

  /**
   * Stores the chosen format name in profile.dateFieldFormatName. When the choice equals the
   * application's defaultDateFieldFormat it stores null, so choosing the default clears the user's
   * own setting.
   */
  private _FunctionTypes._void_P1_E0<? super String> getOnDateFormatChange() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String it) {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("user")), "profile"), "dateFieldFormatName", (areEqual(PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "defaultDateFieldFormat", String.class, null), it) ? null : it), String.class);
      }
    };
  }

  /**
   * Produces JavaScript that defines an array "a" of {text, id, empty} entries and then calls
   * update(a) on the global object found by the "timezones" widget id. prefix and skip are not
   * read, so every id is always sent in one array.
   */
  public String gettimezonesData(final String prefix, Integer skip) {
    Iterable<String> records = SuitableTimeZones.getTimeZoneIds();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size is the full id count, from is 0 and to equals size, so the loop below covers every id.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // When the default zone is non-empty it becomes a leading entry with an empty id and
        // empty: true. first tracks whether a comma is needed before the next entry.
        String emptyValue = getDefaultTimeZone();
        if ((emptyValue != null && emptyValue.length() > 0)) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"");
          builderContext.append("\", empty: true, styleClass: \"empty\"");
          builderContext.append("}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String it) {
            return SuitableTimeZones.toHumanReadableString(it);
          }
        };
        int count = 0;
        // Skips from entries and stops after to entries, which here means the whole list.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          String r = iter.next();
          count++;
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // text is the readable zone name; id is the raw id converted by the typeConvertManager
          // bean. Both are escaped as JavaScript string literals.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // With from 0 and to equal to the full count, the iterator ends exhausted, so the else
        // branch applies. Example: 400 ids give count 400, size 400 and exactSize true.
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "timezones"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  /**
   * True for null or a zero-length string.
   */
  public static boolean isEmpty(String value) {
    return null == value || value.length() == 0;
  }
  /**
   * Equality that tolerates null: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean areEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
