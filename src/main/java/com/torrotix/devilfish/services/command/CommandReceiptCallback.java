package com.torrotix.devilfish.services.command;

/**
 * Defines the method that will perform some action on a {@link CommandReceipt}.
 */
public
interface CommandReceiptCallback {
    /**
     * This method is meant to make "asynchronous calls" to commands implement their callback.
     * 
     * @param receipt The received receipt. In a pool this method should normally only forward
     * the receipt to the client.
     */
    public
    void receiptReceived(CommandReceipt receipt);
}
