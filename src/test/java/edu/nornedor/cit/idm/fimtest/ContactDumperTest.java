package edu.nornedor.cit.idm.fimtest;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.Standins;

/** ContactDumper, as its main runs it, on the sample people. */
public class ContactDumperTest {
	@Test
	public void printsTheContactAddressesOfTheNetid() throws Exception {
		File settings = File.createTempFile("contacts", ".properties");
		Standins.idm("contacts").store(new FileOutputStream(settings), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ContactDumper me = new ContactDumper();
		me.setStream(new PrintStream(out, true));
		me.setPropertiesFile(settings.getPath());
		me.dumpByNetid("abc123");
		assertEquals("abc123:alice.cooper@home.example\n", out.toString());
	}
}
