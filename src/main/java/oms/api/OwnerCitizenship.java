/*
 * Holds the citizenship country code and Cyrillic name that OwnerInformation.Parse reads from its
 * 7F30 entries, and prints both.
 */
package oms.api;

public class OwnerCitizenship 
{
	public OwnerCitizenship() { }
	
	public OwnerCitizenship(String CoutryCode, String CoutryCyrillicName) {
		this.CoutryCode = CoutryCode;
		this.CoutryCyrillicName = CoutryCyrillicName;
	}
	
	public String CoutryCode;
	public String CoutryCyrillicName;
	
	void Print()
	{
		System.out.println("CoutryCode = " + CoutryCode);
		System.out.println("CoutryCyrillicName = " + CoutryCyrillicName);
	}
}
