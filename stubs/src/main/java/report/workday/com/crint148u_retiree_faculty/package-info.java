// Stands in for the package-info that wsimport generated from the CRINT148U_Retiree_Faculty report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148U_Retiree_Faculty", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148u_retiree_faculty;
