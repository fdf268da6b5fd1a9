/*
 * Sends MIME mail through a Spring JavaMailSender, away from the caller's thread. Callers get a
 * multipart UTF-8 helper prefilled from a template message, fill it in, and pass it to send, which
 * hands the work to a TaskExecutor. The task removes duplicate recipients across TO, CC and BCC,
 * in debug mode drops addresses not on an allow list, adds custom headers, sends, and reports
 * success or any MailException to a listener instead of throwing. The setters must be wired before
 * use, and init registers content handlers for the whole JVM.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingServiceImpl implements MailingService {

  protected static Log log = LogFactory.getLog(MailingServiceImpl.class);
  private JavaMailSender myMailSender;
  private SimpleMailMessage myTemplateMessage;
  private TaskExecutor myTaskExecutor;
  /**
   * Debug mode is on unless setDebugMode receives "false", so outgoing mail is filtered by
   * default.
   */
  private boolean myDebugMode = true;
  private List<String> debugModeEmails;

  public MailingServiceImpl() {
  }

  public void setMailSender(JavaMailSender mailSender) {
    myMailSender = mailSender;
  }

  public void setTemplateMessage(SimpleMailMessage templateMessage) {
    this.myTemplateMessage = templateMessage;
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    this.myTaskExecutor = taskExecutor;
  }

  public void setDebugMode(String debugMode) {
    // Any value other than "false" in any letter case, null included, turns debug mode on.
    myDebugMode = !"false".equalsIgnoreCase(debugMode);
  }

  public void setDebugModeEmails(List<String> debugModeEmails) {
    this.debugModeEmails = debugModeEmails;
  }

  /**
   * Registers JavaMail content handlers for HTML, XML, plain text, multipart and message/rfc822 in
   * the JVM-wide default command map; the cast assumes that default is a MailcapCommandMap.
   */
  public void init() {
    MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
    CommandMap.setDefaultCommandMap(mc);
  }

  @Override
  public MimeMessageHelper createMimeMessageHelper() throws MessagingException {
    // The true flag makes the message multipart, so attachments or alternative bodies can be added
    // later.
    MimeMessageHelper helper = new MimeMessageHelper(myMailSender.createMimeMessage(), true, "UTF-8");
    MimeMailMessage mimeMailMessage = new MimeMailMessage(helper);
    // Copies the template's fields into the new MIME message through the wrapper; the returned
    // helper holds that same message, so callers start from those presets.
    myTemplateMessage.copyTo(mimeMailMessage);
    return helper;
  }

  @Override
  public void send(final MimeMessageHelper mailMessage, final Map<String, String> customHeaders) {
    // Passes a MailSendAdapter as the listener, so this caller gets no result back.
    send(mailMessage, customHeaders, new MailSendAdapter());
  }

  @Override
  public void send(final MimeMessageHelper messageHelper, final Map<String, String> customHeaders, final MessageSendListener mailSendListener) {
    // Runs on the executor, so send returns at once and any outcome reaches only the listener.
    myTaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          MimeMessage mimeMessage = messageHelper.getMimeMessage();
          // Duplicates are removed first, so the debug filter and the recipient check see each
          // address once per message.
          removeDuplicateAddresses(mimeMessage);
          removeNonDebugEmails(mimeMessage);
          addCustomHeaders(mimeMessage, customHeaders);

          Address[] allRecipients;
          try {
            allRecipients = mimeMessage.getAllRecipients();
          } catch (MessagingException e) {
            throw new MailSendException("Can't get all recipients");
          }
          // An empty recipient list after filtering becomes a MailSendException, for example in
          // debug mode when no address is on the list; the catch below passes it to the listener.
          if (allRecipients != null && allRecipients.length > 0) {
            MailingServiceImpl.this.myMailSender.send(mimeMessage);
            mailSendListener.ok(convert(allRecipients));
          } else {
            throw new MailSendException("Mail not sent. No recipients found.");
          }
        } catch (MailException e) {
          // Only MailException is caught; any other runtime exception escapes into the executor
          // and the listener is not called.
          mailSendListener.error(e);
        }
      }

      private void addCustomHeaders(MimeMessage mimeMessage, Map<String, String> customHeaders) {
        try {
          if (customHeaders != null) {
            for (IMapping<String, String> entry : MapSequence.fromMap(customHeaders)) {
              mimeMessage.addHeader(entry.key(), entry.value());
            }
          }
        } catch (MessagingException e) {
          // Wraps MessagingException so the outer catch reports it. Headers are added, not
          // replaced, so a key already on the message gets a second value.
          throw new MailSendException("Can't add custom headers");
        }
      }

      private void removeDuplicateAddresses(MimeMessage mimeMessage) {
        try {
          Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
          Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
          Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);

          // BCC loses any address also in TO or CC, then CC loses any in TO, so each address stays
          // in its most visible field. Example: a in TO and BCC, b in CC and BCC, leaves BCC
          // empty, a in TO and b in CC.
          subtract(bccAddresses, toAddresses, ccAddresses);
          subtract(ccAddresses, toAddresses);

          setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
          setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
          setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
        } catch (MessagingException e) {
          throw new MailSendException("Can't remove duplicate addresses", e);
        }
      }

      // in debug mode only addresses listed in debugModeEmails are kept
      private void removeNonDebugEmails(MimeMessage mimeMessage) {
        // Addresses that are not InternetAddress are kept; if debugModeEmails is null every
        // internet address is removed. Matching uses the bare address string.
        if (myDebugMode) {
          try {
            Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
            Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
            Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);

            filterDebug(toAddresses);
            filterDebug(ccAddresses);
            filterDebug(bccAddresses);

            setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
            setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
            setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
          } catch (MessagingException e) {
            throw new MailSendException("Can't remove addresses", e);
          }

        }
      }

      private String[] convert(Address[] arr) {
        String[] addresses = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
          // Each entry is the address's toString form.
          addresses[i] = arr[i].toString();
        }
        return addresses;
      }

      private Set<Address> getRecipients(MimeMessage mimeMessage, Message.RecipientType type) throws MessagingException {
        Address[] addresses = mimeMessage.getRecipients(type);
        Set<Address> addressesSet;
        if (addresses != null && addresses.length > 0) {
          addressesSet = new HashSet<Address>(Arrays.asList(addresses));
        } else {
          // The empty set is immutable, but subtract and filterDebug never remove from it because
          // iterating it yields nothing.
          addressesSet = Collections.emptySet();
        }
        return addressesSet;
      }

      private void setRecipients(MimeMessage mimeMessage, Message.RecipientType type, Collection<Address> addresses) throws MessagingException {
        Address[] addressArray = null;
        // An empty collection is passed as null, which makes JavaMail remove that header instead
        // of writing an empty one.
        if (!addresses.isEmpty()) {
          addressArray = addresses.toArray(new Address[addresses.size()]);
        }
        mimeMessage.setRecipients(type, addressArray);
      }

      // Removes from fromSet in place each address contained in any of the other sets; the break
      // stops after the first match because the iterator may remove an element only once.
      private void subtract(Set<Address> fromSet, Set<Address>... sets) {
        Iterator<Address> i = fromSet.iterator();
        while (i.hasNext()) {
          Address address = i.next();
          for (Set<Address> set : sets) {
            if (set.contains(address)) {
              i.remove();
              break;
            }
          }
        }
      }

      private void filterDebug(Set<Address> addresses) {
        Iterator<Address> iterator = addresses.iterator();
        while (iterator.hasNext()) {
          Address address = iterator.next();
          if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress) address;
            if(debugModeEmails == null || !debugModeEmails.contains(internetAddress.getAddress())) {
              iterator.remove();
            }
          }
        }
      }
    });
  }
}
