/*
 * An Ant task that copies every key and value from a source properties file into an existing
 * target properties file by configuring and running a wrapped PropertyFile task. execute loads the
 * source into a Properties object, adds one entry with the "=" operation per key to the wrapped
 * task, and then runs it. The target file, comment and JDK-properties setters pass straight
 * through to the wrapped task. If the source is missing, the task either skips with a log message
 * (the default) or fails, depending on allowEmptySource.
 */
package com.melnenix.ant.extensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.optional.PropertyFile;

/**
 * This class is very similar to {@link org.apache.tools.ant.taskdefs.optional.PropertyFile}, but it differs
 * in that it takes an additional property file to merge in to the target property file.
 */
public class PropertyFileMerge extends Task {
	/**
	 * Created in the constructor and configured by the setters, and every execute adds its entries
	 * to this same instance.
	 */
	private final PropertyFile propFileTask;
	private File sourceFile;
	private boolean allowEmptySource = true;

	public PropertyFileMerge() {
		propFileTask = new PropertyFile();
	}

	public void execute() throws BuildException {
		// A null path, a path that does not exist, and a directory all count as an unavailable
		// source.
		if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
			if (allowEmptySource) {
				log("Source file " + " not available.  Skipping.");
				return;
			} else {
				throw new BuildException("Source file must exist and be a regular file. [" + (sourceFile != null ? sourceFile.getPath() : "null") + "]");
			}
		}

		Properties p = new Properties();
		InputStream in = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(sourceFile));
			p.load(in);
		} catch (IOException e) {
			throw new BuildException("Error reading source file [" + sourceFile.getPath() + "]", e);
		} finally {
			// The stream is closed whether or not load succeeded, and a failure to close is only
			// logged as a warning.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log("Error closing [" + sourceFile.getPath() + "]", e, Project.MSG_WARN);
				}
			}
		}
		

		for (Map.Entry<Object, Object> incomingEntry : p.entrySet()) {
			final PropertyFile.Entry propFileEntry = propFileTask.createEntry();

			// The casts hold because Properties.load stores only string keys and values.
			propFileEntry.setKey((String)incomingEntry.getKey());
			propFileEntry.setValue((String)incomingEntry.getValue());

			final PropertyFile.Entry.Operation o = new PropertyFile.Entry.Operation();
			// The "=" operation sets the key to this value, replacing any value the target already
			// has.
			o.setValue("=");
			propFileEntry.setOperation(o);
		}
		
		propFileTask.execute();
	}

	public void setSourceFile(File f) {
		this.sourceFile = f;
	}

	public void setTargetFile(File f) {
		// Checked when the attribute is set, so the target file must already exist at that point,
		// and a missing target fails at once.
		if (f.exists() && f.isFile()) {
			propFileTask.setFile(f);
		} else {
			throw new BuildException("Target file must exist and be a regular file. [" + f.getPath() + "]");
		}
	}

	public void setComment(String comment) {
		propFileTask.setComment(comment);
	}
	
	public void setJdkProperties(boolean jdkProps) {
		propFileTask.setJDKProperties(jdkProps);
	}
	
	public void setAllowEmptySource(boolean allowEmptySource) {
		this.allowEmptySource = allowEmptySource;
	}
}
