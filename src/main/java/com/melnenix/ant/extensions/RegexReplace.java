/*
 * An Ant task that runs a regular-expression replaceAll over an input string and stores the result
 * in the project property named by target. The input comes from exactly one of property, which
 * names a project property to read, or value, which is a literal string. checkPrerequisites
 * validates the attributes, and then getInputValue resolves the input. Any BuildException raised
 * along the way is rethrown when failOnError is true and only logged otherwise.
 */
package com.melnenix.ant.extensions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task for performing regular expression replacement against strings.
 */
public class RegexReplace extends Task {
    private String regex;
    /**
     * Passed to Pattern.compile as the java.util.regex flag bits, for example 2 for
     * Pattern.CASE_INSENSITIVE.
     */
    private int flags = 0;
    private String replace;
    private String property;
    private String value;
    private String target;
    private boolean failOnError = true;

    @Override
    public void execute() {
        try {
            checkPrerequisites();

            Pattern p = Pattern.compile(regex, flags);
            Matcher m = p.matcher(getInputValue());

            // The replacement uses Matcher syntax, so with regex "(\d+)-(\d+)" and replace
            // "$2-$1", the input "10-20" becomes "20-10".
            String result = m.replaceAll(replace);
            getProject().setProperty(target.trim(), result);
        } catch (BuildException e) {
            if (failOnError) {
                throw e;
            } else {
                log(e.getMessage());
            }
        }
    }

    private void checkPrerequisites() {
        if (property == null && value == null) {
            throw new BuildException("property or value must be specified.");
        }

        if (property != null && value != null) {
            throw new BuildException("Either property or value may be specified, not both.");
        }

        if (regex == null || target == null || replace == null) {
            throw new BuildException("regex, target, and replace must be specified.");
        }
    }

    private String getInputValue() {
        String result;

        if (property != null) {
            // A value still starting with "${" is a property reference Ant did not resolve, so it
            // is treated as unset.
            if (property.startsWith("${")) {
                throw new BuildException("Property is not set: [" + property + "]");
            }

            // The name is trimmed before the lookup, so surrounding spaces in the attribute are
            // ignored.
            result = getProject().getProperty(property.trim());

            if (result == null) {
                throw new BuildException("Specified property could not be found: [" + property + "]");
            }
        } else if (value != null) {
            result = value;
        } else {
            // Reachable only when the method runs without checkPrerequisites having passed first.
            throw new BuildException("Cannot call getInputValue if both property and value are null");
        }

        return result;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
