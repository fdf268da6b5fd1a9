/*
 * Builds a maintenance panel that counts stored user-agent entities by browser and major version,
 * then renders a pie-chart image and a table of those counts sorted from most to least used.
 * Before rendering, doBeforeRender runs calculate, which fills the template variables "total" and
 * "report"; renderTemplate and getChartUrl only read these, so they depend on calculate having run
 * first. The "odd" variable is shared state that isOdd flips once per table row to alternate row
 * styling. Each public method opens its own transaction through the executor unless the thread
 * already holds the executor's session.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class BrowserUsageReport_HtmlTemplateComponent extends TemplateComponent {

	public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Root-level constructors with no controller or parent, fixed to the template name
	 * "BrowserUsageReport".
	 */
	public BrowserUsageReport_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "BrowserUsageReport", templateParameters);
	}

	public BrowserUsageReport_HtmlTemplateComponent() {
		super(null, null, "BrowserUsageReport");
	}

	@Override
	protected void initEventHandlers() {
		// Binds each "methodCall_" event path to the method of the same name, so a client event
		// can invoke isOdd, calculate or getChartUrl on this component.
		this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {

			@Override
			public void handle() {
				BrowserUsageReport_HtmlTemplateComponent.this.isOdd();
			}
		});
		this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_calculate")) {

			@Override
			public void handle() {
				BrowserUsageReport_HtmlTemplateComponent.this.calculate();
			}
		});
		this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getChartUrl")) {

			@Override
			public void handle() {
				BrowserUsageReport_HtmlTemplateComponent.this.getChartUrl();
			}
		});
	}

	@Override
	protected void createExecutor() {
		this.executor = new InheritTransactionExecutor();
	}

	@Override
	protected void doBeforeRender(final TBuilderContext builderContext) {
		// Must run before renderTemplate, which reads "total" and "report" without checking that
		// they exist.
		this.calculate();
	}

	@Override
	protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// Seeds the row parity flag. isOdd flips it before returning, so the first row reads false
		// and gets no "odd" class.
		this.getTemplateVariables().put("odd", true);
	}

	@Override
	protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// The element id comes from an explicit "id" template parameter if one is given, otherwise
		// from this component's full labeled name for "browserUsage". It is also registered as the
		// refresh target so a partial refresh can replace this panel.
		String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsage")});
		this.setRefreshElementId(id);
		// When tryRenderHidden reports the panel as handled, nothing else is written.
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("browserUsage"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsage"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-panel stat\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-panel-content\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<img");
		builderContext.append(" src=\"");
		// The chart URL's browser labels are appended unescaped in getChartUrl; escaping happens
		// here, once, for the whole attribute value.
		builderContext.append(HtmlStringUtil.html(((BrowserUsageReport_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getChartUrl()));
		builderContext.append("\"/>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<table class=\"table\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<thead>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<tr>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<th>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("Browser <span class=\"light\">(");
		// The header shows the number of user agents that had a recognised browser, not the number
		// of all user-agent entities.
		builderContext.append(HtmlStringUtil.html(((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("total"))));
		builderContext.append(" total)</span>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</th>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<th class=\"align-center\">Usage</th>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tr>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</thead>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<tbody>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// The comparator returns countB - countA, so higher counts sort first. For example, {X:5,
		// Y:2} gives X then Y. The subtraction cannot overflow because counts are non-negative.
		for (String browser : SetSequence.fromSet(MapSequence.fromMap((Map<String, Integer>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report")).keySet()).sort(new Comparator<String>() {

			public int compare(String browserA, String browserB) {
				return MapSequence.fromMap((Map<String, Integer>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report")).get(browserB) - MapSequence.fromMap((Map<String, Integer>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report")).get(browserA);
			}
		}, true)) {
			builderContext.appendIndent();
			builderContext.append("<tr class=\"");
			// Each row calls isOdd exactly once, so rows alternate without the "odd" class, then
			// with it, starting with the first row.
			if (((BrowserUsageReport_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
				builderContext.append("odd");
			}
			builderContext.append("\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<td>");
			builderContext.append(HtmlStringUtil.html(browser));
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<td class=\"align-center\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			// Converts to double before dividing so the fraction is not truncated to zero by
			// integer division. For example, 2 of 3 passes 0.666... to the formatter.
			builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(MapSequence.fromMap((Map<String, Integer>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report")).get(browser) / (double) ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("total")))));
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<span class=\"light\">(");
			builderContext.append(HtmlStringUtil.html(MapSequence.fromMap((Map<String, Integer>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report")).get(browser)));
			builderContext.append(")</span>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</td>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</tr>");
			builderContext.appendNewLine();
		}
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</tbody>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</table>");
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

	@Override
	protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
	}

	// Flips the row parity flag and returns its new value
	public boolean isOdd() {
		final ITransactionExecutor executor = this.executor;
		TransientStoreSession transaction = executor.getThreadSession();
		boolean useExecutor;
		if (transaction == null || transaction != executor.getSession()) {
			transaction = executor.prolog();
			useExecutor = true;
		} else {
			useExecutor = false;
		}
		try {
			if (useExecutor) {
				executor.start();
			}
			// Reads, negates and writes back within one call. Calling it anywhere besides once per
			// row would shift the parity of later rows.
			this.getTemplateVariables().put("odd", !((Boolean) this.getTemplateVariables().get("odd")));
			return (Boolean) this.getTemplateVariables().get("odd");
		} catch (final Throwable ex) {
			if (useExecutor) {
				executor.handleException(ex);
				throw new DoNothingException();
			}
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		} finally {
			if (useExecutor) {
				executor.epilog(transaction);
			}
		}
	}

	public void calculate() {
		final ITransactionExecutor executor = this.executor;
		TransientStoreSession transaction = executor.getThreadSession();
		boolean useExecutor;
		// A new transaction is opened only when the thread has no session or one that differs from
		// the executor's. Otherwise the caller's session is reused, and start and epilog are
		// skipped.
		if (transaction == null || transaction != executor.getSession()) {
			transaction = executor.prolog();
			useExecutor = true;
		} else {
			useExecutor = false;
		}
		try {
			if (useExecutor) {
				executor.start();
			}
			// Counts are gathered into a local map and only published as "report" once the loop
			// completes. "total", by contrast, is reset to 0 and updated in place as the loop
			// runs.
			Map<String, Integer> res = MapSequence.fromMap(new HashMap<String, Integer>());
			this.getTemplateVariables().put("total", 0);
			// Iterates every entity of type "UserAgent" and resolves its persistent class so the
			// browser-with-major-version string can be derived.
			for (Entity userAgent : new TreeKeepingEntityIterable(null, "UserAgent", new QueryTree.GetAll())) {
				UserAgentImpl __userAgent = (UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
				String browser = __userAgent.getBrowserWithMajorVersion(userAgent);
				// Agents whose browser resolves to null are skipped entirely and add to neither
				// "total" nor any count. For example, agents "A 1", "A 1", "B 2" and one null give
				// total 3 and report {A 1:2, B 2:1}.
				if (browser != null) {
					this.getTemplateVariables().put("total", (Integer) this.getTemplateVariables().get("total") + 1);
					// The first occurrence of a browser key stores 1, and each later occurrence
					// adds 1 to the stored count.
					if (MapSequence.fromMap(res).get(browser) == null) {
						MapSequence.fromMap(res).put(browser, 1);
					} else {
						MapSequence.fromMap(res).put(browser, MapSequence.fromMap(res).get(browser) + 1);
					}
				}
			}
			this.getTemplateVariables().put("report", res);
		} catch (final Throwable ex) {
			// Inside its own transaction, the executor handles the failure and DoNothingException
			// is thrown instead of the original. Inside an inherited transaction, unchecked
			// exceptions propagate unchanged and checked ones are wrapped in RuntimeException.
			if (useExecutor) {
				executor.handleException(ex);
				throw new DoNothingException();
			}
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		} finally {
			if (useExecutor) {
				// Closes only a transaction this call opened itself, on both the normal and the
				// exceptional path.
				executor.epilog(transaction);
			}
		}
	}

	public String getChartUrl() {
		final ITransactionExecutor executor = this.executor;
		TransientStoreSession transaction = executor.getThreadSession();
		boolean useExecutor;
		if (transaction == null || transaction != executor.getSession()) {
			transaction = executor.prolog();
			useExecutor = true;
		} else {
			useExecutor = false;
		}
		try {
			if (useExecutor) {
				executor.start();
			}
			// Builds a pie-chart request of 600x300 pixels, with the data values in "chd" and the
			// slice labels in "chl".
			StringBuilder sb = new StringBuilder("http://chart.apis.google.com/chart?");
			sb.append("cht=p");
			sb.append("&chs=600x300");
			sb.append("&chd=t:");
			boolean first = true;
			// Each value is the browser's share as a whole percentage, rounded. For total 3 and
			// counts 2 and 1, that gives "67,33". With an empty report, both lists stay empty.
			for (String browser : MapSequence.fromMap((Map<String, Integer>) this.getTemplateVariables().get("report")).keySet()) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(Math.round(MapSequence.fromMap((Map<String, Integer>) this.getTemplateVariables().get("report")).get(browser) / (double) ((Integer) this.getTemplateVariables().get("total")) * 100));
			}
			sb.append("&chl=");
			first = true;
			// Labels come from iterating the same unchanged map as the data values, so the i-th
			// label lines up with the i-th value. This order is the map's own order, not the
			// sorted order used in the table.
			for (String browser : MapSequence.fromMap((Map<String, Integer>) this.getTemplateVariables().get("report")).keySet()) {
				if (first) {
					first = false;
				} else {
					sb.append("|");
				}
				sb.append(browser);
			}
			return sb.toString();
		} catch (final Throwable ex) {
			if (useExecutor) {
				executor.handleException(ex);
				throw new DoNothingException();
			}
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		} finally {
			if (useExecutor) {
				executor.epilog(transaction);
			}
		}
	}

	/**
	 * Inside a parent render, reuses the previously built child component registered under
	 * templateName and creates one only if none exists. Without a current component, it creates a
	 * root component. The given parameters replace the component's parameters in both cases.
	 */
	public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent templateComponent;
		if (currentTemplateComponent != null) {
			templateComponent = builderContext.getOldChildTemplateComponent(templateName);
			if (templateComponent == null) {
				templateComponent = new BrowserUsageReport_HtmlTemplateComponent(currentTemplateComponent, templateName);
			}
		} else {
			templateComponent = new BrowserUsageReport_HtmlTemplateComponent();
		}
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
