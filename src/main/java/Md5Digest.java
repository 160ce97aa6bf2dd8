/**
 * Computes the MD5 hash of a string and returns it as 32 lowercase hex characters. digest packs
 * the characters into 16-word little-endian blocks, adds a 0x80 marker and the bit length, and
 * runs each block through four rounds of sixteen steps. ffRound, ggRound, hhRound and iiRound each
 * supply one round's mixing function to step, which adds, rotates and adds again using
 * addUnsigned's wrap-around sum. The chaining words live in locals, so calls share no state beyond
 * the hex alphabet, and toHex turns each final word into eight hex digits, low byte first.
 */
public final class Md5Digest {
    private String hexChars = "0123456789abcdef";

    /**
     * Emits the word's four bytes lowest first, each as high nibble then low nibble, so 0x000000AB
     * becomes "ab000000". This gives the digest MD5's little-endian byte order.
     */
    private String toHex(int word) {
        String result = "";
        for (int counter = 0; counter <= 3; counter++) {
            result = new StringBuffer(String.valueOf(result))
                    .append(hexChars.charAt(word >> counter * 8 + 4 & 0xf))
                    .append(hexChars.charAt(word >> counter * 8 & 0xf)).toString();
        }
        return result;
    }

    // Adds the low 31 bits and folds both sign bits back in, giving a 32-bit wrap-around sum.
    private static int addUnsigned(int x, int y) {
        // Example: 0x80000001 plus 0x80000001 sums the low parts to 2, and the two sign bits
        // cancel in the XORs, leaving 2, which is the low 32 bits of the true sum.
        return (x & 0x7fffffff) + (y & 0x7fffffff) ^ x & 0x80000000 ^ y & 0x80000000;
    }

    private int step(int f, int a, int b, int x, int s, int t) {
        int sum = addUnsigned(addUnsigned(a, f), addUnsigned(x, t));
        // Rotates the sum left by s bits and then adds b; s is between 4 and 23 in every call, so
        // 32 - s is a valid shift.
        return addUnsigned(sum << s | sum >>> 32 - s, b);
    }

    private int ffRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 1 function: each bit comes from c where b has a 1 and from d where b has a 0.
        return step(b & c | ~b & d, a, b, x, s, t);
    }

    private int ggRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 2 function: each bit comes from b where d has a 1 and from c where d has a 0.
        return step(b & d | c & ~d, a, b, x, s, t);
    }

    private int hhRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 3 function: the bitwise parity of b, c and d.
        return step(b ^ c ^ d, a, b, x, s, t);
    }

    private int iiRound(int a, int b, int c, int d, int x, int s, int t) {
        return step(c ^ (b | ~d), a, b, x, s, t);
    }

    public final String digest(String input) {
        int wordCount;
        // One 16-word block per 64 bytes, sized so the text, the 0x80 marker and the 8-byte length
        // all fit. Length 55 gives (63 >> 6) + 1 = 1 block, while length 56 gives 2 blocks.
        int[] words = new int[(wordCount = (input.length() + 8 >> 6) + 1) << 4];
        for (int index = 0; index < wordCount << 4; index++) {
            words[index] = 0;
        }

        int index = 0;
        while (index < input.length()) {
            // Packs each char into byte index % 4 of word index / 4, so "ab" puts 0x6261 in
            // words[0]. The array slot and charAt are evaluated before the index++ inside the
            // shift runs, so all three use the same index.
            words[index >> 2] |= input.charAt(index) << (index++ % 4 << 3);
        }

        // Sets the 0x80 padding byte directly after the last character.
        words[index >> 2] |= 128 << (index % 4 << 3);
        // Stores the length in bits in the second-last word; the last word, the high half of the
        // 64-bit length, stays 0.
        words[(wordCount << 4) - 2] = input.length() << 3;

        // Standard MD5 initial chaining values.
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;
        // aa to dd keep the chaining values from before the block, so the block's result can be
        // added onto them at the end.
        for (int block = 0; block < words.length; block += 16) {
            int aa = a;
            int bb = b;
            int cc = c;
            int dd = d;

            // Round 1 reads the block's words in order 0 to 15, with shifts cycling 7, 12, 17, 22.
            a = ffRound(a, b, c, d, words[block], 7, -680876936);
            d = ffRound(d, a, b, c, words[block + 1], 12, -389564586);
            c = ffRound(c, d, a, b, words[block + 2], 17, 606105819);
            b = ffRound(b, c, d, a, words[block + 3], 22, -1044525330);
            a = ffRound(a, b, c, d, words[block + 4], 7, -176418897);
            d = ffRound(d, a, b, c, words[block + 5], 12, 1200080426);
            c = ffRound(c, d, a, b, words[block + 6], 17, -1473231341);
            b = ffRound(b, c, d, a, words[block + 7], 22, -45705983);
            a = ffRound(a, b, c, d, words[block + 8], 7, 1770035416);
            d = ffRound(d, a, b, c, words[block + 9], 12, -1958414417);
            c = ffRound(c, d, a, b, words[block + 10], 17, -42063);
            b = ffRound(b, c, d, a, words[block + 11], 22, -1990404162);
            a = ffRound(a, b, c, d, words[block + 12], 7, 1804603682);
            d = ffRound(d, a, b, c, words[block + 13], 12, -40341101);
            c = ffRound(c, d, a, b, words[block + 14], 17, -1502002290);
            b = ffRound(b, c, d, a, words[block + 15], 22, 1236535329);
            // Round 2 reads word (1 + 5i) mod 16 at step i.
            a = ggRound(a, b, c, d, words[block + 1], 5, -165796510);
            d = ggRound(d, a, b, c, words[block + 6], 9, -1069501632);
            c = ggRound(c, d, a, b, words[block + 11], 14, 643717713);
            b = ggRound(b, c, d, a, words[block], 20, -373897302);
            a = ggRound(a, b, c, d, words[block + 5], 5, -701558691);
            d = ggRound(d, a, b, c, words[block + 10], 9, 38016083);
            c = ggRound(c, d, a, b, words[block + 15], 14, -660478335);
            b = ggRound(b, c, d, a, words[block + 4], 20, -405537848);
            a = ggRound(a, b, c, d, words[block + 9], 5, 568446438);
            d = ggRound(d, a, b, c, words[block + 14], 9, -1019803690);
            c = ggRound(c, d, a, b, words[block + 3], 14, -187363961);
            b = ggRound(b, c, d, a, words[block + 8], 20, 1163531501);
            a = ggRound(a, b, c, d, words[block + 13], 5, -1444681467);
            d = ggRound(d, a, b, c, words[block + 2], 9, -51403784);
            c = ggRound(c, d, a, b, words[block + 7], 14, 1735328473);
            b = ggRound(b, c, d, a, words[block + 12], 20, -1926607734);
            // Round 3 reads word (5 + 3i) mod 16 at step i.
            a = hhRound(a, b, c, d, words[block + 5], 4, -378558);
            d = hhRound(d, a, b, c, words[block + 8], 11, -2022574463);
            c = hhRound(c, d, a, b, words[block + 11], 16, 1839030562);
            b = hhRound(b, c, d, a, words[block + 14], 23, -35309556);
            a = hhRound(a, b, c, d, words[block + 1], 4, -1530992060);
            d = hhRound(d, a, b, c, words[block + 4], 11, 1272893353);
            c = hhRound(c, d, a, b, words[block + 7], 16, -155497632);
            b = hhRound(b, c, d, a, words[block + 10], 23, -1094730640);
            a = hhRound(a, b, c, d, words[block + 13], 4, 681279174);
            d = hhRound(d, a, b, c, words[block], 11, -358537222);
            c = hhRound(c, d, a, b, words[block + 3], 16, -722521979);
            b = hhRound(b, c, d, a, words[block + 6], 23, 76029189);
            a = hhRound(a, b, c, d, words[block + 9], 4, -640364487);
            d = hhRound(d, a, b, c, words[block + 12], 11, -421815835);
            c = hhRound(c, d, a, b, words[block + 15], 16, 530742520);
            b = hhRound(b, c, d, a, words[block + 2], 23, -995338651);
            // Round 4 reads word 7i mod 16 at step i.
            a = iiRound(a, b, c, d, words[block], 6, -198630844);
            d = iiRound(d, a, b, c, words[block + 7], 10, 1126891415);
            c = iiRound(c, d, a, b, words[block + 14], 15, -1416354905);
            b = iiRound(b, c, d, a, words[block + 5], 21, -57434055);
            a = iiRound(a, b, c, d, words[block + 12], 6, 1700485571);
            d = iiRound(d, a, b, c, words[block + 3], 10, -1894986606);
            c = iiRound(c, d, a, b, words[block + 10], 15, -1051523);
            b = iiRound(b, c, d, a, words[block + 1], 21, -2054922799);
            a = iiRound(a, b, c, d, words[block + 8], 6, 1873313359);
            d = iiRound(d, a, b, c, words[block + 15], 10, -30611744);
            c = iiRound(c, d, a, b, words[block + 6], 15, -1560198380);
            b = iiRound(b, c, d, a, words[block + 13], 21, 1309151649);
            a = iiRound(a, b, c, d, words[block + 4], 6, -145523070);
            d = iiRound(d, a, b, c, words[block + 11], 10, -1120210379);
            c = iiRound(c, d, a, b, words[block + 2], 15, 718787259);
            b = iiRound(b, c, d, a, words[block + 9], 21, -343485551);
            a = addUnsigned(a, aa);
            b = addUnsigned(b, bb);
            c = addUnsigned(c, cc);
            d = addUnsigned(d, dd);
        }

        // Joins a, b, c and d as eight hex digits each, giving a 32-character lowercase string.
        return new StringBuffer(String.valueOf(toHex(a)))
                .append(toHex(b))
                .append(toHex(c))
                .append(toHex(d))
                .toString();
    }
}
