/*
 * Feeds DorriTecMessageParser a reply split across two reads and checks how each message is split
 * into group, service, kind and value.
 */
package com.dorritec.update.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DorriTecMessageParserTest {

	@Test
	public void replySplitOverTwoReadsIsCompletedAndReadAsNumbers() {
		DorriTecMessageParser parser = new DorriTecMessageParser();
		parser.parse(">A-12-0");
		// Without its closing "|E" the first reply yields no message yet.
		assertNull(parser.getMessages());

		// This read finishes the first reply and holds a whole second one.
		parser.parse("7|23.5|EO-03-05|42|E");
		DorriTecMessage first = parser.getMessages();
		assertEquals(12, first.getGroup());
		assertEquals(7, first.getService());
		assertTrue(first.isRequestedValue());
		assertEquals(23.5, first.getDoubleValue(), 0);
		// "23.5" is no integer, so the int value is Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, first.getIntValue());

		DorriTecMessage second = parser.getMessages();
		// Group 3 and service 5 give identifier 3 * 100 + 5 = 305.
		assertEquals(305, second.getIdentifier());
		assertFalse(second.isRequestedValue());
		assertEquals(42, second.getIntValue());
		assertNull(parser.getMessages());
	}
}
