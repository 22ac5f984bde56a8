/*
 * Adds a final persistentClose on the shared ActiveDirectory to the repeated read-and-increment
 * work, then returns the loop's result.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;

/**
 * runs the same operations as DoItInAThread, then calls persistentClose()
 */
class DoItAndThenCloseInAThread extends DoItInAThread
{
    DoItAndThenCloseInAThread(ActiveDirectory a, int o) { super(a,o); }
    @Override public Boolean call() throws Exception
    {
        boolean success = super.call();
        l.info("about to persistentClose()...");
        // Reached only when super.call() returns normally.
        ad.persistentClose();
        l.info("persistentClose() completed");
        return success;
    }
}
