/*
 * Sends a plain-text mail through the mail session that the container injects, without making the
 * caller wait, and reports the outcome as a Future holding "sent" or "error". A failure while
 * building or sending the message is logged and becomes "error" rather than an exception.
 */
package cyvalio.sensnet.process;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * To send mail from any container managed object, inject this bean into and use the sendMail method.
 */
@Stateless
@LocalBean
public class EmailSessionBean {

  public static final String UTF_8 = "UTF-8";
  @Resource(lookup = "java:app/mail/snog")
  private Session mailSession;
  private static final Logger LOG = Logger.getLogger(EmailSessionBean.class.getName());

  @Asynchronous
  public Future<String> sendMail(String recipient, String subject, String body, String charset) {
    LOG.log(Level.INFO, "email to: {0} subject: {1}", new Object[]{recipient, subject});
    MimeMessage message = new MimeMessage(mailSession);
    String status;
    try {
      message.setSubject(subject, charset);
      // Passing false makes the parse non-strict. If the address cannot be parsed, the
      // AddressException is a MessagingException, so it also ends as "error".
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient, false));
      message.setText(body, charset);

      Transport.send(message);
      status = "sent";
    } catch (MessagingException ex) {
      LOG.log(Level.WARNING, "Error", ex);
      status = "error";
    }
    return new AsyncResult<String>(status);
  }
}
