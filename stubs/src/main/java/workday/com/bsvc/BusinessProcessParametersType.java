// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessProcessParametersType", propOrder = {"autoComplete", "runNow", "commentData"})
public class BusinessProcessParametersType {

    @XmlElement(name = "Auto_Complete")
    protected Boolean autoComplete;

    @XmlElement(name = "Run_Now")
    protected Boolean runNow;

    @XmlElement(name = "Comment_Data")
    protected BusinessProcessCommentDataType commentData;

    public void setAutoComplete(Boolean value) {
        this.autoComplete = value;
    }

    public void setRunNow(Boolean value) {
        this.runNow = value;
    }

    public void setCommentData(BusinessProcessCommentDataType value) {
        this.commentData = value;
    }
}
