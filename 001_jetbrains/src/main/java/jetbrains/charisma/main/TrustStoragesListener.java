/*
 * Reapplies the mail sender configuration whenever an entity is updated asynchronously. It fetches
 * the mail sender, the template message and the host-to-base-URL beans from the service locator
 * and passes them to ConfigurationUtil.configureMailSender.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.url.HostToBaseUrlConfiguration;

public class TrustStoragesListener extends EntityAdapter<Entity> {
    @Override
    public void updatedAsync(Entity old, Entity current) {
        ConfigurationUtil.configureMailSender((JavaMailSenderImpl) ServiceLocator.getBean("mailSender"), (SimpleMailMessage) ServiceLocator.getBean("templateMessage"), (HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration"));
    }
}
