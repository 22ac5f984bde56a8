// Stands in for the package-info that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148H-Supervisory-Organizations", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148h_supervisory_organizations;
