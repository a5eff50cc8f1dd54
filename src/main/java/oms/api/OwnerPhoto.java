/*
 * Carries the owner's photo bytes together with their image type code.
 */
package oms.api;

public class OwnerPhoto {

	public OwnerPhoto() {
		
	}
	
	public OwnerPhoto(byte image_type, byte[] photo) {
		this.image_type = image_type;
		this.photo = photo;
	}
	
	public byte image_type;
	public byte[] photo;
}
