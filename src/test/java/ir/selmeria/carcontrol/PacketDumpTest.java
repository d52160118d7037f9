/*
 * Checks two decoders of the same hex packet format. configparser.ConfigParser runs as a separate
 * JVM: it reads one.txt from its working directory and writes a listing to two.txt and to stdout.
 * parsePacket.parsePacket takes the bytes as a char array with a length, returns the same listing,
 * and throws IOException naming the offset where a field is cut short. HEX and BYTES hold the same
 * packets, and LISTING is their expected text.
 */
package ir.selmeria.carcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PacketDumpTest {
    // A packet of two parameters, then one of none; two hex digits a byte, either case.
    static final String HEX = "0e0001020001" + "0002Ab0C020001Ff" + "05007F0000";
    /**
     * Each char holds one byte value, as parsePacket takes them.
     */
    static final char[] BYTES = {0x0e, 0x00, 0x01, 0x02, 0x00, 0x01, 0x00, 0x02, 0xab, 0x0c, 0x02, 0x00, 0x01,
            0xff, 0x05, 0x00, 0x7f, 0x00, 0x00};
    /**
     * Field values print in lowercase hex without leading zeros. Each value byte is followed by a
     * space, and a dashed line opens each packet.
     */
    static final String LISTING = "---------------------------------------\n"
            + " Packet length: e\n Packet ID: 1\n Parameter count: 2\n"
            + " Parameter ID: 1\n Parameter Length: 2\n Parameter value (hex): ab 0c \n"
            + " Parameter ID: 2\n Parameter Length: 1\n Parameter value (hex): ff \n"
            + "---------------------------------------\n"
            + " Packet length: 5\n Packet ID: 7f\n Parameter count: 0\n";

    // A packet with a parameter of 200 bytes, as one.txt may end it: with a newline.
    static final String LONG_HEX = "d00001" + "0100" + "0100" + "c8" + "00".repeat(200) + "\n";
    /**
     * The 200 value bytes print as "00 " each, and the listing ends in a newline.
     */
    static final String LONG_LISTING = "---------------------------------------\n"
            + " Packet length: d0\n Packet ID: 1\n Parameter count: 1\n"
            + " Parameter ID: 1\n Parameter Length: c8\n Parameter value (hex): " + "00 ".repeat(200) + "\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void configParserDecodesOneTxtIntoTwoTxt() throws Exception {
        File dir = folder.getRoot();
        // Both inputs go into one ASCII file, so the parser must carry on after the first two
        // packets and accept the final newline.
        Files.write(new File(dir, "one.txt").toPath(), (HEX + LONG_HEX).getBytes(StandardCharsets.US_ASCII));
        // Finds the class folder or jar that holds ConfigParser, so the child JVM can load the
        // same compiled class.
        String classes = new File(configparser.ConfigParser.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        // Uses the same Java runtime as the test. The working directory is the temporary folder,
        // so one.txt and two.txt resolve there, and stderr is merged into stdout.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes, "configparser.ConfigParser").directory(dir).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The child's output is the failure message if the exit code is not 0.
        assertEquals(stdout, 0, process.waitFor());
        assertEquals(LISTING + LONG_LISTING, new String(Files.readAllBytes(new File(dir, "two.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(stdout, stdout.contains(" Parameter value (hex): ab 0c \n"));
    }

    @Test
    public void parsePacketListsEachField() throws IOException {
        // The length passed is the whole array, so both packets are listed.
        assertEquals(LISTING, new parsePacket().parsePacket(BYTES, BYTES.length));
    }

    @Test
    public void parsePacketStopsAtATruncatedField() {
        // the bytes end in the second parameter's value; the length ends in the second packet's ID
        assertTruncated(Arrays.copyOf(BYTES, 13), BYTES.length, "Truncated packet at offset 13");
        // The array is whole, but the length of 16 ends the input early.
        assertTruncated(BYTES, 16, "Truncated packet at offset 16");
    }

    private static void assertTruncated(char[] bytes, int length, String message) {
        try {
            new parsePacket().parsePacket(bytes, length);
            // fail() throws an AssertionError, which this catch does not take, so a parse that
            // returns normally fails the test.
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
