package edu.nornedor.cit.idm.datastore;

/**
 * The IdM database (schema NETIDMGR): provisioning master records, positions, affiliations,
 * entitlements, contacts, external accounts, NetID history and activation, applicant ids, terms,
 * the postal queue, e-mail history, sponsored-NetID forms, name overrides and job control.
 */
public class IdMgtDB extends IdMgtDBConnection
{
    public IdMgtDB()
    {
        super();
        // This name prefixes every log message from the methods below.
        programName = this.getClass().getSimpleName();
    }

    public IdMgtDB(final String applicationCode)
    {
        super(applicationCode);
        programName = this.getClass().getSimpleName();
    }

    public IdMgtDB(final String url, final String principal, final String credential, final String applicationCode)
    {
        super(url, principal, credential, applicationCode);
        programName = this.getClass().getSimpleName();
    }

    /** How a NetID was activated, as written to the activation log. */
    public enum NetidActivationMethod { AC, KBA }

    // ---- A. Person / provisioning_master / netid ----

    // ---- B. Provisioning positions (jobs) ----

    // ---- C. Affiliations ----

    // ---- D. Entitlements / opt-ins / mail delivery ----

    // ---- E. Contacts / proxy addresses / group accounts ----

    // ---- F. External accounts (cmail / Google) ----

    // ---- G. NetID admin history / activation log / KDC password date ----

    // ---- H. Shibboleth / applicant-id NetID activation ----

    // ---- I. Applicant id map / history ----

    // ---- J. Students / terms ----

    // ---- K. Postal queue / postal history ----

    // ---- L. E-mail history ----

    // ---- M. Sponsored-NetID application forms ----

    // ---- N. Primary-name overrides ----

    // ---- O. Job control ----
}
