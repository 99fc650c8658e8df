package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Utility class to encode a regular (J2ME) javax.microedition.lcdui.Image into a 24 bit BMP image.
 */

public final class BmpEncoder {

	/**
	 * Converts an Image into a complete 24-bit BMP file held in memory. Alpha is dropped.
	 */
	public static byte[] toBmp(Image image) {
		
		final int[] pixels;
		final int rows;
		final int cols;
		{
			int w = image.getWidth();
			int h = image.getHeight();
			rows = h;
			cols = w;
			pixels = new int[w * h];
			image.getRGB(pixels, 0 /* offset */, w /* scanlength */, 0 /* x */, 0 /* y */, w /* width */, h /* height */);
		}
		
		// Each BMP row has to be a multiple of 4 bytes. For example, 5 columns give 15 bytes plus
		// 1 byte of padding.
		final int padding = (4-((cols*3)%4))%4;
		final int bmpPixelsLen = rows * (padding+cols*3);
		// 54 is the 14-byte file header plus the 40-byte info header.
		final int fileLen = 54 + bmpPixelsLen;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(fileLen);
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			// BMPv3 header
			dos.writeByte(0x42); // 'B'
			dos.writeByte(0x4d); // 'M'
			
			// DataOutputStream writes big-endian, and BMP needs little-endian, so values are
			// byte-swapped first.
			dos.writeInt(reverseInt(fileLen));
			
			dos.writeInt(0); // 4 bytes of reserved stuff; must be 0s
			
			dos.writeInt(reverseInt(54)); // offset of the pixel data
			
			// v3 bitmap header
			dos.writeInt(reverseInt(40)); // sizeof(this)
			
			dos.writeInt(reverseInt(cols));
			// A positive height means rows are stored bottom-up, which is why the loop runs
			// backwards.
			dos.writeInt(reverseInt(rows));
			
			dos.writeShort(reverseShort((short)1)); // color planes
			
			dos.writeShort(reverseShort((short)24)); // bits per pixel
			
			dos.writeInt(0); // BI_RGB
			
			// this is 0 when BI_RGB
			dos.writeInt(0); // image size
			
			dos.writeInt(0); // horizontal pixels/meter
			
			dos.writeInt(0); // vertical pixels/meter
			
			dos.writeInt(0); // colors in palette
			
			dos.writeInt(0); // important colors
			
			// write the bitmap
			for (int i = rows - 1; i >= 0; i--) { // backwards
				for (int j = 0; j < cols; j++) {
					final int pixel = pixels[ i*cols + j ]; // 0xff123456
					
					// The low byte comes first, giving blue, green, red order as BMP expects.
					int byte1 = ( pixel )     & 0xff;
					int byte2 = ( pixel>>>8 ) & 0xff;
					int byte3 = ( pixel>>>16 ) & 0xff;
					
					dos.writeByte(byte1);
					dos.writeByte(byte2);
					dos.writeByte(byte3);
				}
				for (int k = 0; k < padding; k++) {
					dos.writeByte(0);
				}
			}
			
			byte[] result = bos.toByteArray();
			bos.close();
			
			// Checks the size written in the header against the bytes actually written.
			if ( !(result.length == fileLen) )
				throw new RuntimeException("bad math");
			
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private static int reverseInt(int i) {
		int
			b0 = i     & 0xff,
			b1 = i>>8  & 0xff,
			b2 = i>>16 & 0xff,
			b3 = i>>>24; // use unsigned right shift to avoid ones
		
		return b0<<24 | b1<<16 | b2<<8 | b3;
	}
	
	private static short reverseShort(short i) {
		int
			b0 = i     & 0xff,
			b1 = i>>8  & 0xff;
				
		return (short) (b0<<8 | b1);
	}
	
}
