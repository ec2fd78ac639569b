package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.system.SystemProperties;
import com.valvizo.value.SystemPolicy;
import com.valvizo.value.ValviZoUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task that e-mails each active user who has print jobs waiting on a queue a reminder to
 * release them, over SMTP to the mail host and port of the system policy.
 */
public class NotifyUsersNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(NotifyUsersNightlyTask.class);

	@Override
	public String getDescription() {
		return "Notify Users of Waiting Print Jobs";
	}

	@Override
	public void performTask() throws Exception {
		List<ValviZoUser> users = new ValviZoUserDataBean().getUsersWithWaitingJobs();
		// No mail connection is opened when nobody has waiting jobs.
		if (users.isEmpty()) {
			return;
		}
		SystemPolicy policy = getSystemPolicy();
		String sender = "gtx@" + SystemProperties.getInstance().getGTXHostname();
		try (Socket socket = new Socket(policy.getMailHost(), policy.getMailPort())) {
			// A read that waits longer than 60 s throws SocketTimeoutException, which fails the
			// task and leads to a retry.
			socket.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The null line reads the server's 220 greeting before anything is sent.
			smtp(in, out, null, 220);
			smtp(in, out, "HELO " + SystemProperties.getInstance().getLocalHostname(), 250);
			for (ValviZoUser user : users) {
				String email = user.getEmail().trim();
				// no white space or angle brackets, so the address cannot add lines to the conversation
				if (!email.matches("[^\\s<>]+@[^\\s<>]+")) {
					log.warn("Not notifying account " + user.getAccountID() + ": bad e-mail address");
					continue;
				}
				// One mail transaction per user over the same connection. A reply with the wrong
				// code throws and fails the task, so users after this one go unnotified this pass,
				// and a retry mails the earlier ones again.
				smtp(in, out, "MAIL FROM:<" + sender + ">", 250);
				smtp(in, out, "RCPT TO:<" + email + ">", 250);
				smtp(in, out, "DATA", 354);
				// The lone "." line ends DATA. The body has no line that starts with ".", so no
				// dot-stuffing is needed.
				smtp(in, out, "From: " + sender + "\r\nTo: " + email + "\r\nSubject: Print jobs waiting\r\n\r\n"
						+ "You have print jobs waiting on the print queues. Release them at a print station before they expire.\r\n.", 250);
				log.info("Notified account " + user.getAccountID() + " of its waiting print jobs");
			}
			smtp(in, out, "QUIT", 221);
		}
	}

	/** Sends the line (none: reads the greeting) and fails unless the reply, maybe of several lines, has the code. */
	private static void smtp(BufferedReader in, Writer out, String line, int code) throws IOException {
		if (line != null) {
			out.write(line + "\r\n");
			out.flush();
		}
		String reply;
		do {
			reply = in.readLine();
			if (reply == null) {
				throw new IOException("The mail server closed the connection");
			}
		} while (reply.length() > 3 && reply.charAt(3) == '-');
		// Only the code on the last line of the reply is checked.
		if (!reply.startsWith(String.valueOf(code))) {
			throw new IOException("The mail server answered " + reply);
		}
	}
}
