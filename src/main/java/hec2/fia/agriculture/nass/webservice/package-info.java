/**
 * Sets the CDL service XML namespace for all response classes here.
 */
@XmlSchema(namespace = "http://cropscape.csiss.gmu.edu/CDLService/")
package hec2.fia.agriculture.nass.webservice;

import javax.xml.bind.annotation.XmlSchema;
