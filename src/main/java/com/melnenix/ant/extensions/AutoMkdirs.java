/*
 * Creates missing directories named by Ant project properties whose trimmed name ends with a
 * configurable suffix, ".dir" by default. execute walks every property, skips excluded names,
 * resolves relative values against the base directory, and creates the directory with its parents
 * only when canCreate finds it at or below that base. The setters must run before execute, which
 * reads the suffix, base, exclusions and debug flag directly.
 */
package com.melnenix.ant.extensions;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.Task;

public class AutoMkdirs extends Task {
	
	private String dirPropertySuffix = ".dir";
	private File baseDir = new File(System.getProperty("user.dir", "")).getAbsoluteFile();
	private HashSet<String> excludedProps = new HashSet<String>();
	private boolean debug = false;

	@SuppressWarnings("unchecked")
	@Override
	public void execute() {
		Hashtable<String,String> props = this.getProject().getProperties();
		Set<Map.Entry<String,String>> entries = props.entrySet();
		for (Map.Entry<String,String> e : entries) {
			String key = e.getKey().trim();
			debug("Key is: " + key);
			if (key.endsWith(dirPropertySuffix)) {
				// The key was trimmed above and setExclude trims each entry, so an exclude list of
				// "a.dir, b.dir" matches both keys.
				if (this.excludedProps.contains(key)) {
					debug("Property is excluded [" + key + "]");
					continue;
				}
				String dirName = e.getValue();
				File dir = new File(dirName);
				// A relative value such as "build/out" becomes baseDir/build/out, so canCreate
				// sees an absolute path.
				dir = dir.isAbsolute() ? dir : new File(baseDir, dir.getPath());
				if (dir.exists()) {
					debug("Directory already exists [" + dirName + "]");
				}
				else {
					if (this.canCreate(dir)) {
						if (dir.mkdirs()) {
							info("Created directory [" + dir.getAbsolutePath() + "]");
						} else {
							error("Could not create directory [" + dirName + "]");
						}
					} else {
						debug("Will not create directory [" + dir.getAbsolutePath() + "]");
					}
				}
			}
		}
	}
	
	/**
	 * Walks up the parents of an absolute path, looking for one equal to baseDir. With base /b,
	 * the path /b/x/y checks /b/x/y, /b/x and then /b, and passes; /c/x runs out of parents and
	 * fails. File.equals compares paths as text, so ".." segments are not resolved first.
	 */
	private boolean canCreate(File dir) {
		boolean canCreate = false;
		if (dir.isAbsolute()) {
			File level = dir;
			while(level != null && ! (canCreate = level.equals(baseDir))) {
				level = level.getParentFile();
			}
		} else {
			canCreate = true;
		}
		return canCreate;
	}
	
	/**
	 * "tmp" becomes ".tmp"; null or empty input keeps the current suffix.
	 */
	public void setExtension(String extension) {
		if (extension != null && ! "".equals(extension)) {
			extension = extension.trim();
			if (!extension.startsWith(".")) {
				extension = "." + extension;
			}
			this.dirPropertySuffix = extension;
		}
	}

	public void setBasedir(File base) {
		debug("Basedir = " + base.getAbsolutePath());
		this.baseDir = base;
	}
	
	public void setExclude(String key) {
		if (key != null && ! "".equals(key)) {
			String[] excluded = key.split(",");
			for (String e : excluded) {
				e = e.trim();
				excludedProps.add(e);
				debug("Excluding: " + e);
			}
		}
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	private void debug(String msg) {
		if (debug) {
			info(msg);
		}
	}
	
	private static void info(String msg) {
		System.out.println(msg);
	}
	
	private static void error(String msg) {
		error(msg, null);
	}
	private static void error(String msg, Throwable t) {
		System.err.println(msg);
		if (t!=null) {
			t.printStackTrace();
		}
	}
}
