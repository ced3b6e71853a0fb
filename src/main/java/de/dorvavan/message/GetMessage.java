/*
 * Holds a fixed request header, the text GET followed by a newline.
 */
package de.dorvavan.message;

public class GetMessage{
	private String header = "GET\n";
	
	public String getHeader(){
		return header;
	}
}
