// Stands in for the package-info that wsimport generated from the CRINT148J-Worker-Data report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148J-Worker-Data", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148j_worker_data;
