// Stands in for the package-info that wsimport generated from the CRINT148D-Worker-Data-Changes report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148d_worker_data_changes;
