package com.melnenix.ant.extensions;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Gives each test a fresh Ant project, set up as Ant sets one up, and a temporary folder.
 */
public abstract class AntTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Project project;

	@Before
	public void createProject() {
		project = new Project();
		// Without init() the project lacks Ant's built-in task definitions and system properties
		// that real builds have.
		project.init();
	}

	protected <T extends ProjectComponent> T task(T task) {
		// Components need a project before execute, because they read properties and log through
		// it.
		task.setProject(project);
		return task;
	}
}
