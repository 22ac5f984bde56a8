/*
 * Starts DisplayPersonInfo in a child JVM on a sample person file, with a temporary settings file
 * ahead of the test class path, then checks its exit status and output.
 */
package test.lookup;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DisplayPersonInfo's main (it ends with System.exit, so it runs in its own JVM) on a sample file. */
public class DisplayPersonInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsThePersonOfTheFile() throws Exception {
		File settings = tmp.newFolder();
		// The folder goes first on the child's class path, so a class-path lookup of
		// unit-test.properties finds this copy before any other.
		Files.write(new File(settings, "unit-test.properties").toPath(),
				"IdmgtUrl=jdbc:standin:mem:idm\nIdmgtPrincipal=netidmgr\nIdmgtCredential=x\n".getBytes());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", settings + File.pathSeparator + System.getProperty("java.class.path"),
				DisplayPersonInfo.class.getName(), "stubs/data/person-abc123.xml").redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged in, so failures show in the assertion messages.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Netid: abc123") && out.contains("Affiliations: \n  staff") && out.endsWith("normal exit\n"));
	}
}
