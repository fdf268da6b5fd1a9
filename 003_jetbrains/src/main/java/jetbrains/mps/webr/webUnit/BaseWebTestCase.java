/*
 * Base class for JUnit tests that drive a running web application through HttpUnit. setUp loads a
 * service locator from the test package, starts the configured server handler and opens a
 * conversation, and tearDown shuts them down. A test calls doAction to fetch a page, checks it,
 * fills its forms, then moves on with doClickButton or doClickLink. All of these methods read and
 * replace the single current response held in myWebResponse.
 */
package jetbrains.mps.webr.webUnit;

import com.meterware.httpunit.Button;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

public abstract class BaseWebTestCase extends TestCase {
  private TomcatHandler myTomcatHandler;
  private WebConversation myWebConversation;
  private WebResponse myWebResponse;

  @Override
  protected final void setUp() throws IOException {
    // Turns the package into a classpath path. For example, package a.b.tests loads
    // a/b/tests/webUnitConfiguration.xml from any classpath entry.
    String testPackagePath = getClass().getPackage().getName().replace('.', '/');
    ServiceLocator.init(new ClasspathXmlServiceLocator(new String[]{"classpath*:" + testPackagePath + "/webUnitConfiguration.xml"}));
    // The configuration must define a bean named tomcatHandler that implements TomcatHandler.
    myTomcatHandler = (TomcatHandler) ServiceLocator.getBean("tomcatHandler");
    myTomcatHandler.start();
    myWebConversation = new WebConversation();
    // Global HttpUnit setting applied on each setUp; subclasses choose the value by overriding
    // isExceptionsThrownOnScriptError.
    HttpUnitOptions.setExceptionsThrownOnScriptError(isExceptionsThrownOnScriptError());
  }

  @Override
  protected final void tearDown() {
    myWebConversation = null;
    // Stops the server before closing the locator that supplied the handler.
    myTomcatHandler.stop();
    ServiceLocator.close();
  }

  /**
   * Must run before any check, set or click method, because those methods all read myWebResponse.
   */
  protected final void doAction(String urlString) throws IOException, SAXException {
    myWebResponse = myWebConversation.getResponse(myTomcatHandler.getBaseUrl() + urlString);
  }

  protected final void checkTemplate(String expectedTemplateName) throws SAXException {
    assertEquals("Unexpected template", expectedTemplateName, getActualTemplateName());
  }

  protected final void checkLayout(String expectedLayoutName) throws SAXException {
    assertEquals("Unexpected layout", expectedLayoutName, getActualLayoutName());
  }

  /**
   * Only the first form that has the field is compared, and the expected value goes through
   * toString, so 5 matches the text "5".
   */
  protected final void checkInputField(String inputFieldName, Object expectedValue) throws SAXException {
    for (WebForm webForm : myWebResponse.getForms()) {
      if (webForm.hasParameterNamed(inputFieldName)) {
        assertEquals("Unexpected value of field [" + inputFieldName + "]", expectedValue.toString(),
                webForm.getParameterValue(inputFieldName));
        return;
      }
    }
    fail("Can't find field [" + inputFieldName + "]");
  }

  /**
   * Sets the value in every form on the page that has the field; if no form has it, nothing
   * happens and the test does not fail.
   */
  protected final void setTextInput(String inputFieldName, String value) throws SAXException {
    for (WebForm webForm : myWebResponse.getForms()) {
      if (webForm.hasParameterNamed(inputFieldName)) {
        webForm.setParameter(inputFieldName, value);
      }
    }
  }

  /**
   * Maps the visible label to its submitted value by position. For example, labels {Red, Blue}
   * with values {1, 2} make "Blue" submit 2. Every form that has the field must offer the label,
   * or the test fails.
   */
  protected final void setSelectInput(String inputFieldName, String displayedValue) throws SAXException {
    for (WebForm webForm : myWebResponse.getForms()) {
      if (webForm.hasParameterNamed(inputFieldName)) {

        String optionValue = null;

        String[] displayedValues = webForm.getOptions(inputFieldName);
        String[] optionValues = webForm.getOptionValues(inputFieldName);

        for (int i = 0; i < displayedValues.length; i++) {
          if (displayedValues[i].equals(displayedValue)) {
            optionValue = optionValues[i];
            break;
          }
        }

        assertNotNull("Options for field [" + inputFieldName + "] doesn't contain \"" + displayedValue + "\"", optionValue);

        webForm.setParameter(inputFieldName, optionValue);
      }
    }
  }

  protected final void setCheckboxInput(String inputFieldName, boolean value) throws SAXException {
    for (WebForm webForm : myWebResponse.getForms()) {
      if (webForm.hasParameterNamed(inputFieldName)) {
        // The form is found by the bare field name, but the checkbox is set under the name with
        // _Checkbox added, e.g. field active sets active_Checkbox.
        webForm.setCheckbox(inputFieldName + "_Checkbox", value); // we have to add suffix "_Checkbox"
      }
    }
  }

  /**
   * Takes the first button whose onclick sets form.action and whose target contains both names.
   * For example, form.action='/app/user.save' yields /app/user.save. The labelled break leaves
   * both loops at the first match.
   */
  protected final void doClickButton(String eventSource, String eventName) throws SAXException, IOException {
    Button button = null;

    l1:
    for (WebForm webForm : myWebResponse.getForms()) {
      for (Button b : webForm.getButtons()) {
        String onclick = b.getAttribute("onclick");
        Pattern pattern = Pattern.compile("form\\.action\\='([^']+)'");
        Matcher matcher = pattern.matcher(onclick);
        if (matcher.find()) {
          String link = matcher.group(1);
          if (linkMatches(link, eventSource, eventName)) {
            button = b;
            break l1;
          }
        }
      }
    }

    assertNotNull("Can't find button for event " + eventSource + "." + eventName, button);

    button.click();
    // Clicking submits the form, and the conversation's current page becomes the new response.
    myWebResponse = myWebConversation.getCurrentPage();
  }

  protected final void doClickLink(String eventSource, String eventName) throws SAXException, IOException {
    WebLink link = null;

    for (WebLink webLink : myWebResponse.getLinks()) {
      String l = webLink.getAttribute("href");
      if (linkMatches(l, eventSource, eventName)) {
        link = webLink;
        break;
      }
    }

    assertNotNull("Can't find link for event " + eventSource + "." + eventName, link);

    myWebResponse = link.click();
  }

  protected boolean isExceptionsThrownOnScriptError() {
    return false;
  }

  /**
   * The page must carry exactly one meta tag named _meta_template_name; layout names are read the
   * same way.
   */
  private String getActualTemplateName() throws SAXException {
    String[] strings = myWebResponse.getMetaTagContent("name", "_meta_template_name");
    assertEquals("Unexpected number of template name meta tags", 1, strings.length);
    return strings[0];
  }

  private String getActualLayoutName() throws SAXException {
    String[] strings = myWebResponse.getMetaTagContent("name", "_meta_layout_name");
    assertEquals("Unexpected number of layout name meta tags", 1, strings.length);
    return strings[0];
  }

  /**
   * A plain substring test that ignores order and boundaries: /app/userList.save matches source
   * user and event save.
   */
  private boolean linkMatches(String link, String eventSource, String eventName) {
    return link.contains(eventSource) && link.contains(eventName);
  }

}
