/*
 * Checks operation notices and their recipients. A notice is saved with nested recipients, and
 * each user's query lists only the notices addressed to that user. Opening a notice with show=true
 * marks it read, and readAll marks the caller's recipient row read. Removing a notice also drops
 * its recipient rows.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmOperNotifyProviderTest extends ProviderTest {

	@Test
	void noticesReachTheirRecipientsAndAreMarkedRead() throws Exception {
		call(ADMIN, "/bpm/operNotify/save", "{\"id\":\"n1\",\"subject\":\"s1\",\"recers\":[{\"recerId\":\"2\"},{\"recerId\":\"3\"}]}");
		call(ADMIN, "/bpm/operNotify/save", "{\"id\":\"n2\",\"subject\":\"s2\",\"recers\":[{\"recerId\":\"3\"}]}");
		String forUser = call(USER, "/bpm/operNotify/query", request(1, 20)).get("data").get("dataResult").toString();
		assertTrue(forUser.contains("n1") && !forUser.contains("n2"));
		// A user id with no recipient rows gets an empty page rather than an error.
		assertEquals(0, call("999", "/bpm/operNotify/query", request(1, 20)).get("data").get("dataResult").size());

		// With show=true, the get returns the notice with both recipients and marks it read for
		// the caller.
		JsonNode shown = call(OTHER, "/bpm/operNotify/get?id=n1&show=true").get("data");
		assertEquals(2, shown.get("recers").size());
		assertEquals("Y", shown.get("isRead").asText());

		// A recipient added afterwards through the recipient endpoint gives n2 two rows. Both rows
		// must read Y once each of the two users has called readAll.
		call(ADMIN, "/bpm/operNotifyRecer/save", "{\"notifyId\":\"n2\",\"recerId\":\"2\"}");
		call(OTHER, "/bpm/operNotify/readAll?ids=n2");
		call(USER, "/bpm/operNotify/readAll?ids=n2");
		JsonNode recers = call(OTHER, "/bpm/operNotifyRecer/query", request(1, 20, "Q^NOTIFY_ID_^S", "n2")).get("data").get("dataResult");
		assertEquals("YY", recers.get(0).get("isRead").asText() + recers.get(1).get("isRead").asText());

		call(ADMIN, "/bpm/operNotify/remove?id=n1");
		assertTrue(call(ADMIN, "/bpm/operNotify/get?id=n1").get("data").isNull());
		// Removing the notice leaves no recipient rows behind for it.
		assertEquals(0, call(ADMIN, "/bpm/operNotifyRecer/query", request(1, 20, "Q^NOTIFY_ID_^S", "n1")).get("data").get("dataResult").size());
	}
}
