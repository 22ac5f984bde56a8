// Stands in for the package-info that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148S_University_Leave_Status", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148s_university_leave_status;
