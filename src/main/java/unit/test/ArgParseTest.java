/*
 * Checks how ArgParse splits a command-line array: "-name value" pairs become options, "--name"
 * entries become flags, and everything else becomes positional args. Each test builds a parser
 * from a literal array and queries it. throwIfUnrecognizedFlagOrOption takes the allowed flag
 * names first and the allowed option names second, and must throw IllegalArgumentException when an
 * argument is not in its list.
 */
package unit.test;

import edu.nornedor.cit.idm.util.ArgParse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class ArgParseTest extends TestCase {

    @Test
    public void noArgs() {
        String[] args = new String[0];
        ArgParse parse = new ArgParse(args);
        Assert.assertEquals(false, parse.isFlagSet("foo"));
        Assert.assertEquals(false, parse.isOptSet("foo"));
        // An option that was never given reads as null, not an empty string.
        Assert.assertEquals(null, parse.getArgForOpt("foo"));
        try {
            // The test requires NumberFormatException for an absent option rather than a default
            // such as 0.
            int num = parse.getArgForOptAsInt("foo");
            Assert.fail("got an integer when expected an exception: " + num);
        }
        catch (NumberFormatException numEx) {
            l.info("expected: " + numEx);
        }
        Assert.assertEquals(0, parse.getArgs().size());
    }

    @Test
    public void zeroLengthStringArg() {
        String[] args = {""};
        ArgParse parse = new ArgParse(args);
        Assert.assertEquals(false, parse.isFlagSet("foo"));
        Assert.assertEquals(false, parse.isOptSet("foo"));
        Assert.assertEquals(null, parse.getArgForOpt("foo"));
        try {
            int num = parse.getArgForOptAsInt("foo");
            Assert.fail("got an integer when expected an exception: " + num);
        }
        catch (NumberFormatException numEx) {
            l.info("expected: " + numEx);
        }
        // An empty string is kept as a positional arg, not dropped.
        Assert.assertEquals(1, parse.getArgs().size());
        Assert.assertEquals(true, parse.getArgs().contains(""));
    }

    @Test
    public void argIsNotNumber() {
        // "foo" is taken as the value of -limit even though it is not numeric, so no positional
        // args remain and the error shows up only when the value is read as an int.
        String[] args = {"-limit", "foo"};
        ArgParse parse = new ArgParse(args);
        try {
            int num = parse.getArgForOptAsInt("limit");
            Assert.fail("got an integer when expected an exception: " + num);
        }
        catch (NumberFormatException numEx) {
            l.info("expected: " + numEx);
        }
        Assert.assertEquals(0, parse.getArgs().size());
    }

    @Test
    public void unrecognizedFlag() {
        String[] args = {"--good-flag", "--bad-flag"};
        ArgParse parse = new ArgParse(args);
        try {
            // The allowed option list is empty, so only the flag list decides; "--bad-flag" is
            // missing from it.
            parse.throwIfUnrecognizedFlagOrOption(Arrays.asList("good-flag"), new ArrayList<String>());
            Assert.fail("didn't get an expected exception");
        }
        catch (IllegalArgumentException iae) {
            l.info("expected: " + iae);
        }
    }

    @Test
    public void unrecognizedArg() {
        String[] args = {"-good-arg", "foo", "-bad-arg", "bar"};
        ArgParse parse = new ArgParse(args);
        try {
            // The lists are mirrored from the flag test: no flags are allowed, and "-bad-arg" is
            // missing from the option list.
            parse.throwIfUnrecognizedFlagOrOption(new ArrayList<String>(), Arrays.asList("good-arg"));
            Assert.fail("didn't get an expected exception");
        }
        catch (IllegalArgumentException iae) {
            l.info("expected: " + iae);
        }
    }

    @Test
    public void allKinds() {
        try {
            String[] args = {"-propertyfile", "foo.properties", "-limit", "50", "-term", "1234", "--no-postal", "arg1", "arg2"};
            ArgParse parse = new ArgParse(args);
            // Allowed names absent from args ("didntuse", "alsodidntuse") cause no exception; only
            // names present but unlisted do.
            parse.throwIfUnrecognizedFlagOrOption(Arrays.asList("no-postal", "didntuse"), Arrays.asList("propertyfile", "limit", "term", "alsodidntuse"));
            Assert.assertEquals(true, parse.isOptSet("propertyfile"));
            Assert.assertEquals("foo.properties", parse.getArgForOpt("propertyfile"));
            Assert.assertEquals(true, parse.isOptSet("limit"));
            // The value "50" is converted to int 50, while "1234" for term is read back as a
            // string.
            Assert.assertEquals(50, parse.getArgForOptAsInt("limit"));
            Assert.assertEquals(true, parse.isOptSet("term"));
            Assert.assertEquals("1234", parse.getArgForOpt("term"));
            Assert.assertEquals(true, parse.isFlagSet("no-postal"));
            // "--no-postal" takes no value, so "arg1" and "arg2" after it stay positional.
            Assert.assertEquals(2, parse.getArgs().size());
            Assert.assertEquals(true, parse.getArgs().contains("arg1"));
            Assert.assertEquals(true, parse.getArgs().contains("arg2"));
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

}
