package hec2.fia.agriculture.nass.webservice;

import hec2.fia.agriculture.nass.ProgressPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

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
@XmlRootElement(name = "GetCDLFileResponse")
public class GetCDLFileResponse {

	// Bound to the returnURL element. JAXB fills it when a GetCDLFileResponse document is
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

	// Streams the file at returnURL into a new temp .tif file. Returns null when pm reports a
	// cancel, so callers must check for null. pm may be null, which means no progress updates and
	// no cancel.
	public File getCDLFile(ProgressPublisher pm) throws IOException {
		InputStream inputStream = null;
		OutputStream os = null;
		try {
			URL url = new URL(returnURL);
			URLConnection openConnection = url.openConnection();
			inputStream = openConnection.getInputStream();
			File tempFile = File.createTempFile("NASS" + System.currentTimeMillis(), ".tif");
			os = new FileOutputStream(tempFile);
			// With 20048-byte reads, the progress message every 100 reads comes at most about
			// every 2 MB.
			byte[] byteData = new byte[20048];
			int totalBytes = 0;
			int numBytesRead;
			int numReadAttempts = 0;
			while ((numBytesRead = inputStream.read(byteData)) >= 0) {
				//test to see if we want to cancel this
				if (pm != null) {
					if (pm.isCanceled()) {
						// The finally block still closes both streams on this early return.
						return null;
					}
				}

				os.write(byteData, 0, numBytesRead);
				totalBytes += numBytesRead;
				numReadAttempts++;
				if (numReadAttempts % 100 == 0) {
					final String msg = String.format("Total Number of Bytes Downloaded: %s", Integer.toString(totalBytes));
					if (pm != null) {
						// The total size is not known, so mid-download progress stays fixed at 50
						// and jumps to 100 at the end.
						pm.setProgress(50, msg);
					}
					System.out.println(msg);
				}
			}
			final String msg = String.format("Total Number of Bytes Downloaded: %s", Integer.toString(totalBytes));
			if (pm != null) {
				pm.setProgress(100, msg);
			}
			System.out.println(msg);
			return tempFile;
		} catch (MalformedURLException ex) {
			Logger.getLogger(GetCDLFileResponse.class.getName()).log(Level.SEVERE, null, ex);
			throw new IOException(ex.getMessage(), ex);
		} finally {
			// if we exit early, these will be active
			if (os != null) {
				os.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
}
