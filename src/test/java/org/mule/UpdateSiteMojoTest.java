/*
 * Reads what earlier build runs left under the example directory and checks it. site() merges the
 * file names in a site's plugins folder with unit ids read from content.xml inside its
 * content.jar, then sorts them so tests can compare whole sites. log() returns the shared
 * build.log, so its messages can be checked for errors. The build must have run before these
 * tests.
 */
package org.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;

// Checks what the goal's runs in src/it/example/invoker.properties left in target/it/example.
public class UpdateSiteMojoTest {

	private final File example = new File("target/it/example");

	private List<String> site(String path) throws Exception {
		List<String> found = new ArrayList<>(Arrays.asList(new File(example, path + "/plugins").list()));
		try (ZipFile zip = new ZipFile(new File(example, path + "/content.jar"))) {
			// The "\A" delimiter makes the Scanner return the whole entry as one token, and the
			// group captures only a single word character after unit id='.
			Matcher unit = Pattern.compile("unit id='(\\w)'").matcher(new Scanner(zip.getInputStream(zip.getEntry("content.xml"))).useDelimiter("\\A").next());
			while (unit.find()) {
				found.add(unit.group(1));
			}
		}
		// Sorting interleaves ids with jar names, so "b" sorts before "b_1.0.0.jar".
		Collections.sort(found);
		return found;
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(new File(example, "build.log").toPath()));
	}

	@Test
	public void mirrorsLocalAndRemoteSites() throws Exception {
		assertEquals(Arrays.asList("a", "a_1.0.0.jar", "b", "b_1.0.0.jar"), site("d1"));
	}

	@Test
	public void fallsBackToLocalSite() throws Exception {
		assertEquals(Arrays.asList("a", "a_1.0.0.jar"), site("d2"));
		// The d4 run must produce exactly the same site as d2.
		assertEquals(site("d2"), site("d4"));
		assertTrue(log().contains("java.net.URISyntaxException"));
	}

	@Test
	public void stopsWithoutLocalSite() throws Exception {
		assertFalse(new File(example, "d3").exists());
		assertTrue(log().contains("Local update site does not exists"));
	}

	@Test
	public void reportsWhyLocalMirrorFailed() throws Exception {
		assertTrue(log().contains("could not mirror repositories: Mirroring failed: \"Messages while mirroring artifact descriptors.\""));
	}
}
