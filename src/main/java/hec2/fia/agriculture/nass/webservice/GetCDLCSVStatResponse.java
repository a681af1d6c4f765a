package hec2.fia.agriculture.nass.webservice;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnURL" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"returnURL"
})
@XmlRootElement(name = "GetCDLStatResponse")
public class GetCDLCSVStatResponse {

	// Bound to the returnURL element. JAXB fills it when a GetCDLStatResponse document is
	// unmarshalled.
	@XmlElement(required = true)
	@XmlSchemaType(name = "anyURI")
	protected String returnURL;

	/**
	 * Gets the value of the returnURL property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getReturnURL() {
		return returnURL;
	}

	/**
	 * Sets the value of the returnURL property.
	 *
	 * @param value allowed object is {@link String }
	 *
	 */
	public void setReturnURL(String value) {
		this.returnURL = value;
	}

	// Each call downloads the CSV at returnURL again. All rows are read into memory before
	// returning, so the iterator still works after the reader is closed.
	public Iterator<String[]> parseReturnValues() throws IOException {
		URL url = new URL(returnURL);
		InputStream openStream = url.openStream();
		try (CSVReader reader = new CSVReader(new InputStreamReader(openStream))) {
			List<String[]> readAll = reader.readAll();
			return readAll.iterator();
		}
	}

}
