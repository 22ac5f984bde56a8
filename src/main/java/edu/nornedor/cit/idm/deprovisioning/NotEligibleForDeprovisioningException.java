/*
 * Checked exception thrown when a person fails a deprovisioning eligibility check.
 */
package edu.nornedor.cit.idm.deprovisioning;

class NotEligibleForDeprovisioningException extends Exception {
	private static final long serialVersionUID = -2481867346459149771L;
	NotEligibleForDeprovisioningException(String msg) {
		super(msg);
	}
}
