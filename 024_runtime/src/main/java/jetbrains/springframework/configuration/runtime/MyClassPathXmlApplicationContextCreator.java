/*
 * Builds a locator's application context; the shown creators pass init as the refresh flag.
 */
package jetbrains.springframework.configuration.runtime;

import org.springframework.beans.BeansException;

public interface MyClassPathXmlApplicationContextCreator {
  MyClassPathXmlApplicationContext create(final String[] configs, final boolean init) throws BeansException;
}
