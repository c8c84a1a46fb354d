/*
 * An Ant task that adds a global filter for each project property, using the property name as the
 * token and its value as the replacement. execute reads all project properties and skips any key
 * that fully matches one of the exclusion patterns. It adds every other key to the project's
 * global FilterSet.
 */
package com.melnenix.ant.extensions;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FilterSet;

/**
 * Adds an entry to the global filter for every property defined in the project.
 */
public class PropertyFilter extends Task {
	/**
	 * Filled by setExclude, and each further call adds patterns instead of replacing them.
	 */
	private HashSet<Pattern> excludes = new HashSet<Pattern>();
	private boolean debug = false;
	
	public void execute() {
		@SuppressWarnings("unchecked")
		Hashtable<String, String> props = getProject().getProperties();
		Set<Map.Entry<String, String>> entries = props.entrySet();
		FilterSet gfs = getProject().getGlobalFilterSet();
		for (Map.Entry<String, String> entry : entries) {
			String key = entry.getKey();
			boolean doExclude = false;
			for (Pattern exclusion : excludes) {
				// matches() needs the whole key to match: "java\..*" excludes "java.home", but
				// "java" excludes only the key "java".
				if (exclusion.matcher(key).matches()) {
					debug("Excluding token: " + key);
					doExclude = true;
					break;
				}
			}
			if (!doExclude) {
				String value = entry.getValue();
				debug("Adding filter: token=" + key + " value=" + value);
				FilterSet.Filter filter = new FilterSet.Filter(key, value);
				gfs.addFilter(filter);
			}
		}
	}
	
	public void setExclude(String exclude) {
		//	Simple comma delimited list
		if (exclude != null && !"".equals(exclude)) {
			// Tokens are not trimmed, so a space after a comma becomes part of the next pattern.
			String[] excludeTokens = exclude.split(",");
			for (String excludePattern : excludeTokens) {
				excludes.add(Pattern.compile(excludePattern));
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
}
