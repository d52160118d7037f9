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
    private char paramValue[];

    /**
     * Parses back-to-back packets from the first length chars of src and returns a hex text dump
     * of each field. Throws IOException as soon as a field would run past length or past src.
     */
    public String parsePacket(char src[], int length) throws IOException {

        int i;
        // Fresh 128-char buffer on every call. It is grown below when a parameter is longer.
        paramValue = new char[128];
        remainingLength = length;
        offset = 0;
        StringBuilder fw = new StringBuilder();
        // Each field's bytes are checked before remainingLength is reduced, so it never drops
        // below zero and the loop ends exactly at length.
        while (remainingLength > 0) {

            System.out.println("---------------------------------------");
            fw.append("---------------------------------------\n");
            int result = remainingLength + offset;
            System.out.println(" remaining + offset = " + remainingLength + " + " + offset + " = " + result);

            /* Get Packet length */
            requireBytes(src, 2);
            // Only the last pass counts, giving src[offset+1]*256 + src[offset]. Bytes 0x34 0x12
            // give 0x1234.
            for (i = 0; i < 2; i++) {
                packetLength = (int) (src[offset + i] * 256 + src[offset]) & 0xFFFF;
            }
            System.out.println(" Packet length: " + packetLength);
            fw.append(" Packet length: ");
            String toString = Integer.toHexString(packetLength);
            fw.append(toString);
            fw.append("\n");

            // Parsing moves forward by field sizes, never by packetLength.
            offset = offset + 2;
            remainingLength = remainingLength - 2;

            /* Get PacketID */
            requireBytes(src, 1);
            packetID = src[offset];
            System.out.println(" Packet ID: " + packetID);
            fw.append(" Packet ID: ");
            toString = Integer.toHexString(packetID);
            fw.append(toString);
            fw.append("\n");

            offset = offset + 1;
            remainingLength = remainingLength - 1;

            /* Get Parameters count*/
            requireBytes(src, 2);
            // Same two-byte order as the length: bytes 0x02 0x00 give 2. Zero means no parameters
            // follow.
            for (i = 0; i < 2; i++) {
                paramCount = src[offset + i] * 256 + src[offset];
            }
            System.out.println(" Parameter count: " + paramCount);
            fw.append(" Parameter count: ");
            toString = Integer.toHexString(paramCount);
            fw.append(toString);
            fw.append("\n");

            offset = offset + 2;
            remainingLength = remainingLength - 2;

            /* Get Individual Parameters */
            while (paramCount > 0) {
                requireBytes(src, 2);
                for (i = 0; i < 2; i++) {
                    paramID = src[offset + i] * 256 + src[offset];
                }
                System.out.println(" Parameter ID: " + paramID);
                fw.append(" Parameter ID: ");
                toString = Integer.toHexString(paramID);
                fw.append(toString);
                fw.append("\n");

                offset = offset + 2;
                remainingLength = remainingLength - 2;

                requireBytes(src, 1);
                paramLength = src[offset];
                System.out.println(" Parameter Length: " + paramLength);
                fw.append(" Parameter Length: ");
                toString = Integer.toHexString(paramLength);
                fw.append(toString);
                fw.append("\n");

                offset = offset + 1;
                remainingLength = remainingLength - 1;

                System.out.print(" Parameter value (hex): ");
                fw.append(" Parameter value (hex): ");
                // Checked before the buffer is grown, so an oversized length fails here rather
                // than allocating.
                requireBytes(src, paramLength);
                if (paramLength > paramValue.length) {
                    paramValue = new char[paramLength];
                }
                for (i = 0; i < paramLength; i++) {
                    paramValue[i] = src[offset];
                    // Values below 16 get a leading zero, so every byte prints as two hex digits:
                    // 0x0A prints "0a".
                    if (paramValue[i] >= 0 && paramValue[i] < 16) {
                        toString = "0" + Integer.toHexString(paramValue[i] & 0xff) + " ";
                    } else {
                        toString = Integer.toHexString(paramValue[i] & 0xff) + " ";
                    }
                    System.out.print(toString);
                    fw.append(toString);
                    offset = offset + 1;
                    remainingLength = remainingLength - 1;
                }
                System.out.println("");
                fw.append("\n");
                paramCount--;
            }
        }
        return fw.toString();

    }

    private void requireBytes(char src[], int count) throws IOException {
        // count is a field size here, or a length byte read from the packet.
        if (count < 0 || count > remainingLength || offset + count > src.length) {
            throw new IOException("Truncated packet at offset " + offset);
        }
    }
}
