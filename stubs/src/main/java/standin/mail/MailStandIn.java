// Stands in for the mail host the server sends exports through: GreenMail's SMTP and POP3 servers on
// 127.0.0.1, with no authentication (a mailbox is made for each recipient, any password opens it).
package standin.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailStandIn {

	/** Arguments: the SMTP and POP3 ports (default 3025 and 3110). */
	public static void main(String[] args) {
		int smtp = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
		int pop3 = args.length > 1 ? Integer.parseInt(args[1]) : 3110;
		new GreenMail(new ServerSetup[]{new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP), new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3)})
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
		System.out.println("Mail stand-in: SMTP 127.0.0.1:" + smtp + ", POP3 127.0.0.1:" + pop3);
	}
}
