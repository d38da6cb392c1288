/*
 * Checked exception for billing failures, carrying an optional message.
 */
package com.elverio.asobo.billing;

public class BillingException extends Exception {
	
    public BillingException() {}

    public BillingException(String message) { 
        super(message);
    }
    
}
