/*
 * Decodes the issuer code (tag 41) and issuer data (tag 42) from a TLV blob, and prints them with
 * the data shown as hex.
 */
package oms.api;

import oms.utils.HexString;
import oms.utils.TLVHelper;

public class ICCIDInformation 
{
	public byte   IssuerCode;
	public byte[] IssuerData;

	public void Parse(byte[] tlv_binary)
	{
		IssuerCode   = TLVHelper.ParseTlvAsByte(tlv_binary, "41");
		IssuerData = TLVHelper.ParseTlvAsByteArray(tlv_binary, "42");
	}

	void Print()
	{
		System.out.println(String.format("IssuerCode = %02X", IssuerCode));
		System.out.println("IssuerData = " + HexString.hexify(IssuerData));
	}

}
