/*
 * Builds VerifyRefGroupAlum from a data file and a properties file and runs process; the test
 * passes unless process throws.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.VerifyRefGroupAlum;

import org.junit.Test;

public class VerifyRefGroupAlumTest
{
    @Test
    public void testProcess()
    {
        VerifyRefGroupAlum p =
                new VerifyRefGroupAlum("/Users/testuser/alum.dat", "/Users/testuser/Provisioning.properties");

        p.process();
    }
}
