/*
 * Pairs the certificate and signature bytes taken from the card's insurer record, and prints both
 * as hex.
 */
package oms.api;

import oms.utils.HexString;

public class IMOInformationEDS {

	public IMOInformationEDS() {
	}
	
	public IMOInformationEDS(byte[] certificate, byte[] signature) 
	{
		Certificate = certificate;
		Signature = signature;
	}
	
	public byte[] Certificate;
	public byte[] Signature;
	
	public void Print()
	{
		System.out.println("Certificate = " + HexString.hexify(Certificate));
		System.out.println("Signature = " + HexString.hexify(Signature));
	}
}
