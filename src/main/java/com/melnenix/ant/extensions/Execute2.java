package com.melnenix.ant.extensions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;

/**
 * This task is basically a lobotomized Exec task that will be _really_ easy to use in
 * our macros without polluting property space. The design is self-similar to Java 6's
 * ProcessBuilder. This class simply uses ProcessBuilder so that we don't have to worry
 * about argument quoting our anything like that.
 */
public class Execute2 extends Task {
    private String executable = null;
    private File workingDir = null;
    private InputStream inputStream = null;
    private File outputFile = null;
    private File errorFile = null;
    private String outputproperty = null;
    private String errorproperty = null;
    private boolean failIfExecutionFails;
    private String resultProperty;
	private boolean newEnvironment;
	private boolean failOnError;
    private List<Commandline.Argument> args = new ArrayList<Commandline.Argument>();
	private Set<Environment.Variable> environment = new HashSet<Environment.Variable>();
	private long ioTimeout = 5 * 1000;
	private long timeout = -1L;

	private final OsTester osTester = new OsTester();
    
    /**
     * Does nothing when the os or osfamily attributes do not match the current platform. Within
     * this method, the process environment is built first, the process is started, and then its
     * streams are managed.
     */
    public void execute() throws BuildException {
		if (!osTester.isValidOs()) {
			return;
		}
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.command(getCommandLine());
		pb.directory(workingDir);
		// With no error file or error property, stderr is merged into stdout, so it reaches the
		// output file or output property.
		if (errorproperty == null && errorFile == null) {
			pb.redirectErrorStream(true);
		}
		
		Map<String, String> envMap = pb.environment();
		// Explicit env entries are applied after the clear, so they survive newenvironment. They
		// are applied in set iteration order, not in declaration order.
		if (newEnvironment) {
			envMap.clear();
		}
		
		for (Environment.Variable envVar : environment) {
			envMap.put(envVar.getKey(), envVar.getValue());
		}

        Process p = null;
        try {
            p = pb.start();
        } catch (IOException e) {
            if (this.failIfExecutionFails) {
                throw new BuildException("Error starting process", e);
            }
        }

		try {
			if (p != null) {
				manageProcess(p);
			}
		} catch (BuildException e) {
			throw e;
		} catch (Exception e) {
			if (this.failIfExecutionFails) {
				throw new BuildException("Error running process", e);
			}
		}
	}

	/**
	 * Starts one pump thread per stream, waits for exit, then joins the pumps and closes the
	 * destinations. Output is always drained, even with no destination, so the child never blocks
	 * on a full pipe.
	 */
	private void manageProcess(Process proc) throws IOException, InterruptedException {
		InputStream err = proc.getErrorStream();
		InputStream out = proc.getInputStream();
		OutputStream in = proc.getOutputStream();

        ManifoldOutputStream outputManifold = new ManifoldOutputStream();

        if(outputFile != null) {
            outputManifold.addDestination(new FileOutputStream(outputFile));
        }

        if(outputproperty != null) {
            outputManifold.addDestination(new PropertyOutputStream(getProject(), outputproperty));
        }

        ManifoldOutputStream errorManifold = null;
        if(err != null) {
            errorManifold = new ManifoldOutputStream();
            if(errorFile != null) {
                errorManifold.addDestination(new FileOutputStream(errorFile));
            }

            if(errorproperty != null) {
                errorManifold.addDestination(new PropertyOutputStream(getProject(), errorproperty));
            }
        }

		StreamPump outPump = new StreamPump(out, outputManifold, true);

		StreamPump inPump = null;
		if (inputStream != null) {
			inPump = new StreamPump(inputStream , in, true);
		} else {
			// Closing stdin gives the child end-of-file at once, instead of leaving it waiting for
			// input.
			in.close();
		}

		StreamPump errPump = null;
		if (err != null) {
			errPump = new StreamPump(err, errorManifold, true);
		}
		
		Thread outThread = createPumpThread(outPump);
		
		Thread inThread = null;
		if (inPump != null) {
			inThread = createPumpThread(inPump);
		}
	
		Thread errThread = null;
		if (errPump != null) {
			errThread = createPumpThread(errPump);
		}

		ExecuteWatchdog watchdog = null;
		// A timeout of zero or less, including the default -1, means the process is never killed.
		if (timeout > 0L) {
			watchdog = new ExecuteWatchdog(timeout);
			watchdog.start(proc);
		}

		try {
			int exitCode = proc.waitFor();
			// Save the exit code, even if in failonerror mode, to allow it
			// to be used to test against an expected value
			if (resultProperty != null) {
				getProject().setProperty(resultProperty, Integer.toString(exitCode));
			}
			if (failOnError && Execute.isFailure(exitCode)) {
				throw new BuildException("Command failed.  Returned " + exitCode);
			}
		} finally {
			if (watchdog != null) {
				watchdog.stop();
			}

			// Each join waits up to ioTimeout ms. With the default 5000, the worst case is 15 s
			// after exit.
			finishPumpThread(outThread);
			finishPumpThread(errThread);
			finishPumpThread(inThread);

            // The pumps close their manifold when their stream ends. This covers a pump that was
            // interrupted or timed out. A repeated close keeps the first property value, because
            // setNewProperty does not overwrite.
            try {
                outputManifold.close();
                if(errorManifold != null) {
                    errorManifold.close();
                }
            } catch(IOException e) {
                log(e.getMessage(), Project.MSG_ERR);
            }
        }
	}

	private void finishPumpThread(Thread t) throws InterruptedException {
		if(t != null) {
            try {
                // Interrupt is only a request. A pump blocked in read keeps running as a daemon
                // until the stream ends.
                t.join(ioTimeout);
                if (t.isAlive()) {
                    t.interrupt();
                }
			} catch (InterruptedException e) {
                log(e.getMessage(), Project.MSG_ERR);
			}
		} 
	}
	
	private Thread createPumpThread(StreamPump pump) {
		Thread t = new Thread(pump);
		t.setPriority(Thread.MAX_PRIORITY);
		// Daemon, so a stuck pump cannot keep the JVM alive after the build.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Each nested arg can yield several parts. Every part becomes one argv entry, with no shell
	 * quoting. The capacity is only a starting size.
	 */
	private List<String> getCommandLine() {
        if(executable == null) {
            throw new BuildException("No executable specified");
        }

        List<String> commandLine = new ArrayList<String>(args.size() + 1);
        commandLine.add(executable);
        for(Commandline.Argument arg : args) {
            for(String part : arg.getParts()) {
                commandLine.add(part);
            }
        }
        return commandLine;
	}

//Bean setters
    public void setExecutable(String value) {
        executable = value;
    }

    public void setDir(File d) {
        workingDir = d;
    }

	public void setOs(String os) {
		osTester.setOs(os);
	}

    public void setOutput(File out) {
        outputFile = out;
    }

    public void setInput(File input) {
        // The file is opened when the attribute is set, so a missing file fails during
        // configuration. input and inputstring share one field, and the last one set wins.
        try {
            this.inputStream = new FileInputStream(input);
        } catch (FileNotFoundException e) {
            throw new BuildException("Could not find input file", e);
        }
    }

    public void setInputString(String inputString) {
        // Encoded with the platform default charset.
        this.inputStream = new ByteArrayInputStream(inputString.getBytes());
    }

    public void setError(File error) {
        errorFile = error;
    }

    public void setOutputproperty(String outputProp) {
        outputproperty = outputProp;
    }

    public void setErrorProperty(String errorProp) {
        errorproperty = errorProp;
    }

	public void setFailonerror(boolean fail) {
		failOnError = fail;
	}

    public void setNewenvironment(boolean newenv) {
        newEnvironment = newenv;
    }

	public void addEnv(Environment.Variable var) {
		environment.add(var);
	}

	public Commandline.Argument createArg() {
        Commandline.Argument arg = new Commandline.Argument();
        args.add(arg);
        return arg;
    }

    public void setResultProperty(String resultProperty) {
        this.resultProperty = resultProperty;
    }

    public void setFailIfExecutionFails(boolean flag) {
        this.failIfExecutionFails = flag;
    }

	public void setOsFamily(String osFamily) {
		osTester.setOsFamily(osFamily);
	}
	
	public void setIoTimeout(long ioTimeout) {
		this.ioTimeout = ioTimeout;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

//Bean Classes
	private static class OsTester extends ExecTask {
		public void setOs(String os) {
			super.setOs(os);
		}
		
		public void setOsFamily(String osFamily) {
			super.setOsFamily(osFamily);
		}

		public boolean isValidOs() {
			return super.isValidOs();
		}
	}

    /**
     * Copies every write to all destinations, in unspecified order. With none, the bytes are
     * discarded. An exception from one destination stops the write to the rest.
     */
    private static class ManifoldOutputStream extends OutputStream {

        private Set<OutputStream> destinations = new HashSet<OutputStream>();

        public void addDestination(OutputStream out) {
            destinations.add(out);
        }

        public void write(int b) throws IOException {
            for(OutputStream destination : destinations) {
                destination.write(b);
            }
        }

        public void write(byte[] b) throws IOException {
            for(OutputStream destination : destinations) {
                destination.write(b);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            for(OutputStream destination : destinations) {
                destination.write(b, off, len);
            }
        }

        public void flush() throws IOException {
            for(OutputStream destination : destinations) {
                destination.flush();
            }
        }

        public void close() throws IOException {
            for(OutputStream destination : destinations) {
                destination.close();
            }
        }
    }

    /**
     * Buffers everything. On close, line endings become the platform separator and the trailing
     * terminator is dropped. For example, "a\r\nb\n" becomes "a", separator, "b". An already set
     * property is left unchanged.
     */
    private static class PropertyOutputStream extends ByteArrayOutputStream {

        private final Project project;
        private final String property;

        public PropertyOutputStream(Project project, String property) {
            this.project = project;
            this.property = property;
        }

        public void close() throws IOException {
            String value = Execute.toString(this);

            BufferedReader reader = new BufferedReader( new StringReader(value) );
            String lineSeparator = System.getProperty("line.separator");

            StringBuilder sb = new StringBuilder();

            boolean doAppend = false;
            String line = null;
            while ( (line=reader.readLine()) != null ) {
                if(doAppend) {
                    sb.append(lineSeparator);
                }
                sb.append(line);
                doAppend = true;
            }

            project.setNewProperty(property, sb.toString());
        }
    }

    /**
     * Copies until end of stream, flushing each chunk so destinations see data as it arrives. Any
     * IOException silently ends the pump. An interrupt is noticed only between reads.
     */
    private static class StreamPump implements Runnable {
        private final InputStream in;
        private final OutputStream out;
        private final boolean closeWhenExhausted;
        private byte[] buffer = new byte[1024];

        public StreamPump(InputStream in, OutputStream out, boolean closeWhenExhausted) {
            this.in = in;
            this.out = out;
            this.closeWhenExhausted = closeWhenExhausted;
        }

        public void setBufferSize(int size) {
            buffer = new byte[size];
        }

        public void run() {
            try {
                int read = in.read(buffer);
                while(read > -1) {
                    out.write(buffer, 0, read);
                    out.flush();

                    read = in.read(buffer);
                    
                    if(Thread.interrupted()) {
                        break;
                    }
                }
                out.flush();

                if(closeWhenExhausted) {
                    out.close();
                }
            } catch(IOException e) {}
        }
    }
}
