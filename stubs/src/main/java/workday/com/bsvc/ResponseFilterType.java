// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseFilterType", propOrder = {"page", "count"})
public class ResponseFilterType {

    @XmlElement(name = "Page")
    protected BigDecimal page;

    @XmlElement(name = "Count")
    protected BigDecimal count;

    public BigDecimal getPage() {
        return page;
    }

    public void setPage(BigDecimal value) {
        this.page = value;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal value) {
        this.count = value;
    }
}
