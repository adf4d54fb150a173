package com.dorritec.update.bluetooth;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * zerlegt empfangene Rohdaten in DorriTec Nachrichten
 */
public class DorriTecMessageParser {

	private String input = "";
	/**
	 * Matches "O" or "A", two two-digit fields, a value of 1 to 20 characters without '|', then
	 * "|E", e.g. "A-12-07|23.5|E".
	 */
	private Pattern pattern = Pattern
			.compile("(O|A)-\\d\\d-\\d\\d\\|[^\\|]{1,20}\\|E");
	private Vector<DorriTecMessage> messages = new Vector<DorriTecMessage>();

	/**
	 * parst die übergebenen Daten in DorriTec Daten
	 */
	public void parse(String newInput) {
		// Messages from the previous call that were not fetched are discarded.
		messages.clear();
		// Unmatched text is kept, so a message split across reads is completed on a later call.
		input = input.concat(newInput);

		Matcher matcher = pattern.matcher(input);

		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();

			// Offsets follow the fixed layout: "A-12-07|23.5|E" gives identifier 1207 and value
			// "23.5".
			int identifier = Integer.parseInt(input.substring(start + 2,
					start + 4) + input.substring(start + 5, start + 7));

			messages.add(new DorriTecMessage(identifier, input.substring(
					start + 8, end - 2), (input.charAt(start) == 'A')));

			// Cuts everything up to the match end, including text before the match.
			input = input.substring(end);
			matcher.reset(input);

		}

	}

	/**
	 * entnimmt die älteste geparste Nachricht, oder null wenn keine vorhanden
	 * ist
	 */
	public DorriTecMessage getMessages() {
		return (!messages.isEmpty()) ? messages.remove(0) : null;
	}
}
