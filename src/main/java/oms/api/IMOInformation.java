/*
 * Decodes the insurer record read from the card. Parse takes two strings and two dates by tag,
 * then wraps the signature and certificate found under the 7F60 tag strings into an
 * IMOInformationEDS. Print writes everything out and hands that pair to EDS.Print.
 */
package oms.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oms.utils.TLVHelper;

public class IMOInformation 
{
	public IMOInformation() { }
	
	 public String OGRN;
	 public String OKATO;
	 public Date     InsuranceStartDate;
	 public Date     InsuranceExpireDate;
	 public IMOInformationEDS EDS;

	public void Parse(byte[] tlv_binary)
	{
		OGRN   = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F51");
		OKATO     = TLVHelper.ParseTlvAsUTF8String(tlv_binary, "5F52");
		InsuranceStartDate   = TLVHelper.ParseTlvAsDate(tlv_binary, "5F53");
		InsuranceExpireDate  = TLVHelper.ParseTlvAsDate(tlv_binary, "5F54");
		
		byte[] Signature   = TLVHelper.ParseTlvAsByteArray(tlv_binary, "7F60 5F61");
		byte[] Certificate   = TLVHelper.ParseTlvAsByteArray(tlv_binary, "7F60 5F62");
		
		EDS = new IMOInformationEDS(Certificate, Signature);		
	}
	
	public void Print()
	{	
		System.out.println("OGRN = " + OGRN);
		System.out.println("OKATO = " + OKATO);
		
		System.out.println("InsuranceStartDate = " + GetPrintDateValue(InsuranceStartDate));
		System.out.println("InsuranceExpireDate = " + GetPrintDateValue(InsuranceExpireDate));

		System.out.println("EDS: ");
		// EDS is assigned only in Parse, so Print must come after Parse.
		EDS.Print();
	}
	
	/**
	 * Formats a date as dd.MM.yyyy; a null date yields the text " is missed" instead of an
	 * exception.
	 */
	public String GetPrintDateValue(Date val)
	{
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		return  val != null ?df.format(val) : " is missed";			
	}

}
