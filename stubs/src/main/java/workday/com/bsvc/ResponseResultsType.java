// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseResultsType", propOrder = {"totalResults", "totalPages", "pageResults", "page"})
public class ResponseResultsType {

    @XmlElement(name = "Total_Results")
    protected BigDecimal totalResults;

    @XmlElement(name = "Total_Pages")
    protected BigDecimal totalPages;

    @XmlElement(name = "Page_Results")
    protected BigDecimal pageResults;

    @XmlElement(name = "Page")
    protected BigDecimal page;

    public BigDecimal getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(BigDecimal value) {
        this.totalResults = value;
    }

    public BigDecimal getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(BigDecimal value) {
        this.totalPages = value;
    }

    public BigDecimal getPageResults() {
        return pageResults;
    }

    public void setPageResults(BigDecimal value) {
        this.pageResults = value;
    }

    public BigDecimal getPage() {
        return page;
    }

    public void setPage(BigDecimal value) {
        this.page = value;
    }
}
