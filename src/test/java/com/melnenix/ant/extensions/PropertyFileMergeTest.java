/*
 * Tests PropertyFileMerge, which copies keys from a source properties file into a target file in
 * place. The write and read helpers use java.util.Properties, so each test builds its inputs and
 * reads the merged target back. The tests cover source values overwriting shared keys, a missing
 * source skipped by default but fatal when allowEmptySource is false, and a missing target
 * rejected by the setter.
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

public class PropertyFileMergeTest extends AntTestCase {

	/**
	 * keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private File write(String name, String... keyValues) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		// With a null comment, store writes only its timestamp line above the entries.
		p.store(out, null);
		out.close();
		return f;
	}

	private Properties read(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void mergesSourceIntoTarget() throws Exception {
		File target = write("target.properties", "a", "1", "b", "2");
		PropertyFileMerge task = task(new PropertyFileMerge());
		task.setSourceFile(write("source.properties", "b", "20", "c", "30"));
		task.setTargetFile(target);
		task.execute();
		// Target a=1, b=2 merged with source b=20, c=30 must give a=1, b=20, c=30; the source wins
		// on b, and a size of 3 shows no stray keys.
		Properties merged = read(target);
		assertEquals("1", merged.getProperty("a"));
		assertEquals("20", merged.getProperty("b"));
		assertEquals("30", merged.getProperty("c"));
		assertEquals(3, merged.size());
	}

	@Test
	public void skipsMissingSource() throws Exception {
		File target = write("target.properties", "a", "1");
		PropertyFileMerge task = task(new PropertyFileMerge());
		task.setSourceFile(new File(tmp.getRoot(), "missing.properties"));
		task.setTargetFile(target);
		task.execute();
		// The missing source leaves the target untouched, still holding its single key.
		assertEquals(1, read(target).size());
	}

	@Test(expected = BuildException.class)
	public void failsOnMissingSourceWhenNotAllowed() throws Exception {
		PropertyFileMerge task = task(new PropertyFileMerge());
		task.setSourceFile(new File(tmp.getRoot(), "missing.properties"));
		task.setTargetFile(write("target.properties", "a", "1"));
		task.setAllowEmptySource(false);
		task.execute();
	}

	@Test(expected = BuildException.class)
	public void refusesMissingTarget() {
		// The exception is expected from setTargetFile itself, before any execute, so the target's
		// existence is checked when it is set.
		task(new PropertyFileMerge()).setTargetFile(new File(tmp.getRoot(), "missing.properties"));
	}
}
