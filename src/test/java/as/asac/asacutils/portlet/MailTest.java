/*
 * JUnit tests for the sendMail action. They check who receives mail under each targeting option by
 * reading the messages collected by Utilities.MailServer.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;

import com.liferay.mail.kernel.model.MailMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.Host;
import standin.Utilities;

public class MailTest extends PortletTestCase {

	@Test
	public void testSendMailToSiteUsers() throws Exception {
		// Switches the current site so that only that site's users are mailed.
		Host.site = 10120;

		_sendMail();

		assertEquals("[ana@asac.es, luis@asac.es]", _recipients());
	}

	@Test
	public void testSendMailToTemporaryPasswords() throws Exception {
		// Only users matching the tempPassword parameter receive the mail.
		_sendMail("tempPassword=temporal1");

		assertEquals("[ana@asac.es]", _recipients());
	}

	@Test
	public void testSendTestMail() throws Exception {
		// A test address gets a single mail carrying the sender, subject and body that _sendMail
		// supplies.
		assertEquals("mail", _sendMail("test=luis@asac.es").tabs());

		MailMessage mailMessage = Utilities.MailServer.mails.get(0);

		assertEquals("[luis@asac.es]", _recipients());
		assertEquals("Aviso <aviso@asac.es>", mailMessage.getFrom().toUnicodeString());
		assertEquals("Hola", mailMessage.getSubject());
		assertEquals("Texto", mailMessage.getBody());
	}

	private static String _recipients() {
		List<String> recipients = new ArrayList<>();

		for (MailMessage mailMessage : Utilities.MailServer.mails) {
			// Only the first To address of each mail is recorded, in sending order.
			recipients.add(mailMessage.getTo()[0].getAddress());
		}

		return recipients.toString();
	}

	private static Host.Call _sendMail(String... parameters) throws Exception {
		List<String> values = new ArrayList<>();

		// The common sender, subject and text parameters come first, and each test appends its own
		// targeting parameters.
		values.add("fromAddress=aviso@asac.es");
		values.add("fromName=Aviso");
		values.add("subject=Hola");
		values.add("text=Texto");

		for (String parameter : parameters) {
			values.add(parameter);
		}

		return action("sendMail", values.toArray(new String[0]));
	}

}
