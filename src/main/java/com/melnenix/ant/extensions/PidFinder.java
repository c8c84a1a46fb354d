/*
 * An Ant task that also serves as a condition, reporting whether a process with a given numeric ID
 * is running by running the operating system's process-listing command and reading its output.
 * execute requires an output property, calls eval, and sets that property to value when the
 * process is found, or to elseValue when it is not and an else value was given. eval chooses
 * tasklist when os.name contains "windows" and ps otherwise, and wraps any IOException from the
 * command in a BuildException. Used as a condition, only eval runs, so the property settings have
 * no effect.
 */
package com.melnenix.ant.extensions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * This condition will match if a process with the specified process ID is already running.
 */
public class PidFinder extends Task implements Condition {
	/**
	 * Stays -1 when setPid is never called, and the lookup then runs for -1.
	 */
	private long pid = -1;
	private String outPropertyName = null;
	private String value = "true";
	/**
	 * Null means the property is left unset when no process is found.
	 */
	private String elseValue = null;
	private boolean debug = false;
	
	public void execute() {
		if (outPropertyName == null) {
			throw new RuntimeException("Must specify property for PidFinder task!");
		}
		
		boolean foundPid = false;
		try {
			// Any exception from eval, including a non-numeric PID field, is printed and leaves
			// foundPid false.
			foundPid = eval();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block also runs after a caught exception, so a failed lookup follows the
			// not-found branch.
			if (foundPid) {
				debug("Found process with PID=" + pid + ": " + outPropertyName + "=" + value);
				getProject().setProperty(outPropertyName, value);
			} else if (elseValue != null) {
				debug("Did not find process with PID=" + pid + ": " + outPropertyName + "=" + elseValue);
				getProject().setProperty(outPropertyName, elseValue);
			}
		}
	}
	
	
	public boolean eval() throws BuildException {
		//	Simple OS check
		String ostype = System.getProperty("os.name");
		// A missing os.name falls through to the ps branch.
		ostype = ostype != null ? ostype : "posix";  //assume posix (or linux variant) if this property isn't set.
		ostype = ostype.toLowerCase();
		boolean isWindows = ostype.contains("windows");
		
		try {
			return isWindows ? windowsPidLookup(pid) : posixPidLookup(pid);
		} catch (IOException ioe) {
			throw new BuildException("Failed to perform PID check.", ioe);
		}
	}
	
	public void setPid(long pid) {
		this.pid = pid;
	}
	
	public void setProperty(String name) {
		outPropertyName = name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setElse(String value) {
		this.elseValue = value;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	private boolean windowsPidLookup(Long pid) throws IOException {
		boolean found = false;
		
		// Asks for CSV rows with no header, filtered to this PID, so each row holds the quoted
		// image name and then the quoted PID.
		ProcessBuilder pb = new ProcessBuilder(
				"tasklist",
				"/FO",
				"CSV",
				"/NH",
				"/FI",
				"\"PID eq " + pid +"\""
		);
		
		Process p = pb.start();
		
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;

		// Reading stops at the first matching line, and the rest of the output is not read.
		while (((line = input.readLine()) != null) && !found) {
			String[] fields = line.split(",");
			if (fields.length >= 2) {
				debug("field: " + fields[1]);
				// For the row "java.exe","1234",... the second field "1234" loses its quotes and
				// parses to 1234, which is compared with pid.
				found = pid.equals(Long.valueOf(fields[1].replaceAll("\"", "").trim()));
			}
		}
		return found;
	}
	
	private boolean posixPidLookup(Long pid) throws IOException {
		boolean found = false;
		
		// ps prints a "PID" header line, then one line for the requested PID if that process
		// exists.
		ProcessBuilder pb = new ProcessBuilder(
				"ps",
				"-o",
				"pid",
				"-p",
				pid.toString()
		);
		
		Process p = pb.start();
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		// Matches only lines made of digits with optional surrounding spaces, so the header line
		// is skipped.
		Pattern pidMatch = Pattern.compile("\\s*[\\d]+\\s*");
		while (((line = input.readLine()) != null) && !found) {
			debug("output: " + line);
			if (pidMatch.matcher(line).matches()) {
				found = pid.equals(Long.valueOf(line.trim()));
			}
		}
		
		return found;
	}
	
	/**
	 * Output goes to standard output rather than the Ant log.
	 */
	private void debug(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}
}
