/*
 * Registers a web action named PrintIssueList. Its dispatchAction controller reads the projectKey
 * and query request parameters and converts each with the typeConvertManager bean. It then passes
 * both to __PrintIssueList.export, which returns the response that renders the page.
 */
package jetbrains.charisma.smartui.printIssueList;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;

public class PrintIssueList_DispatchAction extends ActionFactory {

    public PrintIssueList_DispatchAction() {
        super("PrintIssueList");
    }

    @Override
    public ActionController createAction(String id, String wid) {
        return new PrintIssueList_DispatchAction.Action(wid, this, id);
    }

    private static class Action extends ActionController {

        public Action(String wid, ActionFactory af, String id) {
            super("dispatchAction", wid, af);

            // The id passed to createAction is bound as the projectKey id parameter, so the
            // project comes from the action id.
            setIdParameter(new IdParameter("projectKey", id));
        }

        @Override
        protected String[] getActionParameterNames() {
            return new String[]{"projectKey", "query"};
        }

        @Override
        protected ResponseAction doEnterAction() {
            // Each raw parameter is converted to java.lang.String. The ResponseAction returned
            // here does no work yet; rendering happens only when the framework runs it.
            return __PrintIssueList.export((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), "java.lang.String"), (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), "java.lang.String"));
        }
    }
}
