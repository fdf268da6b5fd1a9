/*
 * Renders a settings panel where a start time for the next synchronization run can be picked, with
 * the sync status shown under it. initTemplateProperties builds a list of candidate start times
 * and a preselected index. renderTemplate shows the preselected (or posted) time in a combobox,
 * and the combobox's Load event calls getpostponeSyncTimesData, which sends the whole option list
 * to the browser as a script. The Schedule button's click handler passes the chosen time to the
 * ring sync service and refreshes the panel. The picker and the button appear only when the
 * service's canChangeStartTime returns true, while the SyncStatus child is always embedded.
 */
package jetbrains.youtrack.ring.settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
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
import jetbrains.youtrack.ring.sync.RingUserSyncService;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose markup is a div holding the optional time picker and a status div.
 * The status div holds the optional Schedule button and the SyncStatus child. The field
 * postponedSyncTimeOptions is shared by rendering and the Load event handler.
 */
public class RunSyncPanel_HtmlTemplateComponent extends TemplateComponent  {

  /**
   * The constructors differ only in whether the panel is bound to a controller, a parent
   * component, both or neither. The two that take no reference name use "RunSyncPanel".
   */
  public RunSyncPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_, String refName_, Map<String, Object> templateParameters) {
    super(null,parentTemplateComponent_, refName_, templateParameters);
  }

  public RunSyncPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_, String refName_) {
    super(null,parentTemplateComponent_, refName_);
  }

  public RunSyncPanel_HtmlTemplateComponent(TemplateActionController controller, String refName_, Map<String, Object> templateParameters) {
    super(controller,null, refName_, templateParameters);
  }

  public RunSyncPanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent_, String refName_, Map<String, Object> templateParameters) {
    super(controller,parentTemplateComponent_, refName_, templateParameters);
  }


  public RunSyncPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null,null, "RunSyncPanel",templateParameters);
  }

  public RunSyncPanel_HtmlTemplateComponent() {
    super(null,null, "RunSyncPanel");
  }

  @Override
  protected void initEventHandlers() {

    // Click handler for the Schedule button. It reads the posted combobox value as a Long of epoch
    // milliseconds and hands it to the ring sync service as the new synchronization start time.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("acceptNextSyncTime").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke(){


        ((RingUserSyncService)ServiceLocator.getBean("ringSyncService")).setSynchronizationStartTime(((Long)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("postponeSyncTimes")).getWidgetId(),Long.class)));
        // This refresh is queued only after setSynchronizationStartTime returns. If that call
        // throws, the panel is not re-rendered.
        Widget.addCommandResponseSafe(RunSyncPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(RunSyncPanel_HtmlTemplateComponent.this));
      }
    }));

    // Load handler for the combobox. The client sends prefix and skip event parameters, and the
    // reply is a JavaScript eval response whose body getpostponeSyncTimesData builds.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("postponeSyncTimes").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke(){


        String data = getpostponeSyncTimesData(((String)ControllerOperations.getEventParameter("prefix",String.class)), ((Integer)ControllerOperations.getEventParameter("skip",Integer.class)));
        RunSyncPanel_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));

  }

  @Override
  protected void initTemplateProperties() {


    // The options are computed here and kept in the field, which renderTemplate and the Load
    // handler both read, so this must run before either. The times are relative to the moment this
    // line runs, not to when they are rendered.
    postponedSyncTimeOptions = getPostponedTimeOptions();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      // The id resolved for the runSyncPanel name is registered as the refresh element, so a
      // refresh re-renders this whole outer div.
      final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runSyncPanel")});
      setRefreshElementId(id);

      // When the component is rendered hidden for this id, none of the markup below is emitted.
      if(tryRenderHidden(rootMap, builderContext, id))return;
      builderContext.appendIndent();
      builderContext.append("<div"); {

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runSyncPanel"));
        builderContext.append("\"");

      }
      {
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      {

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runSyncPanel")})));
        builderContext.append("\"");

      }
      {

        builderContext.append(" class=\"ring-export-panel\"");

      }
      {

        builderContext.append(" style=\"padding-left: 0px!important\"");

      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // The picker block here and the Schedule button further down sit behind the same
      // canChangeStartTime check, so they appear or disappear together.
      if(((RingUserSyncService)ServiceLocator.getBean("ringSyncService")).canChangeStartTime()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label"); {

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("postponeSyncTimesLabel"));
          builderContext.append("\"");

        }
        {
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        }
        {

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("postponeSyncTimesLabel")})));
          builderContext.append("\"");

        }
        {

          builderContext.append(" for=\"");
          // Ties the label to the combobox element built for the postponeSyncTimes name.
          builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("postponeSyncTimes")}));
          builderContext.append("\"");

        }
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RingSettings.Synchronization_time", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();

        // Registers the combobox as an input under the posted postponeSyncTimes parameter. The
        // default passed in is the list element at the preselected index of
        // postponedSyncTimeOptions. The Long returned is what the markup below shows, as raw
        // milliseconds in _valueId and valueId and as text in the input.
        Long value = (Long) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(ListSequence.<Long>fromList(((Tuples._2<List<Long>, Integer>)((RunSyncPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).postponedSyncTimeOptions)._0()).getElement(((Integer)((RunSyncPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).postponedSyncTimeOptions._1()))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("postponeSyncTimes"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div"); {

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("postponeSyncTimes"));
          builderContext.append("\"");

        }
        {
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        }
        {

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("postponeSyncTimes")})));
          builderContext.append("\"");

        }
        {

          // _valueId carries the epoch-millisecond Long converted by TypeConverterUtil, while the
          // visible input carries the human-readable text.
          builderContext.append(" class=\"combobox ring-combo\" customClass=\"ring-combo\" _valueId=\"");
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
          builderContext.append("\"");

        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        {

          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("postponeSyncTimes"))));
          builderContext.append("\"");

        }
        {

          builderContext.append(" autocomplete=\"off\"");

        }
        {

          builderContext.append(" class=\"");
          // When value compares equal to null, the input gets the class empty and, below, an empty
          // text. Otherwise the text comes from getTimePresentation.
          if(DateTimeOperations.compare(value, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            builderContext.append("empty");
          }
          builderContext.append("\"");
        }
        {

          builderContext.append(" value=\"");
          // The first option equals the time the list was built, which has already passed by the
          // time of rendering, so it shows the localized Now text. Later options go through the
          // humanTime formatter.
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.compare(value, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())? "" : new _FunctionTypes._return_P1_E0<String, Long>() {
            public String invoke(Long it){
              return ((RunSyncPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTimePresentation(it);
            }
          }.invoke(value)));
          builderContext.append("\"");

        }
        {

          builderContext.append(" valueId=\"");
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
          builderContext.append("\"");

        }
        builderContext.append("/>");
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
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RingSettings.It_is_recommended_to_postpone_synchronization_for_non-working_hours", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div"); {

        builderContext.append(" cn=\"");
        // The status div contains the Schedule button and the SyncStatus child's markup.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("status"));
        builderContext.append("\"");

      }
      {
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      {

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status")})));
        builderContext.append("\"");

      }
      {

        builderContext.append(" style=\"margin-left: 16px\"");

      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // A click on this button is handled by the acceptNextSyncTime handler registered in
      // initEventHandlers.
      if(((RingUserSyncService)ServiceLocator.getBean("ringSyncService")).canChangeStartTime()) {
        builderContext.appendIndent();
        builderContext.append("<button"); {

          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptNextSyncTime"));
          builderContext.append("\"");

        }
        {
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        }
        {

          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptNextSyncTime")})));
          builderContext.append("\"");

        }
        {

          builderContext.append(" class=\"jt-button ring-btn\"");

        }
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RingSettings.Schedule", builderContext);
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }

      // A fresh empty map is made on every render, so SyncStatus gets no parameters from this
      // panel.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent!=null){
        String refName = "SyncStatus";
        // A SyncStatus child left from the previous component tree is reused with the new
        // parameters rather than replaced. A new one is created under this component only when
        // none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if(childTemplateComponent==null){
          childTemplateComponent = new SyncStatus_HtmlTemplateComponent(currentTemplateComponent,refName, childTemplateParameters);
        }else{
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }else{
        // Without a current component, the child is created with no controller, parent or
        // reference name.
        childTemplateComponent = new SyncStatus_HtmlTemplateComponent(null,null,null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("SyncStatus");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, not under the SyncStatus reference
        // name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child is built into the same builderContext, so its markup lands inside the status div
      // before that div is closed below.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Repeats renderTemplate's SyncStatus setup, reusing an old child or creating one, but only
   * builds the component tree and emits no markup.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {


    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent!=null){
      String refName = "SyncStatus";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if(childTemplateComponent!=null){
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }else{
        childTemplateComponent = new SyncStatus_HtmlTemplateComponent(currentTemplateComponent,refName, childTemplateParameters);
      }

      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }else{
      // With no current component, the child is created through the parameters-only constructor
      // and is not registered anywhere.
      childTemplateComponent = new SyncStatus_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);


  }

  /**
   * Returns the candidate start times in epoch milliseconds, paired with the index of the default
   * option. The list holds 26 values: now, now+31 min, now+61 min, then now+121 min and every
   * further hour up to now+1441 min.
   */
  private Tuples._2<List<Long>, Integer> getPostponedTimeOptions() {
    List<Long> lst = ListSequence.fromList(new ArrayList<Long>());
    long currentTime = System.currentTimeMillis();
    int initilaValueIdx = 0;

    // Tomorrow's midnight is computed from the current date in the JVM default time zone and
    // locale calendar.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    calendar.add(Calendar.DATE, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    long recommendedTime = calendar.getTimeInMillis();


    // Index 0 is the current time itself, and it serves as the first candidate for the
    // preselection.
    ListSequence.fromList(lst).addElement(currentTime);

    // Options start 31 minutes from now; the one closest to tomorrow midnight is preselected

    long value = currentTime + DateTimeOperations.convert(Period.minutes(31));
    // Example at 22:00, where midnight is 120 min away. 22:31 (89 min off) moves the index from 0
    // to 1. At i = 1, 00:01 at index 3 (1 min off) moves it to 3, and every later option is
    // farther away. Because the test is <=, a tie picks the later option.
    for (int i = 0; i < 24; ++i) {
      if (Math.abs(recommendedTime - value) <= Math.abs(recommendedTime - ListSequence.fromList(lst).getElement(initilaValueIdx))) {
        // count, taken before the add, equals the index the value is about to receive.
        initilaValueIdx = ListSequence.fromList(lst).count();
      }
      ListSequence.fromList(lst).addElement(value);

      // Extra option half an hour after the first one
      if (i == 0) {
        // After this extra option, the hourly step below continues from now+61 min, so the i = 1
        // value is now+121 min.
        value += DateTimeOperations.convert(Period.minutes(30));
        ListSequence.fromList(lst).addElement(value);
      }
      value += DateTimeOperations.convert(Period.hours(1));
    }
    return MultiTuple.from(lst, initilaValueIdx);
  }

  /**
   * Any time less than 10 seconds in the future, past times included, shows the localized Now
   * text. Other times are printed in the default time zone with the humanTime format and English
   * locale.
   */
  public String getTimePresentation(long time) {
    return time - System.currentTimeMillis() < 10000 ?
         ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RunSyncPanel.Now") :
         DateTimeOperations.print(DateTimeOperations.convert(time, DateTimeZone.getDefault()), DateFormats.INSTANCE.getFormatter("humanTime"), Locale.ENGLISH)
    ;
  }

  /**
   * A pair of the option list and the preselected index, filled by getPostponedTimeOptions during
   * initTemplateProperties.
   */
  private Tuples._2<List<Long>, Integer> postponedSyncTimeOptions;


  /**
   * Builds a script that puts the options in a JS array a and passes it to update on the
   * client-side object found for the postponeSyncTimes widget id.
   */
  public String getpostponeSyncTimesData(String prefix, Integer skip) {
    Iterable<Long> records = postponedSyncTimeOptions._0();
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size starts as the total number of options, 26 for the list built by
    // getPostponedTimeOptions.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    // from is 0 and to is the total count, so the loop below emits every option starting at the
    // first.
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) { {
        builderContext.appendIndent();
        builderContext.appendIndent();

        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Long> renderer = new _FunctionTypes._return_P1_E0<String, Long>() {
          public String invoke(Long it) {
            return getTimePresentation(it);
          }
        };
        int count = 0;
        // Stops either when the options run out or after to entries, whichever comes first.
        Iterator<Long> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Long r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Each entry's text is the getTimePresentation string and its id is the
          // typeConvertManager string of the millisecond value, both escaped as JS string
          // literals. Entries are comma-separated with no trailing comma.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If options remain, size is capped at to. Otherwise it becomes the exact number emitted
        // from the start offset, and exactSize is set.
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
        // The widget id is escaped so it can sit inside the quoted findGlobal argument.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "postponeSyncTimes"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
      } }, false, this);
    return data;
  }

}
