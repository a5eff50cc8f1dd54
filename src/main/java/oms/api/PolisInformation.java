/*
 * Holds the parsed sections of one card's data as public fields, one field per section.
 */
package oms.api;

public class PolisInformation {

	public CardIDInformation cardid;
	public ICCIDInformation iccid;
	public OwnerInformation owner;
	public SecurityInformation security;
	public IMOInformation imo;
}
