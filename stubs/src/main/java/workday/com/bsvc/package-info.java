// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// the schema namespace of the Workday data types.

@XmlSchema(namespace = "urn:com.workday/bsvc", elementFormDefault = XmlNsForm.QUALIFIED)
package workday.com.bsvc;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
