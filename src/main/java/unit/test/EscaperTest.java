package unit.test;

import edu.nornedor.cit.idm.util.Escaper;

import org.junit.Assert;
import org.junit.Test;

public class EscaperTest extends TestCase {

	@Test
	public void escapeHtml_noXss() {
		Assert.assertEquals("nothing here", Escaper.escapeHtml("nothing here"));
		Assert.assertEquals("Foo here", Escaper.escapeHtml("Foo here"));
	}

	@Test
	public void escapeHtml_escapem() {
		Assert.assertEquals("c iff a &gt; b", Escaper.escapeHtml("c iff a > b"));
		Assert.assertEquals("A&amp;S", Escaper.escapeHtml("A&S"));
		// Already-escaped entities are escaped again, so "&amp;" becomes "&amp;amp;". Each value
		// should pass through escapeHtml only once.
		Assert.assertEquals("&amp;amp;", Escaper.escapeHtml("&amp;"));
		Assert.assertEquals("&lt;/div&gt;&lt;/div&gt;", Escaper.escapeHtml("</div></div>"));
		Assert.assertEquals("&lt;script&gt;alert('foo');&lt;/script&gt;", Escaper.escapeHtml("<script>alert('foo');</script>"));
		Assert.assertEquals("foo&quot; onError=&quot;alert('foo');", Escaper.escapeHtml("foo\" onError=\"alert('foo');"));
	}

	@Test
	public void escapeHtml_preserveWhitespace() {
		Assert.assertEquals("  ", Escaper.escapeHtml("  "));
		// null comes back as null and empty stays empty. Whitespace, including newlines and tabs,
		// is kept unchanged.
		Assert.assertEquals(null, Escaper.escapeHtml(null));
		Assert.assertEquals("", Escaper.escapeHtml(""));
		Assert.assertEquals("  foo ", Escaper.escapeHtml("  foo "));
		Assert.assertEquals("\n\n\nfoo", Escaper.escapeHtml("\n\n\nfoo"));
		Assert.assertEquals(" \r\n\t", Escaper.escapeHtml(" \r\n\t"));
	}
	
	@Test
	public void escapeHtml_dontEscapeSingleQuotesOrItBreaksIE() {
		// Single quotes are left as they are while double quotes become &quot;. Escaped text is
		// therefore protected only inside double-quoted attributes.
		Assert.assertEquals("Alex's", Escaper.escapeHtml("Alex's"));
	}

}
