// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q report WSDL.
package report.workday.com.crint148q;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectionType", propOrder = {"correctedDateTimeStamp", "comments"})
public class CorrectionType {

    @XmlElement(name = "Corrected_Date_Time_Stamp")
    protected XMLGregorianCalendar correctedDateTimeStamp;
    @XmlElement(name = "Comments")
    protected List<CommentObjectType> comments;

    public XMLGregorianCalendar getCorrectedDateTimeStamp() {
        return correctedDateTimeStamp;
    }

    public void setCorrectedDateTimeStamp(XMLGregorianCalendar value) {
        this.correctedDateTimeStamp = value;
    }

    public List<CommentObjectType> getComments() {
        if (comments == null) {
            comments = new ArrayList<CommentObjectType>();
        }
        return this.comments;
    }
}
