package edu.nornedor.cit.idmutil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/** GetPrinc and CreatePrinc run the Kerberos admin scripts and report exit code and stderr. */
public class GetPrincTest {

	private File script(String body) throws Exception {
		File f = File.createTempFile("princ", ".sh");
		f.deleteOnExit();
		Files.write(f.toPath(), ("#!/bin/sh\n" + body).getBytes());
		f.setExecutable(true);
		return f;
	}

	@Test
	public void getPrincipalReportsScriptExitCode() throws Exception {
		GetPrinc gp = new GetPrinc(script("case \"$1\" in xyz9) echo found; exit 0;; nobody) echo 'Principal does not exist' >&2; exit 1;; esac\n"
				+ "echo 'kadmin: cannot contact server' >&2; exit 4\n").getPath());
		Assert.assertEquals(0, gp.getPrincipal("xyz9").getRetc());
		SystemExecResult r = gp.getPrincipal("nobody");
		Assert.assertEquals(1, r.getRetc());
		Assert.assertEquals("Principal does not exist", r.getErrMessage());
		Assert.assertEquals(4, gp.getPrincipal("other").getRetc());
		// a script that cannot be run is a lookup error, not "found"
		Assert.assertEquals(4, new GetPrinc("/nonexistent/GetPrinc.sh").getPrincipal("xyz9").getRetc());
	}

	@Test
	public void createPrincipalPassesNameAndPassword() throws Exception {
		CreatePrinc cp = new CreatePrinc(script("[ \"$1\" = ga1 ] && [ \"$2\" = 'pw$ 1' ] && exit 0\necho \"bad args\" >&2; exit 2\n").getPath());
		Assert.assertEquals(0, cp.createPrincipal("ga1", "pw$ 1").getRetc());
		SystemExecResult r = cp.createPrincipal("ga1", "other");
		Assert.assertEquals(2, r.getRetc());
		Assert.assertEquals("bad args", r.getErrMessage());
	}
}
