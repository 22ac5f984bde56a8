/*
 * Runs the inherited task with the ActiveDirectory persistent connection opened first and closed
 * afterwards, closing it even when the task throws, and returns the task's result unchanged.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;

class OpenItDoItAndThenCloseInAThread extends DoItInAThread {
    OpenItDoItAndThenCloseInAThread(ActiveDirectory ad, int ordinal) {
        super(ad, ordinal);
    }

    public Boolean call() throws Exception {
        l.info("about to persistentConnect()...");
        ad.persistentConnect();
        l.info("...persistentConnect() completed");
        boolean success;
        try {
            success = super.call();
        } finally {
            l.info("about to persistentClose()...");
            ad.persistentClose();
            l.info("...persistentClose() completed");
        }
        return success;
    }
}
