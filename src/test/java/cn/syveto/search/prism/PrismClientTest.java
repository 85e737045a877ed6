/*
 * Drives PrismClient against the shared server and client from PrismFixture. Each test starts in
 * edit mode with no queries, so tests don't see each other's queries although they share one
 * server. The helpers make one-word SamplingRequests and two-field Docs. The expected match lists
 * follow the server's rule: each word matches when the document's field text contains it, and the
 * criteria records are evaluated in postfix order.
 */
package cn.syveto.search.prism;

import cn.syveto.search.core.ISearchException;
import cn.syveto.search.core.doc.Doc;
import cn.syveto.search.core.exception.NoDBException;
import cn.syveto.search.core.exception.SysConnectionException;
import cn.syveto.search.core.query.request.SamplingRequest;
import cn.syveto.search.core.query.request.SubCrit;
import cn.syveto.search.core.query.response.DmkWord;
import cn.syveto.search.prism.net.PrismConn;
import cn.syveto.search.prism.query.DocMatched;
import org.junit.Before;
import org.junit.Test;
import prism.PrismServer;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class PrismClientTest {

	PrismClient c;

	@Before
	public void reset() throws Exception {
		c = PrismFixture.client();
		// Edit mode must come first, because clearing is refused in work mode.
		c.changeToEditMode();
		c.clearAllQuerys();
	}

	SamplingRequest word(String field, String w) {
		SamplingRequest req = new SamplingRequest(c);
		req.createCriteria().andWord(field, w);
		return req;
	}

	Doc doc(String ti, String au) {
		return new Doc(c).addField("ti", ti).addField("au", au);
	}

	@Test
	public void opens() throws Exception {
		// A client on its own new server reporting VERSION; it opens in edit mode.
		PrismClient pc = PrismFixture.client(PrismServer.VERSION);
		assertEquals(6, pc.getSchema().find("ti").getType());
		assertEquals("EDIT_MODE", pc.getMode());
	}

	@Test
	public void openErrors() throws Exception {
		PrismServer gone = new PrismServer(0, PrismServer.VERSION);
		// stop closes the port, so connecting to it fails with SysConnectionException.
		gone.stop();
		try {
			new PrismClient(PrismFixture.config(gone.getPort(), false));
			fail();
		} catch (SysConnectionException e) {
		}
		try {
			// A server reporting version 108 is refused when the client opens.
			PrismFixture.client(108);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("version[108] is low"));
		}
		// open_on_create is static and shared by all clients, so it is restored in finally; with
		// it false, the first request throws NoDBException.
		PrismClient.open_on_create = false;
		try {
			new PrismClient(PrismFixture.config(0, false)).addQuery(word("ti", "a"));
			fail();
		} catch (NoDBException e) {
		} finally {
			PrismClient.open_on_create = true;
		}
	}

	@Test
	public void asksTheServer() throws Exception {
		c.testServerConnection();
		assertSame(c.getSchema(), c.descDb());
		c.addQuery(word("ti", "a"));
		c.addQuery(word("ti", "b"));
		assertEquals(PrismClient.EDIT_MODE, c.whichMode());
		assertEquals(2, c.getTotalQuerys());
	}

	@Test
	public void changesMode() throws Exception {
		// false because reset already set edit mode; true only when the mode actually changes.
		assertFalse(c.changeToEditMode());
		assertTrue(c.changeToWorkMode());
		assertFalse(c.changeToWorkMode());
		assertEquals(PrismClient.WORK_MODE, c.whichMode());
		assertEquals("WORK_MODE", c.getMode());
	}

	@Test
	public void addsAndClearsQueries() throws Exception {
		// With an id, the reply is the query's position, 0 for the first. Without one, it is the
		// lowest free id: here 0, since only 7 is taken.
		assertEquals(0, c.addQuery(word("ti", "a"), 7));
		assertEquals(0, c.addQuery(word("ti", "d")));
		assertEquals(0, c.clearAllQuerys());
		c.whichMode();
		assertEquals(0, c.getTotalQuerys());
	}

	@Test
	public void addErrors() throws Exception {
		try {
			// Negative ids are refused by the client, since the server takes any id; the message
			// comes from the client.
			c.addQuery(word("ti", "a"), -1);
			fail();
		} catch (Exception e) {
			assertEquals("id of Query <0", e.getMessage());
		}
		c.changeToWorkMode();
		try {
			c.addQuery(word("ti", "a"), 1);
			fail();
		} catch (ISearchException e) {
			// Code 3 and the WORK_MODE text come from the server's refusal of adds in work mode.
			assertEquals(3, e.getErrCode());
			assertTrue(e.getMessage().contains("WORK_MODE"));
		}
	}

	@Test
	public void runsDocuments() throws Exception {
		c.addQuery(word("ti", "苹果"), 1);
		SamplingRequest pear = word("ti", "pear");
		pear.createCriteria().andWord("au", "tom");
		c.addQuery(pear, 2);
		SamplingRequest notPie = word("ti", "apple");
		SubCrit plum = notPie.createSubCrit();
		plum.andWord("ti", "plum");
		notPie.or(plum);
		SubCrit pie = notPie.createSubCrit();
		pie.andWord("ti", "pie");
		notPie.andNot(pie);
		c.addQuery(notPie, 3);
		SamplingRequest orNot = word("au", "ann");
		SubCrit jam = orNot.createSubCrit();
		jam.andWord("ti", "jam");
		orNot.orNot(jam);
		c.addQuery(orNot, 4);
		SamplingRequest onlyNotPie = new SamplingRequest(c);
		onlyNotPie.andNot(pie);
		c.addQuery(onlyNotPie, 5);
		SamplingRequest onlyNotJam = new SamplingRequest(c);
		onlyNotJam.orNot(jam);
		c.addQuery(onlyNotJam, 6);

		// d1 matches 1 (苹果), 2 (pear, tom), 4 (no jam) and 6 (no jam), but not 3 or 5, which
		// exclude pie. d2 matches 3 (plum without pie), 4 (ann) and 5 (no pie), but not 6, since
		// it has jam.
		Doc d1 = doc("苹果 apple pie, pear", "tom");
		Doc d2 = doc("plum jam", "ann");
		// Before switching to work mode, a run returns MODE_WRONG as its result instead of
		// throwing.
		assertEquals(DocMatched.MODE_WRONG, c.docRun(d1).getResult());
		c.changeToWorkMode();
		DocMatched<int[]> one = c.docRun(d1);
		assertTrue(one.runOK());
		assertArrayEquals(new int[] { 1, 2, 4, 6 }, one.getQueryIDs());
		// The batch result keeps the order of the documents passed in.
		List<int[]> both = c.docRun(Arrays.asList(d1, d2)).getQueryIDs();
		assertArrayEquals(new int[] { 1, 2, 4, 6 }, both.get(0));
		assertArrayEquals(new int[] { 3, 4, 5 }, both.get(1));
		try {
			new Doc(c).addField("zz", "x");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("there is no field named: zz", e.getMessage());
		}
	}

	@Test
	public void makesWordClouds() throws Exception {
		// Words rank by how many texts contain them, then by name, and the top 2 are kept: red is
		// in 3 texts, apple in 2, 苹果 and pear in 1. idf is ln(3/docnum) times 100, truncated and
		// divided by 100 by the client, so apple gets ln(1.5) → 40 → 0.40.
		List<DmkWord> ws = c.wordcloud(Arrays.asList("red apple, 苹果", "red pear", "apple red"), 2).getWords();
		assertEquals(2, ws.size());
		assertEquals("red", ws.get(0).getWord());
		assertEquals(3, ws.get(0).getDocnum());
		assertEquals(0.0, ws.get(0).getIdf(), 0);
		assertEquals("apple", ws.get(1).getWord());
		assertEquals(0.40, ws.get(1).getIdf(), 0);
		// A null text list yields null rather than an exception.
		assertNull(c.wordcloud(null, 5));
	}

	@Test
	public void pools() throws Exception {
		// A pooled client on the shared port, so its queries land on the same server that reset
		// clears; the first add is at position 0.
		PrismClient pc = new PrismClient(PrismFixture.config(PrismFixture.port, true));
		assertEquals(0, pc.addQuery(word("ti", "apple"), 9));
		PrismConn conn = pc.openConn();
		// A connection from openConn must be handed back with closeConn. The mode set on it
		// belongs to the server, as whichMode then shows.
		assertTrue(pc.changeToWorkMode(conn));
		assertArrayEquals(new int[] { 9 }, pc.docRun(conn, doc("apple", "x")).getQueryIDs());
		pc.closeConn(conn);
		assertEquals(PrismClient.WORK_MODE, pc.whichMode());
		pc.destroy();
		try {
			// After destroy, the pool refuses openConn with IllegalStateException.
			pc.openConn();
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
