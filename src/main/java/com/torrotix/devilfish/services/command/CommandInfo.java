package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.common.Handle;

import java.io.Serializable;
import java.util.Date;

/**
 * Wraps command information. 
 * 
 * @see CommandRequest
 */
public class CommandInfo 
implements 
Serializable {

    private static final long serialVersionUID = 925165759072998841L;

    private Handle handle;
    private CommandRequest request;
    private CommandReceipt receipt;

    private Date startTime;
    private Date endTime;

    private CommandResult commandResult;
    
    /**
     * The receipt, times and result start as null and are filled later through the setters.
     */
    public CommandInfo(Handle handle, CommandRequest request) {
        this.handle = handle;
        this.request = request;
        this.receipt = null;
        this.startTime = null;
        this.endTime = null;
        this.commandResult = null;
    }

    /**
     * @return The handle for this command. A unique identifier for this command.
     */
    public Handle getHandle() {
        return handle;
    }

    /**
     * @return The request object that contains info about the command and where the output should go.
     */
    public CommandRequest getCommandRequest() {
        return request;
    }

    /**
     * Clears the reference to the request so it can be garbage collected.
     */
    public void removeCommandRequest() {
        // After this call, getCommandRequest() returns null. CommandExecutionThread's constructor
        // rejects such an info with IllegalArgumentException.
        request = null;
    }

    /**
     * Used to determine start time so duration or length of running can be
     * computed.
     * 
     * @param startTime The date and time that the pool started executing the
     * command.
     */
    public void setStartTime(Date startTime) {
        // CommandExecutionThread.run sets this when it starts. It sets the end time last, after
        // the result.
        this.startTime = startTime;
    }

    /**
     * Returns the start time.
     * @return This can be null.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Sets the end time so duration or length of running can be computed.
     * 
     * @param endTime The date and time that the pool finished executing the
     * command.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the end time.
     * @return This can be null.
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Sets the commands result information.
     * @param result The result information.
     */
    public void setResult(CommandResult result) {
        // This may be a delivery error rather than the command's outcome if sending the completion
        // event failed.
        this.commandResult = result;
    }

    /**
     * Returns the commands result information or null if it has not been run yet.
     * @return The commands result information.
     */
    public CommandResult getResult() {
        return this.commandResult;
    }

    /**
     * Returns the command receipt.  
     * @return The receipt or null if none has been set.
     */
    public CommandReceipt getReceipt() {
        return receipt;
    }

    /**
     * Sets the command receipt.
     * @param receipt The command receipt.
     */
    public void setReceipt(CommandReceipt receipt) {
        this.receipt = receipt;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the two times are printed. The handle, request, receipt and result are left out.
        String s = getClass().getName() + " {";
        s += "\n  startTime : " + String.valueOf(this.startTime);
        s += "\n  endTime   : " + String.valueOf(this.endTime);
        s += "\n}";
        
        return s;
    }
}
