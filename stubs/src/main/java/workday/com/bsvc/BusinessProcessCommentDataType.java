// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessProcessCommentDataType", propOrder = {"comment"})
public class BusinessProcessCommentDataType {

    @XmlElement(name = "Comment")
    protected String comment;

    public void setComment(String value) {
        this.comment = value;
    }
}
