/*
 * Checks that AutoMkdirs creates a directory for each project property value, resolved under a
 * chosen basedir. Each test sets properties on the fresh project, points basedir into the
 * temporary folder, runs execute, then inspects the file system. The tests also cover properties
 * listed in exclude and an absolute path that lies outside basedir.
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AutoMkdirsTest extends AntTestCase {

	@Test
	public void createsRelativeDirectoriesUnderBasedir() {
		// "src" exists in the working directory, but not under basedir: it must still be created there.
		project.setProperty("sources.dir", "src");
		AutoMkdirs task = task(new AutoMkdirs());
		task.setBasedir(tmp.getRoot());
		task.execute();
		assertTrue(new File(tmp.getRoot(), "src").isDirectory());
	}

	/**
	 * Exclude takes property names, not values: "skipped.dir" is listed, so its value "skipped"
	 * must yield no directory while "made" is still created.
	 */
	@Test
	public void leavesExcludedPropertiesAlone() {
		project.setProperty("made.dir", "made");
		project.setProperty("skipped.dir", "skipped");
		AutoMkdirs task = task(new AutoMkdirs());
		task.setBasedir(tmp.getRoot());
		task.setExclude("skipped.dir");
		task.execute();
		assertTrue(new File(tmp.getRoot(), "made").isDirectory());
		assertFalse(new File(tmp.getRoot(), "skipped").exists());
	}

	@Test
	public void leavesAbsolutePathOutsideBasedirAlone() throws Exception {
		// outside sits directly under the temporary root, next to the "base" folder used as
		// basedir, so its absolute path falls outside basedir and must not be created.
		File outside = new File(tmp.getRoot(), "outside");
		project.setProperty("outside.dir", outside.getAbsolutePath());
		AutoMkdirs task = task(new AutoMkdirs());
		task.setBasedir(tmp.newFolder("base"));
		task.execute();
		assertFalse(outside.exists());
	}
}
