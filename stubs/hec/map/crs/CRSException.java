/*
 * Stand-in for HEC's own CRS library (hec.map.crs), which is not served: the error of its calls.
 */
package hec.map.crs;

public class CRSException extends Exception
{
	public CRSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
