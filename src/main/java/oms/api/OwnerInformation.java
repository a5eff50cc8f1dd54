/*
 * Decodes the card owner's record from the TLV bytes read off the card. Parse pulls each string
 * and date by its own tag, builds an OwnerCitizenship from the two 7F30 entries and an OwnerPhoto
 * from the two 7F40 entries. Print writes the fields out, with dates as dd.MM.yyyy.
 */
package oms.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oms.utils.TLVHelper;

public class OwnerInformation 
{
	public String PolicyNumber;
	public String Identity_1;
	public String Identity_2;
	public String Identity_3;
	public byte Sex;
	public Date    BirthDate;
	public OwnerCitizenship Citizenship;
	public String SNILS;
	public Date    ExpireDate;
	public String BirthPlace;
	public Date    IssueDate;
	public OwnerPhoto Photo;
	
	public void Parse(byte[] tlv_binary)
	{
		PolicyNumber   = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F26");
		Identity_1     = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F21");
		Identity_2     = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F22");
		Identity_3     = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F23");
		Sex            = TLVHelper.ParseTlvAsByte(tlv_binary, "5F25");
		BirthDate      = TLVHelper.ParseTlvAsDate(tlv_binary, "5F24");
		String countryCode = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "7F30 5F31");
		String countryName = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "7F30 5F32");
		Citizenship = new OwnerCitizenship(countryCode, countryName);		
		SNILS = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F27");		
		ExpireDate = TLVHelper.ParseTlvAsDate(tlv_binary, "5F28");		
		BirthPlace = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F29");		
		IssueDate = TLVHelper.ParseTlvAsDate(tlv_binary, "5F2A");	
		
		// Image type and photo bytes are kept together in OwnerPhoto, and Print does not output
		// them.
		byte image_type = TLVHelper.ParseTlvAsByte(tlv_binary, "7F40 5F41");
		byte[] photo = TLVHelper.ParseTlvAsByteArray(tlv_binary, "7F40 5F42");
		
		Photo = new OwnerPhoto(image_type, photo);
	}
	
	void Print()
	{
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

		System.out.println("PolicyNumber = " + PolicyNumber);
		System.out.println("Identity_1 = " + Identity_1);
		System.out.println("Identity_2 = " + Identity_2);
		System.out.println("Identity_3 = " + Identity_3);
		// Sex is shown as its number plus a label: 1 and 2 map to the two named values, and any
		// other value maps to "uncertain".
		System.out.println(String.format("Sex = %d (%s)", Sex, Sex == 1 ? "Male" : (Sex == 2 ? "Famale" : "uncertain")));
		System.out.println("BirthDate = " + df.format(BirthDate));
		System.out.println("Citizenship:");
		Citizenship.Print();
		
		System.out.println("SNILS = " + SNILS);
		// Of the three dates, only ExpireDate is null-checked; BirthDate and IssueDate are
		// formatted directly, so Print expects Parse to have found them.
		System.out.println("ExpireDate = " + (ExpireDate != null ? df.format(ExpireDate) : " is missed"));
		System.out.println("BirthPlace = " + BirthPlace);
		System.out.println("IssueDate = " + df.format(IssueDate));
	}	
}
