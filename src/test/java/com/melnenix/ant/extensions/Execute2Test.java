package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Environment;
import org.junit.Test;

public class Execute2Test extends AntTestCase {

	/**
	 * Running through sh -c allows redirection and custom exit codes. This needs a Unix-like sh on
	 * the path.
	 */
	private Execute2 shell(String script) {
		Execute2 task = task(new Execute2());
		task.setExecutable("sh");
		task.createArg().setValue("-c");
		task.createArg().setValue(script);
		return task;
	}

	@Test
	public void setsOutputErrorAndResultProperties() {
		// Exit code 3 must end up in rc rather than fail the build, since failonerror is not set.
		Execute2 task = shell("echo out-$GREETING; echo err >&2; exit 3");
		Environment.Variable var = new Environment.Variable();
		var.setKey("GREETING");
		var.setValue("hello");
		task.addEnv(var);
		task.setOutputproperty("out");
		task.setErrorProperty("err");
		task.setResultProperty("rc");
		task.execute();
		assertEquals("out-hello", project.getProperty("out"));
		assertEquals("err", project.getProperty("err"));
		assertEquals("3", project.getProperty("rc"));
	}

	/**
	 * If cat's input were left open it would wait forever. The JUnit timeout, set above the task's
	 * 10 second timeout, turns such a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void inputIsClosedWhenExhaustedOrAbsent() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		Execute2 task = task(new Execute2());
		task.setExecutable("cat");
		task.setInputString("piped-text");
		task.setOutput(out);
		task.setResultProperty("rc");
		task.setTimeout(10000);
		task.execute();
		assertEquals("0", project.getProperty("rc"));
		// The input string has no newline, and cat copies it byte for byte.
		assertEquals("piped-text", new String(Files.readAllBytes(out.toPath())));

		// With no input set, cat must still see end of input and exit with 0.
		Execute2 noInput = task(new Execute2());
		noInput.setExecutable("cat");
		noInput.setResultProperty("rc.none");
		noInput.setTimeout(10000);
		noInput.execute();
		assertEquals("0", project.getProperty("rc.none"));
	}

	@Test(expected = BuildException.class)
	public void failonerrorFailsTheBuild() {
		Execute2 task = shell("exit 2");
		task.setFailonerror(true);
		task.execute();
	}

	@Test
	public void otherOsSkipsTheRun() {
		Execute2 task = shell("exit 0");
		// An os that does not match the running system means no process runs, so rc stays unset.
		task.setOs("NoSuchOs");
		task.setResultProperty("rc");
		task.execute();
		assertNull(project.getProperty("rc"));
	}
}
