package oms.api;

/**
 * Root tag of each card file; PolisCardAPI compares the first byte read against them.
 */
public class OmsTlvTags {
	final static int ICCIDInformation = 0x60;
	final static int CardIdInformation = 0x61;
	final static int OwnerInformation = 0x62;
	final static int SecurityInformation = 0x30;
	final static int CurrentIMOInformation = 0x64;
}
