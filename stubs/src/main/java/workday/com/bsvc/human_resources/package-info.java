// Stands in for the Workday web-service client class that wsimport generated (package
// workday.com.bsvc.human_resources): the Human_Resources service namespace.

@XmlSchema(namespace = "urn:com.workday/bsvc/Human_Resources", elementFormDefault = XmlNsForm.QUALIFIED)
package workday.com.bsvc.human_resources;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
