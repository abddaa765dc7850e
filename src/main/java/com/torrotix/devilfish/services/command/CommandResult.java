package com.torrotix.devilfish.services.command;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellExitCodeException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wraps both the command exception and return object.
 * 
 */
public class CommandResult implements Serializable {
    private static final long serialVersionUID = 7124636221786119331L;

    /**
     * Shared by all instances. A zero-length array has nothing that a caller could change.
     */
    private static final int [] EMPTY = new int [0];
    private static int [] copy(int [] array) {
        // Every array is copied on the way in and on the way out, and null becomes EMPTY, so the
        // getters never return null.
        return (array != null) ? array.clone() : EMPTY;
    }
    
    /**
     * Rebuilds the throwable and its chain of causes using well-known
     * exception types, keeping the original stack traces:
     *   1) ShellExitCodeException and CommandException are recreated as the
     *      same type with the original message.
     *   2) Any other throwable becomes a RuntimeException, Exception, Error or
     *      Throwable whose message is prefixed with the original class name.
     * 
     * @param t The throwable to rebuild, may be null.
     * @return The rebuilt throwable, or null if {@code t} was null.
     */
    private static Throwable rewriteException(Throwable t) {
        Throwable result = null;
        
        if (t != null) {
            String message = t.getMessage();
            // For example, an IOException with message "disk full" becomes "[java.io.IOException]
            // disk full". A null message gives just "[java.io.IOException]".
            message = message == null ? "" : " " + message;
            message = "[" + t.getClass().getName() + "]" + message;
            
            // Causes are rebuilt first and recursively, so the whole chain uses only the types
            // below. Each cause costs one stack frame.
            Throwable cause = rewriteException(t.getCause());
            StackTraceElement [] trace = t.getStackTrace();
            
            if (t instanceof ShellExitCodeException) {
                ShellExitCodeException sece = (ShellExitCodeException) t;
                // The type and exit code are kept so that getExitCode() can still read them. These
                // two types keep their message without the class-name prefix.
                result = new ShellExitCodeException(sece.getExitCode(), sece.getMessage(), cause);
            }
            else if (t instanceof CommandException) {
                result = new CommandException(t.getMessage(), cause);
            }
            else if (t instanceof RuntimeException) {
                result = new RuntimeException(message, cause);
            }
            else if (t instanceof Exception) {
                result = new Exception(message, cause);
            }
            else if (t instanceof Error) {
                result = new Error(message, cause);
            }
            else {
                result = new Throwable(message, cause);
            }
                    
            // The original stack trace is copied so the rebuilt exception points to where the
            // original was thrown, not to this method.
            result.setStackTrace(trace);
        }
        
        return result;
    }
    
    private Object value;
    private Throwable exception;
    private int exitCode;
    
    private File stdOutFile;
    private File stdErrFile;
    private File zippedLogFile;

    private int [] stdErrErrorLineNumbers;
    private int [] stdOutErrorLineNumbers;
    
    /**
     * Creates a new CommandResult storing the value to return if no exception is found.
     * @param value The value returned by executing the command.
     */
    public CommandResult(Object value) {
        this.exception = null;
        this.exitCode = 0;
        this.value = value;

        this.stdOutFile = null;
        this.stdErrFile = null;
        this.stdErrErrorLineNumbers = EMPTY;
        this.stdOutErrorLineNumbers = EMPTY;
        this.zippedLogFile = null;
    }
    
    /**
     * Creates a new CommandResult used to store exceptions thrown by executing the command.
     * @param exception The exception thrown by executing the command.
     */
    public CommandResult(Throwable exception) {
        // The exception starts as null so that passing null leaves a result with no exception, and
        // hasException() then returns false.
        this.exception = null;
        this.exitCode = 0;
        this.value = null;
        
        this.stdOutFile = null;
        this.stdErrFile = null;
        this.stdErrErrorLineNumbers = EMPTY;
        this.stdOutErrorLineNumbers = EMPTY;
        this.zippedLogFile = null;
        
        // Goes through setException so that the stored exception is always the rebuilt one.
        setException(exception);
    }
    
    /* line number accessors */
    public int [] getStdErrErrorLineNumbers() {
        return copy(stdErrErrorLineNumbers);
    }
    
    public void setStdErrErrorLineNumbers(int [] stdErrErrorLineNumbers) {
        this.stdErrErrorLineNumbers = copy(stdErrErrorLineNumbers);
    }
    
    public int [] getStdOutErrorLineNumbers() {
        return copy(stdOutErrorLineNumbers);
    }
    
    public void setStdOutErrorLineNumbers(int [] stdOutErrorLineNumbers) {
        this.stdOutErrorLineNumbers=copy(stdOutErrorLineNumbers);
    }
    
    /**
     * @return The value returned by executing the command.
     */
    public Object getValue() {
        return value;
    }
    
    /**
     * @return The exception or null if there wasn't one.
     */
    public Throwable getException() {
        return exception;
    }
    
    /**
     * @return True if an exception was thrown by running command.
     */
    public boolean hasException() {
        return exception!=null;
    }
    
    /**
     * Stores the exception after rebuilding it and its causes with
     * well-known exception types, so that only those types are kept.
     * 
     * @param t The throwable to store, may be null.
     */
    public void setException(Throwable t) {
        if (t != null) {
            t = rewriteException(t);
        }
        
        exception = t;
    }
    
    /**
     * Sets the exit code. An exit code inside a ShellExitCodeException takes
     * precedence over this value.
     * @param exitCode The exit code the command the executed caused.
     * @see ShellExitCodeException
     */
    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
    
    /**
     * Returns the exit code.  First checks to see if the exception is a ShellExitCodeException.  If yes, it returns
     * the exit code from that.  If no, it returns the exit code that was set.
     * @return The exit code from running the command.
     */
    public int getExitCode() {
        int result = exitCode;
        // This works only because rewriteException keeps the ShellExitCodeException type. A set
        // exit code is ignored whenever one is present.
        if (exception instanceof ShellExitCodeException) {
            ShellExitCodeException exitException = (ShellExitCodeException) exception;
            result = exitException.getExitCode();
        }
        return result;
    }
    
    /**
     * Sets the log file used.
     * @param zippedLogFile The log file.
     */
    public void setZippedLogFile(File zippedLogFile) {
        this.zippedLogFile = zippedLogFile;
    }
    
    /**
     * Gets the log file used.
     * @return The log file.
     */
    public File getZippedLogFile() {
        return this.zippedLogFile;
    }
    
    /**
     * @param stdOutFile The standard out output.
     */
    public void setStdOutFile(File stdOutFile) {
        this.stdOutFile = stdOutFile;
    }
    
    /**
     * @return The standard out output.
     */
    public File getStdOutFile() {
        return stdOutFile;
    }
    
    /**
     * @param stdErrFile The standard error output.
     */
    public void setStdErrFile(File stdErrFile) {
        this.stdErrFile = stdErrFile;
    }
    
    /**
     * @return The standard error output.
     */
    public File getStdErrFile() {
        return stdErrFile;
    }
    
    /**
     * If the original command executed without failure then return
     * the value from the command. Otherwise throw the exception that was thrown
     * from performing the command.
     * 
     * @return The value returned from the command.
     * @throws Throwable The exception that was thrown when executing the command.
     */
    public Object replay() throws Throwable {
        if (exception != null) {
            // Throws the rebuilt exception. For example, an IOException arrives here as a plain
            // Exception with a prefixed message.
            throw exception;
        }
        
        return value;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Generates a string representation of this result indented
     * {@code tabCount} tabs.
     * 
     * @param tabCount The number of tabs with which to indent the generated 
     * string.
     * 
     * @return The string generated by this method.
     */
    public String toString(int tabCount) {
        StringBuffer tab = new StringBuffer();
        for (int i = 0; i < tabCount; i++) {
            tab.append("\t");
        }
        
        String nestedTab = tab.toString() + "\t";
        
        String s = tab + getClass().getName() + " [";
        s += "\n" + tab + "  value    : " + 
            tabIndent(String.valueOf(this.value), nestedTab);
        // Unlike the value, a multi-line exception string is not indented.
        s += "\n" + tab + "  exception: " + String.valueOf(this.exception);
        s += "\n" + tab + "]";
        
        return s;
    }
    
    private String tabIndent(String s, String tab) {
        StringBuffer result = new StringBuffer();
        // Splits on "\n" only, and trailing empty lines are dropped. With tab "\t", "a\nb" becomes
        // "\ta\n\tb", and "" becomes "\t".
        String [] lineArray = s.split("\n");
        
        for (int i = 0; i < lineArray.length; i++) {
            if (i > 0) result.append("\n");
            result.append(tab).append(lineArray[i]);
        }
        
        return result.toString();
    }
    
    /**
     * Fields are read by name with defaults, so a stream that lacks a field yields null, 0 or
     * EMPTY instead of failing. The exception is stored as read and is not rewritten again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        this.value = fields.get("value", null);
        this.exception = (Throwable) fields.get("exception", null);
        this.exitCode = fields.get("exitCode", 0);
        
        this.stdOutFile = (File) fields.get("stdOutFile", null);
        this.stdErrFile = (File) fields.get("stdErrFile", null);
        this.zippedLogFile = (File) fields.get("zippedLogFile", null);
        // A null array stored in the stream stays null here. The getters still return EMPTY for
        // it.
        this.stdErrErrorLineNumbers = (int []) fields.get("stdErrErrorLineNumbers", EMPTY);
        this.stdOutErrorLineNumbers = (int []) fields.get("stdOutErrorLineNumbers", EMPTY);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default serialization writes every field under its own name. readObject above depends on
        // those names.
        out.defaultWriteObject();
    }
}
