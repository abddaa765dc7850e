package com.torrotix.devilfish.common;

import org.apache.log4j.NDC;

/**
 * Utilities for faking mutable NDC.
 * 
 */
public final class NdcUtils {
    /**
     * Returns the first NDC element in an NDC string.
     * 
     * @param ndc
     *            the NDC string
     * @return the NDC string's first element, <code>ndc</code> if
     *         <code>ndc</code> does not contain any spaces, or
     *         <code>null</code> if <code>ndc</code> is
     *         <code>null</code>
     */
    public static String head(String ndc) {
        String result = ndc;
        if (ndc != null) {
            int i = ndc.indexOf(' ');
            if (i != -1) {
                result = ndc.substring(0, i);
            }
        }
        
        return result;
    }
    
    /**
     * Returns the rest of an NDC string, starting with the second
     * element.
     * 
     * @param ndc
     *            the NDC string
     * @return the rest of the NDC string starting with its second element
     *         if <code>ndc</code> contains a space followed by more text,
     *         otherwise <code>null</code>
     */
    public static String tail(String ndc) {
        String result = null;
        if (ndc != null) {
            int i = ndc.indexOf(' ') + 1;
            if (i != 0 && i < ndc.length()) {
                result = ndc.substring(i);
            }
        }
        
        return result;
    }
    
    /**
     * Pushes multiple NDC values onto the stack in a single
     * operation.
     * 
     * @param ndc
     *            the NDC values to push onto the stack
     */
    public static void pushMany(String ndc) {
        if (ndc != null) {
            String tail = ndc;
            do {
                String head = head(tail);
                NDC.push(head);
                tail = tail(tail);
            } while (tail != null);
        }
    }
    
    /**
     * Replaces the NDC stack.
     * 
     * @param ndc
     *            the new NDC values of this thread
     */
    public static void replace(String ndc) {
        NDC.remove();
        if (ndc != null) {
            pushMany(ndc);
        }
    }
    
    /**
     * Pops the first element of the NDC string off the NDC stack.
     * 
     * @return the first element of the NDC stack before it was popped,
     *         or <code>null</code> if there was no element on the
     *         stack to pop
     */
    public static String popHead() {
        String ndc = NDC.get();
        String head = head(ndc);
        String tail = tail(ndc);
        replace(tail);
        
        return head;
    }
    
    /**
     * Private default constructor.
     */
    private NdcUtils() {
        super();
    }
}
