/*
 * Tests password rules from the password package. One method splits a display name on separator
 * characters. Others pass a PasswordInfo to PasswordNoNameRule or PasswordSequenceRule, and the
 * rest call StrengthCheck with a netid, password and display name against a dictionary file at a
 * fixed absolute path. Outcomes are logged through the class's commons-logging Log and checked
 * with JUnit assertions.
 */
package unit.test;

import edu.nornedor.cit.idm.password.PasswordInfo;
import edu.nornedor.cit.idm.password.PasswordNoNameRule;
import edu.nornedor.cit.idm.password.PasswordSequenceRule;
import edu.nornedor.cit.idm.password.StrengthCheck;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PasswordTest {
    private final Log l = LogFactory.getLog(this.getClass());

    public void regEx() {
        boolean bPass = true;
        String sPwd ="Ardon*1804";
        String sDisplayName ="Start.Dot Space-Dash,Comma_Underscore#Hash\tTab Space-Dash Space";
        // Character class of whitespace, comma, hash, underscore, dot and dash; the sample name
        // splits into Start, Dot, Space, Dash, Comma, Underscore, Hash, Tab, Space, Dash, Space.
        String sRegEx = "[\\s,#_\\.\\-]";
        String[] sParts = sDisplayName.split(sRegEx);
        for (int i = 0; i < sParts.length; i++)
            l.info(sParts[i]);
        Assert.assertTrue(bPass);
    }

    @Test
    public void superAdNameCheck() {
        // "Tab" starts the password and is also one of the split parts of the display name, yet
        // the test requires verifyPassword to return true; the rule's message is logged only when
        // it does not.
        String sPwd ="Tab*2948-47";
        String sDisplayName ="Start.Dot Space-Dash,Comma_Underscore#Hash\tTab Space-Dash Space";
        PasswordInfo p = new PasswordInfo();
        p.setPassword(sPwd);
        p.setDisplayName(sDisplayName);
        PasswordNoNameRule nn = new PasswordNoNameRule();
        boolean bPass = nn.verifyPassword(p);
        l.info("Passes: " + bPass);
        if (!bPass)
            l.info(nn.getMessage());
        Assert.assertTrue(bPass);
    };

    @Test
    public void isPasswordStrong() {
        String sNetId = "tst102";
        String sPwd ="6gak-ShaB-Barre";
        String sFirstName ="Boxcar";
        String sLastName ="Willie";
        String sDisplayName ="Robin Lee Sample";
        String sDictionaryPath = "/app/dictionary/dict-eng-small-5plus.txt";
        boolean bResult = false;

        StrengthCheck sc = new StrengthCheck();
        sc.setDictionaryFile(sDictionaryPath);
        try {
            boolean bPass = sc.isPasswordStrong(sNetId, sPwd, sDisplayName);
            l.info("Passes: " + bPass);
            // Set as soon as isPasswordStrong returns, whatever bPass is, so the assertion checks
            // only that no exception was thrown.
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    public void checkPassword() {
        String sPwd ="Zzyz56*K9-K.-";
        PasswordInfo pw = new PasswordInfo();
        pw.setPassword(sPwd);
        PasswordSequenceRule seqRule = new PasswordSequenceRule();
        // Both options are set before verifyPassword; the result is only logged, with the rule's
        // message replacing the pass text on failure.
        seqRule.ignoreCase();
        seqRule.matchBackwards();
        boolean bReturn = seqRule.verifyPassword(pw);
        String sMsg = "Pwd passes: " + sPwd;
        if(!bReturn)
            sMsg = seqRule.getMessage();
        l.info(sMsg);
    }

    @Test
    public void checkManyPasswords() {
        String netid="tst101";
        String name="Morgan Example";
        String good[] = {"mANs28S&8d23hduyADS7a", "The quick brown fox jumped 0ver the lazy Dog?"};
        // Each entry here must be rejected; the last two embed the netid and the first word of
        // name, which is "Morgan".
        String bad[] = {"", " ", "aaaaaaaaaaa", "12345abcdefABCDEF!", "j2b5mydb3itb23d", "H2Gs9::", "56Transcendent@",
            "This would be g00d Except that it contains "+netid+".", "This would be g00d Except that it contains "+name.split(" ")[0]+"."};
        StrengthCheck checker = new StrengthCheck();
        checker.setDictionaryFile("/app/dictionary/dict-eng-small-5plus.txt");
        for(String goodPw : good) {
            boolean pass = false;
            Exception ex = null;
            try {
                pass = checker.isPasswordStrong(netid, goodPw, name);
            } catch (Exception e) {
                pass = false;
                ex = e;
            }
            l.info("checking good password: "+pass+" : "+goodPw+" : "+ex);
            Assert.assertTrue("checking good password: "+goodPw+": "+ex, pass);
        }
        for(String badPw : bad) {
            boolean pass = false;
            Exception ex = null;
            // An exception leaves pass false, so a throwing check satisfies the !pass assertion
            // here, while in the good-password loop it fails with the exception in the message.
            try {
                pass = checker.isPasswordStrong(netid, badPw, name);
            } catch (Exception e) {
                pass = false;
                ex = e;
            }
            l.info("checking bad password: "+pass+" : "+badPw+" : "+ex);
            Assert.assertTrue("checking bad password: "+badPw+": "+ex, !pass);
        }
    };
}
