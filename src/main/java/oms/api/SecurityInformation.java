/*
 * Keeps a card's security section as raw bytes and can print it as hex. GetCertificateFromTlvdata
 * walks the TLV tree with TLVHelper tag chains and passes the certificate element it finds to the
 * platform X.509 certificate factory.
 */
package oms.api;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import oms.utils.HexString;
import oms.utils.TLVHelper;

public class SecurityInformation {

	byte[] data;
	
	public void Parse(byte[] data)
	{
		this.data = data;
	}
		
	public void Print()
	{
		System.out.println("data = " + HexString.hexify(data));
	}
	
	X509Certificate GetCertificateFromTlvdata(byte[] data)
	{
		String s_data = HexString.hexify(data);
		
		// Разбираем параметрический TLV - по тегу A0 30
		String tag_30 = TLVHelper.GetTagByChain(s_data, "A0 30");
		
		// Получаем значение внутреннего TLV
		String version = TLVHelper.GetTagValueByChain(tag_30, "02");
		
		// Получаем тип алгоритма сертификата
		String algorithm = TLVHelper.GetTagValueByChain(tag_30, "31 30 06");
		byte[] b_algorithm = HexString.parseHexString(algorithm);
		
		// Получаем тег A0 30 - сам сертификат
		String s_certificate = TLVHelper.GetTagByChain(tag_30, " A0 30");
		byte[] certificate = HexString.parseHexString(s_certificate);
		
		X509Certificate cert = null; 
		
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificate));
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		
		return cert;
	}
}
