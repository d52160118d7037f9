/*
 * Decodes a buffer of back-to-back packets into a readable hex listing and prints each line to
 * standard output as it goes. Each packet is read as a two-byte length, a one-byte ID and a
 * two-byte parameter count. Then that many parameters follow, each a two-byte ID, a one-byte
 * length and the value bytes. The parse method keeps its read position and byte budget in fields,
 * and requireBytes checks those fields before every read, so the check only means something during
 * a parse call.
 */
package ir.selmeria.carcontrol;

import java.io.IOException;

public class parsePacket {
    private int offset;
    private int remainingLength;

    int packetLength;
    private int packetID;
    private int paramCount;
    private int paramID;
    private int paramLength;
    /**
     * Scratch buffer reused across parameters. It is reset to 128 chars at each parse call and
     * grown when a parameter is longer.
     */
    private char paramValue[];

    /**
     * Has a return type, so this is an ordinary method even though it shares the class name. It
     * returns once remainingLength reaches exactly zero. Leftover bytes too few for the next
     * header field make requireBytes throw instead.
     */
    public String parsePacket(char src[], int length) throws IOException {

        int i;
        paramValue = new char[128];
        remainingLength = length;
        offset = 0;
        StringBuilder listing = new StringBuilder();
        while (remainingLength > 0) {

            System.out.println("---------------------------------------");
            listing.append("---------------------------------------\n");
            System.out.println(" remaining + offset = " + remainingLength + " + " + offset + " = " + (remainingLength + offset));

            /* Get Packet length */
            requireBytes(src, 2);
            // After the loop the value is the byte at offset+1 times 256 plus the byte at offset,
            // so bytes 05 00 give 5. The length is only printed, never used to skip bytes.
            for (i = 0; i < 2; i++) {
                packetLength = (src[offset + i] * 256 + src[offset]) & 0xFFFF;
            }
            System.out.println(" Packet length: " + packetLength);
            listing.append(" Packet length: ");
            String text = Integer.toHexString(packetLength);
            listing.append(text);
            listing.append("\n");

            offset = offset + 2;
            remainingLength = remainingLength - 2;

            /* Get PacketID */
            requireBytes(src, 1);
            packetID = src[offset];
            System.out.println(" Packet ID: " + packetID);
            listing.append(" Packet ID: ");
            text = Integer.toHexString(packetID);
            listing.append(text);
            listing.append("\n");

            offset = offset + 1;
            remainingLength = remainingLength - 1;

            /* Get Parameters count*/
            requireBytes(src, 2);
            for (i = 0; i < 2; i++) {
                paramCount = src[offset + i] * 256 + src[offset];
            }
            System.out.println(" Parameter count: " + paramCount);
            listing.append(" Parameter count: ");
            text = Integer.toHexString(paramCount);
            listing.append(text);
            listing.append("\n");

            offset = offset + 2;
            remainingLength = remainingLength - 2;

            /* Get Individual Parameters */
            while (paramCount > 0) {
                requireBytes(src, 2);
                for (i = 0; i < 2; i++) {
                    paramID = src[offset + i] * 256 + src[offset];
                }
                System.out.println(" Parameter ID: " + paramID);
                listing.append(" Parameter ID: ");
                text = Integer.toHexString(paramID);
                listing.append(text);
                listing.append("\n");

                offset = offset + 2;
                remainingLength = remainingLength - 2;

                requireBytes(src, 1);
                paramLength = src[offset];
                System.out.println(" Parameter Length: " + paramLength);
                listing.append(" Parameter Length: ");
                text = Integer.toHexString(paramLength);
                listing.append(text);
                listing.append("\n");

                offset = offset + 1;
                remainingLength = remainingLength - 1;

                System.out.print(" Parameter value (hex): ");
                listing.append(" Parameter value (hex): ");
                // The check comes before copying, so a length byte larger than the bytes left
                // throws instead of reading past the buffer.
                requireBytes(src, paramLength);
                if (paramLength > paramValue.length) {
                    paramValue = new char[paramLength];
                }
                for (i = 0; i < paramLength; i++) {
                    paramValue[i] = src[offset];
                    // Values under 16 get a leading zero so every byte prints as two hex digits;
                    // for example, 10 becomes 0a.
                    if (paramValue[i] >= 0 && paramValue[i] < 16) {
                        text = "0" + Integer.toHexString(paramValue[i] & 0xff) + " ";
                    } else {
                        text = Integer.toHexString(paramValue[i] & 0xff) + " ";
                    }
                    System.out.print(text);
                    listing.append(text);
                    offset = offset + 1;
                    remainingLength = remainingLength - 1;
                }
                System.out.println("");
                listing.append("\n");
                paramCount--;
            }
        }
        return listing.toString();

    }

    /**
     * Throws when count is negative or would go past the unread part of the given length or the
     * end of src.
     */
    private void requireBytes(char src[], int count) throws IOException {
        if (count < 0 || count > remainingLength || offset + count > src.length) {
            throw new IOException("Truncated packet at offset " + offset);
        }
    }
}
