package com.torrotix.devilfish.services.command;

/**
 * What a wait for a command's completion saw.
 */
public enum CompletionStatus {
    /** The handle was never prepared for, or its completion was already collected. */
    UNKNOWN,
    /** The wait ended before the command did. */
    NOT_COMPLETE,
    /** The command ended, or the wait was cancelled. */
    COMPLETE
}
