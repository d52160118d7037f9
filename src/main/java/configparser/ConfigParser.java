/*
 * Reads one.txt, a text file of hex digits, turns each pair of digits into one byte value with
 * dec_hex, and hands those values to parsePacket. parsePacket prints a readable dump of the
 * packets to the console and writes it to two.txt. The order is fixed: open all three files, read
 * the whole file in one call, convert, parse, then close.
 */
package configparser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigParser {

	private static String fileName;

	public static void main(String[] args) throws IOException {


		String filename = "one.txt";	// read file name
		String filename2 = "two.txt";	// write file name
		// The readers and the writer are opened before the try block. A missing input file
		// therefore escapes main as FileNotFoundException, and the catch blocks cover only the
		// reading and parsing steps.
		File f = new File(filename);
		FileReader reader = new FileReader(f);
		FileWriter fileWriter = new FileWriter(filename2);
		dec_hex hex = new dec_hex();
		parsePacket parsePacketClass = new parsePacket();

		try {
			// Always wrap FileReader in BufferedReader.
			BufferedReader bufferedReader = new BufferedReader(reader);

			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			BufferedInputStream bufferedInputStream
			= new BufferedInputStream(new FileInputStream(f));

			// The char buffer is sized from the file's byte count, which matches the character
			// count when the file holds only single-byte characters such as ASCII hex digits.
			long len = new File( filename ).length();   // length = # of bytes
			char [] arr = new char[(int) len];	// array for read file

			System.out.println("File length = " + len);
			System.out.println("arr length = " + arr.length);
			// read holds the number of chars this one call actually filled, and it is printed so
			// it can be compared with len.
			int read = bufferedReader.read(arr);
			System.out.println("read = " + read);
			char [] newArr = hex.get_hex(arr, (int) len);
			// Two hex digits make one byte value, so a file of 8 digits yields 4 values to parse.
			parsePacketClass.parsePacket(newArr, (int) len/2, bufferedWriter);

			bufferedReader.close();
			bufferedInputStream.close();

			bufferedWriter.close();

		} catch(FileNotFoundException e) { // Catches any errors related to the FileInputStream
			System.out.println("Unable to open file '" + filename + "'");
		} catch(IOException e) { // Catches any errors related to the BufferedReader or BufferedWriter
			System.out.println("Error reading file '" + filename + "'");
		} finally	{
			if (reader != null)
				reader.close();
		}
	}

}
