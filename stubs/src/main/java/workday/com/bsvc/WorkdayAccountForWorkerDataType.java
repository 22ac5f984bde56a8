// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkdayAccountForWorkerDataType", propOrder = {"userName", "sessionTimeoutMinutes", "requireNewPasswordAtNextSignIn", "password"})
public class WorkdayAccountForWorkerDataType {

    @XmlElement(name = "User_Name")
    protected String userName;

    @XmlElement(name = "Session_Timeout_Minutes")
    protected BigDecimal sessionTimeoutMinutes;

    @XmlElement(name = "Require_New_Password_at_Next_Sign_In")
    protected Boolean requireNewPasswordAtNextSignIn;

    @XmlElement(name = "Password")
    protected String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    // Unlike the wsimport-generated class, this stub has no getters for the session timeout or the
    // new-password flag, so these two values can only be set here.
    public void setSessionTimeoutMinutes(BigDecimal value) {
        this.sessionTimeoutMinutes = value;
    }

    public void setRequireNewPasswordAtNextSignIn(Boolean value) {
        this.requireNewPasswordAtNextSignIn = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}
