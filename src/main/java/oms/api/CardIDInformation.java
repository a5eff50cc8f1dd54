/*
 * Holds the card identification fields decoded from a TLV blob. Parse fills each field from its
 * own tag, 51 through 55, and Print writes them to standard output with byte arrays shown as hex.
 */
package oms.api;

import oms.utils.HexString;
import oms.utils.TLVHelper;

public class CardIDInformation 
{
	public byte[] SerialNumber;
	public byte   CardType;
	public short  CardVersion;
	public byte[] InstitutionID;
	public byte[] AdditionalInfo;
	
	public void Parse(byte[] tlv_binary)
	{
		SerialNumber    = TLVHelper.ParseTlvAsByteArray(tlv_binary, "51");
		CardType        = TLVHelper.ParseTlvAsByte(tlv_binary, "52");
		CardVersion     = TLVHelper.ParseTlvAsShort(tlv_binary, "53");
		InstitutionID   = TLVHelper.ParseTlvAsByteArray(tlv_binary, "54");		
		AdditionalInfo  = TLVHelper.ParseTlvAsByteArray(tlv_binary, "55");	
		
	}
	
	public void Print()
	{
		System.out.println("SerialNumber = " + HexString.hexify(SerialNumber));
		// %02X on a byte prints two unsigned hex digits, so a CardType of (byte) 0x8A prints as
		// 8A.
		System.out.println(String.format("CardType = %02X", CardType));
		System.out.println(String.format("CardVersion = %04X", CardVersion));
		System.out.println("InstitutionID = " + HexString.hexify(InstitutionID));
		System.out.println("AdditionalInfo = " + HexString.hexify(AdditionalInfo));
	}
}
