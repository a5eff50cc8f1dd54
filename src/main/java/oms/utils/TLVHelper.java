/*
 * Finds elements in BER-TLV data by a chain of tags and converts their values to strings, bytes,
 * dates and shorts. A chain such as "A0 30" means: find A0, then find 30 inside it. Each step
 * rebuilds a TLV from the whole element found by the step before. The String overloads convert hex
 * text to bytes and back around the byte overloads. A missing tag gives null, or 0 for the byte
 * and short parsers.
 */
package oms.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oms.utils.tlv.TLV;
import oms.utils.tlv.Tag;

public class TLVHelper {

	// -------------------------------------------
	// Функции разбора TLV структур

	public static String GetTagByChain(String tlv_string, String chain) {

		//Parse tlv_string
		byte[] tlv_bytes = HexString.parseHexString(tlv_string);

		//Parse chain
		List<byte[]> tags = stringChainToByteArrayList(chain);

		//GetTag
		byte[] val = GetTagByChain(tlv_bytes, tags);

		return val != null?HexString.hexify(val):null;
	}

	/**
	 * Each step searches the current element with findTag and keeps the found element with its tag
	 * and length, not just its value. An empty chain returns the input unchanged.
	 */
	public static byte[] GetTagByChain(byte[] tlv_binary, List<byte[]> tags_chain) {

		byte[] current_data = tlv_binary;

		for(byte[] b_tag : tags_chain)
		{
			// сформировали tlv и тэг из кусков...
			TLV tlv = new TLV(current_data); 				
			Tag tag = new Tag(b_tag);

			// попытались получить по цепочке внутренний тег...
			TLV tlv_cursor = tlv.findTag(tag, null);					

			if(tlv_cursor == null)
			{
				return null;					
			}

			// преобразуем в бинарный вид внутренний тег - и идем на следующий цикл
			current_data = tlv_cursor.toBinary();
		}

		return current_data;
	}
	
	/**
	 * Does the same lookup, then strips the tag and length from the final element.
	 */
	public static byte[] GetTagValueByChain(byte[] tlv_binary, List<byte[]> tags_chain) {
		byte[] 	tlv_tag = GetTagByChain(tlv_binary, tags_chain);
		
		if(tlv_tag == null)
		{
			return null;
		}
		
		return GetTlvValue(tlv_tag);
	}

	public static String GetTagValueByChain(String tlv_string, String tags_chain) {
		String 	tlv_tag = GetTagByChain(tlv_string, tags_chain);
		
		if(tlv_tag == null)
		{
			return null;
		}
		
		return GetTlvValue(tlv_tag);
	}
	
	public static List<byte[]> stringChainToByteArrayList(String chain)
	{
		// Splits on single spaces and skips empty pieces, so " A0  30" gives the two tags A0 and
		// 30.
		String[] s_tags = chain.split(" ");
		List<byte[]> tags = new ArrayList<byte[]>();

		for(int i = 0; i < s_tags.length; i++) {
			String s_tag = s_tags[i].trim();				
			if(s_tag == null || s_tag.length() <= 0) {
				continue;
			}					
			byte[] b_tag =  HexString.parseHexString(s_tag);
			tags.add(b_tag);
		}
		
		return tags;
		
	}

	public static String GetTlvValue(String tlv_string)
	{
		byte[] tlv_binary = HexString.parseHexString(tlv_string);

		byte[] data = GetTlvValue(tlv_binary);

		return HexString.hexify(data);
	}

	public static byte[] GetTlvValue(byte[] tlv_binary)
	{
		TLV tlv = new TLV(tlv_binary);
		return tlv.valueAsByteArray();
	}

	// Номер тега - младшие 5 бит
	public static int GetTlvTagNumber(int tag)
	{
		// Expects the tag as a value from 0 to 255; for example, 0xA0 & 0x1F = 0.
		return tag & 0x1f;
	}

	// Класс тега - старшие биты
	public static byte GetTlvTagClass(int tag)
	{
		// For example, 0xA0 (160) >> 6 = 2, the context-specific class.
		return (byte)(tag >> 6);
	}

	// Получение признака того, что тэг является составным
	public static boolean GetTlvTagIsConstructed(int tag)
	{				 						
		// Bit 0x20 marks a constructed tag, so 0xA0 gives true and 0x02 gives false.
		return (tag & 0x20) != 0;
	}

	// -------------------------------------------------------
	// функции привода данных в различные типы
	public static String ParseTlvAsUTF8String(byte[] tlv_binary, String chain)
	{
		String val = null;
		byte[] tag_val =  GetTagValueByChain(tlv_binary, stringChainToByteArrayList(chain));
		
		if(tag_val == null) {
			return null;
		}
		
		try {
			val =  new String(tag_val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}				
		
		return val;		
	}
	
	public static byte ParseTlvAsByte(byte[] tlv_binary, String chain)
	{
		byte[] tag_val =  GetTagValueByChain(tlv_binary, stringChainToByteArrayList(chain));		
		// Returns 0 both for a missing tag and for a value that is not exactly one byte, so
		// neither case can be told apart from a stored zero.
		return tag_val != null && tag_val.length == 1 ? tag_val[0] : 0;
	}
	
	public static byte[] ParseTlvAsByteArray(byte[] tlv_binary, String chain)
	{
		return GetTagValueByChain(tlv_binary, stringChainToByteArrayList(chain));
	}
	
	public static Date ParseTlvAsDate(byte[] tlv_binary, String chain)
	{
		byte[] tag_val =  GetTagValueByChain(tlv_binary, stringChainToByteArrayList(chain));
		
		if(tag_val == null) {
			return null;
		}
		
		String s_tag_val =  HexString.hexify(tag_val); 
		
		// Each byte's two hex digits are read as decimal digits, so the value must be four bytes
		// that form the eight characters ddMMyyyy. Separators from hexify are removed first.
		s_tag_val = s_tag_val.replace(" ", "");
		
		SimpleDateFormat parserSDF=new SimpleDateFormat("ddMMyyyy");
		Date val = null;
		
		try {
			// A value that fails to parse prints a stack trace and gives null.
			val = parserSDF.parse(s_tag_val);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return val;		
	}

	public static short ParseTlvAsShort(byte[] tlv_binary, String chain)
	{
		byte[] tag_val =  GetTagValueByChain(tlv_binary, stringChainToByteArrayList(chain));
				
		short val = 0;
		
		if(tag_val != null && tag_val.length == 2)
		{
			// Exactly two bytes are read little-endian, so 34 12 gives 0x1234 = 4660. Any other
			// length gives 0.
			val = ByteBuffer.wrap(tag_val).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}
		
		return val;		
	}

}
