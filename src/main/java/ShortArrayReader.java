/*
 * Parses brace-nested lists of signed integers, written like C array initializers, from a
 * character stream into nested short arrays. readRoot skips to the first '{', and parseArray
 * recurses once per nested brace. It returns a short[] for an innermost group and a Vector of
 * sub-results for any outer group. The readShortArrayN methods then copy that Vector tree into
 * typed arrays of fixed depth. readStringTable separately splits a UTF-8 resource of quoted
 * strings into one row per inner brace block.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ShortArrayReader extends InputStreamReader {
	/**
	 * Last brace character seen; parseArray uses it to tell an innermost group from a group that
	 * holds nested groups.
	 */
	private char lastBrace = '{';
	/**
	 * Shared across recursive parseArray calls, so after a nested call returns, the caller sees
	 * that call's closing brace.
	 */
	private char currentChar = '\0';

	public ShortArrayReader(InputStream stream) {
		super(stream);
	}

	private Object readRoot(boolean root) throws IOException {
		currentChar = '\0';
	    currentChar = (char) read();
	    this.lastBrace = '{';

	    while (currentChar != '{') {
	    	currentChar = (char) read();
	    }

	    return parseArray();
	}
	
    private Object parseArray() throws IOException {
        int num = 0;
        int sign = 1;
        boolean gotSomething = false;
        Vector array = new Vector();
        
        while (true) {							
            // Recorded before reading on: on entry this is the opening brace, and after a nested
            // call it is that call's closing brace.
            if (isCloseBrace(currentChar) || isOpenBrace(currentChar)) {
            	lastBrace = currentChar;
            }
            
            currentChar = (char) read();

            // A digit run ends at any other character, such as ',' or '}', and only then is the
            // number stored; a group like "{}" stores nothing.
            if (!isNumberPart(currentChar)) {
                if (gotSomething) {
                    array.addElement(new ParsedNumber(this, num));
                }
                gotSomething = false;
            }

            // Both the ASCII comma and the full-width comma separate numbers.
            if (currentChar == ',' || currentChar == '，' || isCloseBrace(currentChar)) {
                num = 0;
                sign = 1;
            }

            if (isNumberPart(currentChar)) {
                if (currentChar != '-') {
                    num *= 10;
                    // The sign is applied per digit, so "-12" accumulates 0, -1, -12.
                    num += sign * Character.digit(currentChar, 10);
                    gotSomething = true;
                } else {
                    sign = -1;
                }
            }

            if (isOpenBrace(currentChar)) {
                // Nested results join this group's list in order, so "{{1,-2},{3}}" gives a Vector
                // that holds {1,-2} and {3}.
                array.addElement(parseArray());
                continue;
            } else if (isCloseBrace(currentChar)) {
                // innermost braces hold plain numbers, outer ones hold nested arrays
                if (isOpenBrace(this.lastBrace)) {
                    short[] numbers = new short[array.size()];

                    for (int i = 0; i < numbers.length; i++) {
                        // Each value is narrowed to short, which keeps only its low 16 bits, so
                        // 40000 would become -25536.
                        numbers[i] = (short)((ParsedNumber)array.elementAt(i)).value;
                    }

                    return numbers;
                } else {
                    return array;
                }
            }
        }
    }
    
    private static boolean isNumberPart(char chr) {
        return (Character.isDigit(chr) || chr == '-');
    }
    
    private static boolean isOpenBrace(char chr) {
        return (chr == '{');
    }
    
    private static boolean isCloseBrace(char chr) {
        return (chr == '}');
    }
  
	private static int sizeOf(Object obj) {
		return ((Vector)obj).size();
	}
	
	private static Object getElement(Object obj, int index) {
		return ((Vector)obj).elementAt(index);
	}
	
	/**
	 * The root must hold three levels of Vectors around innermost short groups. Any mismatch or
	 * read failure is printed, and the array built so far is returned, or null if none was built.
	 */
	public final short[][][][] readShortArray4() {
		short[][][][] result = null;

		try {
		    short i = 0;
		    short j = 0;

			Object root = readRoot(false);
			result = new short[sizeOf(root)][][][];
			
			for (i = 0; i < result.length; i++) {
				result[i] = new short[sizeOf(getElement(root, i))][][];
				for (j = 0; j < result[i].length; j++) {
					result[i][j] = new short[sizeOf(getElement(getElement(root, i), j))][];
					for (short k = 0; k < result[i][j].length; k++) {
						result[i][j][k] = (short[])getElement(getElement(getElement(root, i), j), k);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same as readShortArray4 with one level less: the root must hold Vectors of innermost groups.
	 */
	public final short[][][] readShortArray3() {
		short[][][] result = null;

		try {
		    short i = 0;
		    short j = 0;

			Object root = readRoot(false);
			result = new short[sizeOf(root)][][];
			for (i = 0; i < result.length; i++) {
				result[i] = new short[sizeOf(getElement(root, i))][];
				for (j = 0; j < result[i].length; j++) {
					result[i][j] = (short[])getElement(getElement(root, i), j);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * The input is parsed as three levels and only the first top-level element is returned, so a
	 * table of rows must be wrapped in one extra pair of braces, as in "{{{1,2},{3}}}".
	 */
	public final short[][] readShortArray2(int dummy) {
		short[][][] result = null;

		try {
		    short i = 0;
		    short j = 0;

			Object root = readRoot(false);
			result = new short[sizeOf(root)][][];
			for (i = 0; i < result.length; i++) {
				result[i] = new short[sizeOf(getElement(root, i))][];
				for (j = 0; j < result[i].length; j++) {
					result[i][j] = (short[])getElement(getElement(root, i), j);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result[0];
	}
  
    public static String[][] readStringTable(String fileName) {
        String content = readResourceText(fileName);
        content = content.trim();

        int blockCount = 0;

        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '}') {
                blockCount++;
            }
        }

        // The outermost closing brace is not a row, hence blockCount - 1 rows.
        Vector[] rowLists = new Vector[blockCount - 1];

        for (int i = 0; i < rowLists.length; i++) {
            rowLists[i] = new Vector();
        }

        int row = 0;
        // start points just past an opening quote, and end is set to the matching closing quote.
        int start = content.indexOf('"') + 1;

        while (start < content.length()) {
            int end = content.indexOf('"', start + 1);
            // Tokens are trimmed, so spaces inside the quotes at either end are dropped.
            String token = content.substring(start, end).trim();
            rowLists[row].addElement(token);

            // A closing brace right after the quote ends the row; the search then moves to the
            // next quoted token, or moves start past the end to stop the loop.
            if (content.charAt(end + 1) == '}') {
                row++;

                start = content.indexOf('"', end + 1);

                if (start == -1) {
                    start = content.length() + 1;
                } else {
                    start++;
                }
            } else {
                // skip the separator, and the line break when one follows it
                if (end + 3 < content.length() && content.charAt(end + 3) == '\n') {
                    // For a separator written as quote, comma, CR, LF, quote, the next token
                    // starts five characters after end.
                    start = end + 5;
                } else {
                    // For "a","b" end is the quote after a, and end + 3 is the b.
                    start = end + 3;
                }
            }
        }

        String[][] result = new String[blockCount - 1][];

        for (int i = 0; i < rowLists.length; i++) {
            result[i] = new String[rowLists[i].size()];
            rowLists[i].copyInto(result[i]);
        }

        return result;
    }

    private static String readResourceText(String name) {
        InputStream input = new Object().getClass().getResourceAsStream(name);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int chr;
        byte[] bytes;
        String text;

        try {
            // The whole resource is buffered before decoding, so multi-byte UTF-8 characters are
            // decoded intact.
            while ((chr = input.read()) != -1) {
                buffer.write(chr);
            }
            input.close();

            bytes = buffer.toByteArray();
            text = new String(bytes, "UTF-8");
        } catch (Exception error) {
            error.printStackTrace();
            // Any read or decode failure gives the caller null.
            return null;
        }

        return text;
    }
}
