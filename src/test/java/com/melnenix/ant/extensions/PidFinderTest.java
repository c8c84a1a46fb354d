/*
 * Tests PidFinder in two roles. As a task, it writes one of two values into a property, depending
 * on whether a process id is running. As a condition, it sits inside Ant's ConditionTask. The
 * running process used is the test JVM itself.
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import org.apache.tools.ant.taskdefs.ConditionTask;
import org.junit.Test;

public class PidFinderTest extends AntTestCase {
	/**
	 * On the usual JVMs the runtime name has the form pid@host, so the text before @ is this JVM's
	 * own id; for example "4242@box" gives 4242.
	 */
	private static final long OWN_PID = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

	private PidFinder finder(long pid) {
		PidFinder task = task(new PidFinder());
		task.setPid(pid);
		task.setProperty("found");
		task.setValue("running");
		task.setElse("gone");
		return task;
	}

	@Test
	public void setsValueForRunningPid() {
		finder(OWN_PID).execute();
		assertEquals("running", project.getProperty("found"));
	}

	@Test
	public void setsElseForPidNotRunning() {
		// 999999999 is taken as an id far above any live process, so the else value is expected.
		finder(999999999L).execute();
		assertEquals("gone", project.getProperty("found"));
	}

	@Test(expected = RuntimeException.class)
	public void failsWithoutProperty() {
		PidFinder task = task(new PidFinder());
		task.setPid(OWN_PID);
		task.execute();
	}

	@Test
	public void worksAsCondition() {
		PidFinder condition = task(new PidFinder());
		condition.setPid(OWN_PID);
		ConditionTask task = task(new ConditionTask());
		task.setProperty("found");
		task.add(condition);
		task.execute();
		// ConditionTask writes "true" by default when its nested condition holds.
		assertEquals("true", project.getProperty("found"));
	}
}
