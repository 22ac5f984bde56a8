// Stands in for the package-info that wsimport generated from the CRINT148E-Worker-EmployeeID-Changes report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148E-Worker-EmployeeID-Changes", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148e_worker_employeeid_changes;
