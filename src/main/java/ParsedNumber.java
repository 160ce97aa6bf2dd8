/**
 * Holds one integer parsed by ShortArrayReader until it is narrowed to short.
 */
final class ParsedNumber {
	int value = 0;
	
	ParsedNumber(ShortArrayReader reader, int num) {
		value = num;
	}
}
