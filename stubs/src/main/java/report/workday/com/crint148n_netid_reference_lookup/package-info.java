// Stands in for the package-info that wsimport generated from the CRINT148N_NetID_Reference_Lookup report WSDL.
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:com.workday.report/CRINT148N_NetID_Reference_Lookup", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package report.workday.com.crint148n_netid_reference_lookup;
