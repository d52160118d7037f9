package configparser;

public class dec_hex {
public char dest [];
private int i;
private int dindex;

public char [] get_hex(char src [], int len) {
	dest = new char [len];
	this.dindex = 0;
	this.i = 0;
	// two hex digits per output value; i advances twice per pass, and a last odd char has no pair
	while (this.i + 1 < len) {
		if (src[this.i] >= 48 && src[this.i] <= 57)	// 0 - 9
			dest[this.dindex] = (char) (src[this.i] - 48);	// substract "0" to get correct int value
		else if (src[this.i] >= 97 && src[this.i] <= 102)	// a - f
			dest[this.dindex] = (char) (src[this.i] - 87);	// substract "a" value-10 to get correct int value
		else if (src[this.i] >= 65 && src[this.i] <= 70)	// A - F
			dest[this.dindex] = (char) (src[this.i] - 55);	// substract "A" value-10 to get correct int value
		dest[this.dindex] <<= 4;	// shift left by 4 bits (i.e. same as multiply by 16)
		this.i++;
		if (src[this.i] >= 48 && src[this.i] <= 57)	// 0 - 9
			dest[this.dindex] += src[this.i] - 48;	// substract "0" to get correct int value
		else if (src[this.i] >= 97 && src[this.i] <= 102)	// a - f
			dest[this.dindex] += src[this.i] - 87;	// substract "a" value-10 to get correct int value
		else if (src[this.i] >= 65 && src[this.i] <= 70)	// A - F
			dest[this.dindex] += src[this.i]  - 55;	// substract "A" value-10 to get correct int value
		this.dindex++;
		this.i++;
	}
	return dest;
}		
}
