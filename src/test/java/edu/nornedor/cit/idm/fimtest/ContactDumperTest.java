package edu.nornedor.cit.idm.fimtest;

import static org.junit.Assert.*;

import org.junit.Test;

import jobs.JobRun;

/** ContactDumper, as its main runs it, on the sample people. */
public class ContactDumperTest {
	@Test
	public void printsTheContactAddressesOfTheNetid() throws Exception {
		try (JobRun job = new JobRun().sample()) {
			assertEquals(job.out, 0, job.run(null, ContactDumper.class, job.settings("Provisioning.properties"), "abc123"));
			assertTrue(job.out, job.out.endsWith("\nabc123:alice.cooper@home.example\n"));
		}
	}
}
