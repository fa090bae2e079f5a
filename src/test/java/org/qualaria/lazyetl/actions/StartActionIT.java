/*
 * Runs each page action of the web app at localhost:8080 over HTTP and checks the HTML that comes
 * back. Before each test a new MonetServer is opened on port 50000 with the files of stubs/vault,
 * and after the test it is closed. A test posts query text or fetches a page through one shared
 * HttpClient, then pulls the text of pre panes or the img sources out of the answer. The chart
 * test counts the images already in the gallery instead of assuming an empty one.
 */
package org.qualaria.lazyetl.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MonetServer;

/* each page action through the web app that the build starts in Jetty, with a fresh database stand-in per test */
public class StartActionIT {
	private static final String APP = "http://localhost:8080";
	private static final HttpClient client = HttpClient.newHttpClient();

	private MonetServer database;

	@BeforeEach
	public void startDatabase() throws Exception {
		// Every MonetServer builds a new in-memory database, because a counter is part of its URL,
		// so no vault file is loaded when a test begins.
		database = new MonetServer(50000, "monetdb", "monetdb", new File("stubs/vault"));
	}

	@AfterEach
	public void stopDatabase() throws Exception {
		// This releases port 50000 so that the next test's server can bind it again.
		database.close();
	}

	@Test
	public void startPageListsThePresetsWithEmptyPanes() throws Exception {
		String page = get("/").body();
		for (String name : new String[] { "Mseed", "Chart", "Max", "Avg" }) {
			assertTrue(page.contains("<option value=\"" + name + "\">"), name);
		}
		assertEquals("", pane(page, "compiledMalPlan"));
		assertEquals("", pane(page, "queryOutput"));
		assertEquals("", pane(page, "extractedFiles"));
	}

	@Test
	public void presetQueryShowsStoredPlansOutputAndFiles() throws Exception {
		Map<?, ?> max = preset("Max");
		String page = run((String) max.get("text"));
		// For a preset, the stored mal1 and mal2 plans are expected, trimmed, and not a plan asked
		// of the database.
		assertEquals(((String) max.get("mal1")).trim(), pane(page, "compiledMalPlan"));
		assertEquals(((String) max.get("mal2")).trim(), pane(page, "runtimeMalPlan"));
		assertTrue(pane(page, "queryOutput").startsWith("STATION"));
		assertTrue(pane(page, "queryOutput").endsWith("(3 tuples)"));
		// On the first run the fresh database loads all three vault files, so all three count as
		// extracted.
		assertEquals("ST01.BHN.txt\r\nST01.BHZ.txt\r\nST02.BHZ.txt\r\n", pane(page, "extractedFiles"));

		// The same query on the same database loads nothing new, and the cached pane lists the
		// three files newest first: ST02.BHZ was loaded last in name order.
		page = run((String) max.get("text"));
		assertEquals("No files extracted", pane(page, "extractedFiles"));
		assertEquals("  rows  Filename\r\n    36  ST02.BHZ.txt\r\n    36  ST01.BHZ.txt\r\n    36  ST01.BHN.txt\r\n",
				pane(page, "cachedFiles"));
	}

	@Test
	public void chartQueryAddsItsImageFirstInTheGallery() throws Exception {
		// Images may be left over from earlier tests, so the new chart is located by this count:
		// with 2 already shown, it must be /tmpimages/03_Chart.PNG followed by a query string.
		int before = images(get("/").body()).size();
		List<String> images = images(run((String) preset("Chart").get("text")));
		assertEquals(before + 1, images.size());
		assertTrue(images.get(0).startsWith(String.format("/tmpimages/%02d_Chart.PNG?", before + 1)), images.get(0));
		byte[] png = client.send(HttpRequest.newBuilder(URI.create(APP + images.get(0))).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		// These are the first four bytes of the PNG file signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	public void editedQueryGetsItsCompiledPlanFromTheDatabase() throws Exception {
		// Edited text matches no preset, so the compiled plan comes from EXPLAIN in the database,
		// which here quotes names in upper case. No runtime plan exists for it.
		String page = run("SELECT station FROM mseed.files");
		assertTrue(pane(page, "compiledMalPlan").contains("FROM \"MSEED\".\"FILES\""), pane(page, "compiledMalPlan"));
		assertEquals("Not available", pane(page, "runtimeMalPlan"));
	}

	@Test
	public void statementWithoutResultIsDoneAndWrongOneAnError() throws Exception {
		// A statement with no result set is answered "&3 0 0", and the page shows that as Done.
		assertTrue(pane(run("CREATE TABLE notes (note VARCHAR(10))"), "queryOutput").startsWith("Done"));
		String page = run("SELEC * FROM notes");
		assertTrue(pane(page, "queryOutput").startsWith("error: "), pane(page, "queryOutput"));
		// The page still renders the preset list after an error.
		assertTrue(page.contains("<option value=\"Chart\">"));
	}

	@Test
	public void cleanupEmptiesTheGallery() throws Exception {
		run((String) preset("Chart").get("text"));
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(APP + "/cleanup.action"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(List.of(), images(page.body()));
		assertEquals(List.of(), images(get("/").body()));
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(APP + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String run(String queryText) throws Exception {
		// The text is form-encoded so that characters such as &, = and ; reach the action
		// unchanged.
		HttpRequest request = HttpRequest.newBuilder(URI.create(APP + "/runquery.action"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("queryText=" + URLEncoder.encode(queryText, StandardCharsets.UTF_8)))
				.build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	private static Map<?, ?> preset(String name) throws Exception {
		// queries.json is read from the test classpath again on every call. It is an array of
		// objects whose name, text, mal1 and mal2 keys the tests use.
		JSONArray presets = (JSONArray) new JSONParser().parse(new InputStreamReader(
				StartActionIT.class.getResourceAsStream("/queries.json"), StandardCharsets.UTF_8));
		for (Object preset : presets) {
			if (name.equals(((Map<?, ?>) preset).get("name"))) {
				return (Map<?, ?>) preset;
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static String pane(String page, String id) {
		// The lazy group with DOTALL spans line breaks but stops at the first </pre>. The id goes
		// into the pattern unescaped.
		Matcher matcher = Pattern.compile("<pre id=\"" + id + "\">(.*?)</pre>", Pattern.DOTALL).matcher(page);
		assertTrue(matcher.find(), id);
		// &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
		return matcher.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&");
	}

	private static List<String> images(String page) {
		List<String> images = new ArrayList<String>();
		Matcher matcher = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
		while (matcher.find()) {
			images.add(matcher.group(1));
		}
		return images;
	}
}
