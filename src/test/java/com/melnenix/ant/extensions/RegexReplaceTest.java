/*
 * Tests RegexReplace, which takes its input from either a named property or a literal value,
 * applies a regex replacement, and stores the result in a target property. The replace helper
 * builds a task that strips a trailing "-SNAPSHOT" into "release".
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

public class RegexReplaceTest extends AntTestCase {

	private RegexReplace replace(String property, String value) {
		RegexReplace task = task(new RegexReplace());
		task.setProperty(property);
		task.setValue(value);
		task.setRegex("-SNAPSHOT$");
		task.setReplace("");
		task.setTarget("release");
		return task;
	}

	/**
	 * Passes only if execute throws BuildException; a normal return reaches fail.
	 */
	private void assertFails(RegexReplace task) {
		try {
			task.execute();
			fail("expected a BuildException");
		} catch (BuildException expected) {
		}
	}

	@Test
	public void replacesInPropertyOrValue() {
		project.setProperty("version", "1.2-SNAPSHOT");
		replace("version", null).execute();
		assertEquals("1.2", project.getProperty("release"));
		// The same target is written again, this time from a literal value, so "3.4-SNAPSHOT"
		// becomes 3.4.
		replace(null, "3.4-SNAPSHOT").execute();
		assertEquals("3.4", project.getProperty("release"));
	}

	@Test
	public void needsExactlyOneOfPropertyAndValue() {
		project.setProperty("version", "1.2");
		assertFails(replace(null, null));
		// Setting both property and value is rejected even when the two agree.
		assertFails(replace("version", "1.2"));
	}

	@Test
	public void failsOnPropertyNotSet() {
		assertFails(replace("version", null));
		// Neither "version" nor a property literally named "${version}" is set here, so both must
		// fail.
		assertFails(replace("${version}", null));
	}

	@Test
	public void logsInsteadOfFailingWhenFailOnErrorIsFalse() {
		RegexReplace task = replace("version", null);
		task.setFailOnError(false);
		task.execute();
		// The unset property no longer throws, and release stays unset because no replacement took
		// place.
		assertNull(project.getProperty("release"));
	}
}
