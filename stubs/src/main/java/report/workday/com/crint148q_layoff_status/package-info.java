// Stands in for the package-info that wsimport generated from the CRINT148Q_Layoff_Status report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148Q_Layoff_Status", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148q_layoff_status;
