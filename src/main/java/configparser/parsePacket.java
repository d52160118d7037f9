/*
 * Walks a sequence of byte values, one per char, as back-to-back packets and writes every field as
 * hex to the writer, echoing it to the console. A packet is a 2-byte length, a 1-byte ID and a
 * 2-byte parameter count. That many parameters follow, each a 2-byte ID, a 1-byte length and that
 * many value bytes. The fields offset and remainingLength carry the read position through the
 * nested loops. The outer loop is driven by remainingLength, and the inner loop by each packet's
 * parameter count; packetLength is only reported.
 */
package configparser;

import java.io.BufferedWriter;
import java.io.IOException;

public class parsePacket {

private char [] paramValue;
private int packetID;
private int paramCount;
private int paramID;
private int paramLength;
private int remainingLength;
private int offset;
int packetLength;

public char [] parsePacket(char packet[], int len, BufferedWriter bufferedWriter) throws IOException {
	paramValue = new char [256];	// read parameter in sequence; a length byte is at most 255
	char [] res = new char [len];	// result
	// remainingLength starts at the number of byte values and drops by exactly what offset
	// advances, so the two always add up to len.
	remainingLength = len;
	offset = 0;

	while(remainingLength > 0) {
		System.out.println("---------------------------------------");
		bufferedWriter.write("---------------------------------------\n");
		String text;
		     
		System.out.println(" remaining + offset = " + remainingLength + " + " + offset + " = " + (remainingLength+offset));

		//Get packet length from first two bytes
		for(int i=0; i < 2; i++)
			packetLength = (packet[offset+i] * 256 + packet[offset]) & 0xFFFF;
		// Only the i = 1 pass of the loop above counts, so packetLength is packet[offset+1]*256 +
		// packet[offset], a little-endian 16-bit value. For example, bytes 10 00 give 0x0010 = 16.
		System.out.println(" Packet length: " +  packetLength);
		bufferedWriter.write(" Packet length: ");
		text = Integer.toHexString(packetLength);
		bufferedWriter.write(text);
		bufferedWriter.newLine();
		offset += 2;
		remainingLength -= 2;
		
		//Get packet ID from next byte
					
		packetID = packet[offset];
		// The ID is the single byte after the two length bytes, taken as-is, from 0 to 255.
		System.out.println(" Packet ID: " + packetID);
		bufferedWriter.write(" Packet ID: ");
		text = Integer.toHexString(packetID);
		bufferedWriter.write(text);
		bufferedWriter.newLine();
		offset = offset + 1;
		remainingLength = remainingLength - 1;
		
		//Get parameters count
		for(int i=0; i < 2; i++)
			paramCount = packet[offset+i] * 256 + packet[offset];
		// The count is little-endian like the length, so bytes 02 00 give 2 parameters. Since each
		// byte is at most 255, the count is at most 65535.
		System.out.println(" Parameter count: " +  paramCount);
		bufferedWriter.write(" Parameter count: ");
		text = Integer.toHexString(paramCount);
		bufferedWriter.write(text);
		bufferedWriter.newLine();
		offset +=2;
		remainingLength -=2;

		// Read each parameter in sequence
		while(paramCount > 0) {
			// Get parameter ID
			for(int i=0; i < 2; i++)
				paramID = packet[offset+i] * 256 + packet[offset];
			// The parameter ID is read the same way, low byte first.
			System.out.println(" Parameter ID: " +  paramID);
			bufferedWriter.write(" Parameter ID: ");
			text = Integer.toHexString(paramID);
			bufferedWriter.write(text);
			bufferedWriter.newLine();
			offset += 2;
			remainingLength -= 2;
			
			// Get parameter length
			paramLength = packet[offset];
			// This one byte sets how many value bytes follow, from 0 to 255.
			System.out.println(" Parameter Length: " +  paramLength);
			bufferedWriter.write(" Parameter Length: ");
			text = Integer.toHexString(paramLength);
			bufferedWriter.write(text);
			bufferedWriter.newLine();
			offset += 1;
			remainingLength -=1;

			// Get parameter value
			System.out.print(" Parameter value (hex): ");
			bufferedWriter.write(" Parameter value (hex): ");
			for(int i=0; i < paramLength; i++ ) {
				paramValue[i] = packet[offset];
				// Values below 16 get a leading zero so every byte prints as two digits: 0x0a
				// becomes "0a ", while 0xab stays "ab ".
				if (paramValue[i] >= 0 && paramValue[i] < 16) {
					text = "0" + Integer.toHexString(paramValue[i] & 0xFF) + " ";
				}
				else {
					text = Integer.toHexString(paramValue[i] & 0xFF) + " ";	
				}
				System.out.print(text);
				bufferedWriter.write(text);
				
				offset += 1;
				remainingLength -= 1;
	
		}
		System.out.println("");
		bufferedWriter.newLine();
				// Counting down after each parameter ends the inner loop. The outer loop then
				// starts the next packet at the current offset.
				paramCount -= 1;
		}
	}
	return res;
}
}
