/**
 * Decrypts hex-encoded text with the IDEA block cipher. setKey fixes a 16-byte key and must be
 * called before decrypt. decrypt turns the hex string into bytes, and crypt expands the key into
 * 52 subkeys, inverts them and runs each 8-byte block through eight rounds plus an output step.
 * The plaintext is returned without its last six characters. mulMod and mulInverse supply IDEA's
 * multiplication modulo 65537 and its inverse.
 */
public final class IdeaCipher {
	
	   /**
	    * Set by setKey; while it is null, crypt throws and decrypt returns the empty string.
	    */
	   private byte[] key;  

	   /**
	    * Forces the key to exactly 16 characters, appending '0' characters or truncating; "abc"
	    * becomes "abc" plus thirteen '0's. getBytes uses the default encoding, so only single-byte
	    * characters give 16 bytes.
	    */
	   public final byte[] setKey(String keyString)
	   {
	      int len;
	      if ((len = keyString.length()) < 16)
	      {
	         for (int i = 0; i < 16 - len; ++i)  
	            keyString += "0"; 
	      }
	      else
	      {	         
	            keyString = keyString.substring(0, 16);
	      }

	      this.key = keyString.getBytes();

	      return this.key;
	   }

	   /**
	    * Any failure is printed and yields the empty string rather than an exception: odd-length
	    * or non-hex input, no key, or fewer than six plaintext characters.
	    */
	   public final String decrypt(String hexText) {
	      String clear = "";	      
	      try
	      {
	         byte[] text = hexText.getBytes();	        
	         String strClear = new String(crypt(key, hexToBytes(text), false));  
	         return strClear.substring(0, strClear.length() - 6);
	      }
	      catch (Exception ex) {
	         ex.printStackTrace();
	         return clear;
	      }
	   }
	
	   /**
	    * Reads two bytes as a big-endian unsigned 16-bit value; 0x12 and 0xFF give 0x12FF. The
	    * masks undo the sign extension of Java bytes.
	    */
	   private static int readShort(byte[] b, int i) {
	      int s1 = (b[i] << 8) & 0xFF00;
	      int s2 = (b[i + 1]) & 0x00FF;	    
	      return s1 + s2;
	   }

	   /**
	    * Inverse of readShort: writes the high byte first and drops bits above 16.
	    */
	   private static void writeShort(int s, byte[] b, int i) {
	      b[i] = (byte)(s >>> 8);
	      b[i + 1] = (byte)(s);
	   }
	   /**
	    * Multiplies modulo 65537, with 0 standing for 65536. The product fits below 2^32, and lo -
	    * hi reduces it because 65536 ≡ -1. For example, 256·256 = 65536 gives lo 0 and hi 1, so
	    * the result is -1, which is corrected to 0, meaning 65536.
	    */
	   private static int mulMod(int x, int y)
	   {
	      int result;	      

	      // A zero operand stands for 65536 ≡ -1, so the product is the other operand negated
	      // modulo 65537.
	      if (x == 0) result = (0x10001 - y);
	      else if (y == 0) result = 0x10001 - x;
	      else {
	         int m = x * y;
	         int lo = m & 0x0000FFFF;
	         int hi = m >>> 16;
	         result = lo - hi;
	         if (lo < hi) result += 1;
	      }

	      return result & 0xFFFF;
	   }

	   /**
	    * Builds the 52 subkeys. The first eight are the key's big-endian 16-bit words, and each
	    * later group of eight is the previous 128-bit key rotated left by 25 bits, built from
	    * neighbouring words. Keys shorter than 16 bytes are right-aligned after leading zero
	    * bytes.
	    */
	   private int[] expandKey(byte[] k)
	   {
	      int[] Z;
	      Z = new int[52];
	      int i;

	      if (k.length < 16)  
	      {
	         byte[] pp = new byte[16]; 	      
	         System.arraycopy(k, 0, pp, pp.length - k.length, k.length);  	      
	         k = pp;
	      }
	      
	      for (i = 0; i < 8; i++)
	         Z[i] = readShort(k, i << 1);	      
	      for (i = 8; i < 52; i++)
	         if ((i & 7) < 6)	        
	            Z[i] = ((Z[i - 7] & 127) << 9 | Z[i - 6] >> 7) & 0xFFFF;  
	       
	         else if ((i & 7) == 6)
	            Z[i] = ((Z[i - 7] & 127) << 9 | Z[i - 14] >> 7) & 0xFFFF;
	            else
	            Z[i] = ((Z[i - 15] & 127) << 9 | Z[i - 14] >> 7) & 0xFFFF;

	      return Z;
	   }	   

	   /**
	    * Finds the inverse modulo 65537 by the extended Euclidean algorithm, and 0 and 1 are
	    * returned unchanged. For example, 2 gives t1 = 32768 with remainder 1, so the result is
	    * 32769, and 2·32769 ≡ 1.
	    */
	   private static int mulInverse(int x) {
	      if (x < 2) return x;
	      int t1 = 0x10001 / x;
	      int y = 0x10001 % x;
	      if (y == 1) return (1 - t1) & 0xFFFF;

	      int t0 = 1;
	      int q;
	      do {
	         q = x / y;
	         x = x % y;
	         t0 = t0 + q * t1 & 0xFFFF;
	         if (x == 1) return t0;
	         q = y / x;
	         y = y % x;
	         t1 = t1 + q * t0 & 0xFFFF;
	      } while (y != 1);
	      
	      return (1 - t1) & 0xFFFF;
	   }	   

	   /**
	    * Always appends 1 to blockSize bytes, each holding the pad count: 5 bytes with block 8 get
	    * three 3s, and 8 bytes get eight 8s.
	    */
	   private static byte[] pad(byte[] data, int blockSize)
	   {
	      int len = data.length;	     
	      int pad = blockSize - len % blockSize;	   
	      int newLen = len + pad;                    
	      byte[] p = new byte[newLen];                
	      System.arraycopy(data, 0, p, 0, len);         
	      for (int i = len; i < newLen; i++)              
	         p[i] = (byte) pad;	      
	      return p;
	   }

	   
	   private byte[] crypt(byte[] keyBytes, byte[] dataBytes, boolean encrypt)
	   {
	      
	      // A 16-byte key grows to 32 bytes here, but only the first 16 are copied into keyBlock.
	      keyBytes = pad(keyBytes, 128 / 8);
	      
	      // Ciphertext comes in whole blocks; padding it would decrypt a block that was never sent.
	      if (dataBytes.length % 8 != 0)
	         dataBytes = pad(dataBytes, 64 / 8);

	            
	      int blockSize = 8;

	      int numBlocks = dataBytes.length / blockSize;
	      byte[] results = new byte[blockSize * numBlocks];

	      
	      // Each 8-byte block is handled independently with the same key, and the subkeys are
	      // rebuilt and inverted for every block.
	      for (int i = 0; i < numBlocks; i++){

	         byte[] keyBlock = new byte[16];
	         byte[] dataBlock = new byte[8];

	        
	         System.arraycopy(keyBytes, 0, keyBlock, 0, 16);

	         System.arraycopy(dataBytes, i * blockSize, dataBlock, 0, blockSize);
	            	        
	         byte[] bytes = dataBlock;	         
	         byte[] keyData = keyBlock;
	         int[] ek;

	         // the encrypt flag is ignored; the inverted subkeys are always used
	         int keyMode = 0;
	         if (keyMode != 0)	         
	            ek = expandKey(keyData);	         
	         else
	         {
	            // invert the subkeys in reverse order
	            ek = expandKey(keyData);
	            // Decryption subkeys are the encryption ones in reverse round order.
	            // Multiplicative keys are replaced by mulInverse and additive keys by their
	            // negation modulo 65536, and each round's two MA keys move unchanged.
	            int[] dk = new int[52];		         
	            int p = 0, q = 52; 

	            int t1 = mulInverse(ek[p++]);
	            int t2 = (0 - ek[p++]) & 0xFFFF;	           
	            int t3 = (0 - ek[p++]) & 0xFFFF;	           
	            int t4 = mulInverse(ek[p++]);

	            dk[--q] = t4;
	            dk[--q] = t3;
	            dk[--q] = t2;
	            dk[--q] = t1;

	            for (int r = 0; r < 7; r++)
	            { 
	               t1 = ek[p++];
	               t2 = ek[p++];

	               dk[--q] = t2;
	               dk[--q] = t1;

	               t1 = mulInverse(ek[p++]);	              
	               t2 = 0 - ek[p++] & 0xFFFF;	              
	               t3 = 0 - ek[p++] & 0xFFFF;	        
	               t4 = mulInverse(ek[p++]);	             

	               // In the seven middle groups the negated additive keys land swapped (t3 before
	               // t2 in dk), matching the middle-word exchange between rounds; the first and
	               // last groups keep their order.
	               dk[--q] = t4;
	               dk[--q] = t2;
	               dk[--q] = t3;
	               dk[--q] = t1;
	            }	         	         
	            t1 = ek[p++];	           
	            t2 = ek[p++];

	            dk[--q] = t2;
	            dk[--q] = t1;

	            t1 = mulInverse(ek[p++]);
	            t2 = 0 - ek[p++] & 0xFFFF;
	            t3 = 0 - ek[p++] & 0xFFFF;
	            t4 = mulInverse(ek[p++]);

	            dk[--q] = t4;
	            dk[--q] = t3;
	            dk[--q] = t2;
	            dk[--q] = t1;
	            
	            ek = dk;
	         }
	        
	         byte[] bOut = new byte[8];
	        
	         int bOfs = 0;
	         byte[] Y = bytes;
	         int[] Z = ek;	      	        
	         int kd = 0;		         
	         int x0 = readShort(Y, bOfs);
	         int x1 = readShort(Y, bOfs + 2);
	         int x2 = readShort(Y, bOfs + 4);
	         int x3 = readShort(Y, bOfs + 6);

	         // Each round uses six subkeys: four for the multiply/add layer and two for the
	         // multiply-add step fed by a XOR c and b XOR d. The middle words end up exchanged.
	         for (int round = 0; round < 8; round++)
	         {	          

	            int a = mulMod(x0, Z[kd++]);
	            int b = (x1 + Z[kd++]) & 0xFFFF;
	            int c = (x2 + Z[kd++]) & 0xFFFF;
	            int d = mulMod(x3, Z[kd++]);

	            int t0 = c;
	            int t1 = b;
	            b = t0 ^ a;
	            c = t1 ^ d;	          

	            int e = mulMod(b, Z[kd++]);
	            c = (c + e) & 0xFFFF;
	            int f = mulMod(c, Z[kd++]);
	            c = (e + f) & 0xFFFF;

	            x0 = a ^ f;
	            x3 = d ^ c;
	            x1 = f ^ t0;
	            x2 = c ^ t1;
	         }		         
	        
	         // Uses the last four subkeys and reads x2 before x1, which undoes the exchange made
	         // in the eighth round.
	         int t0 = mulMod(x0, Z[kd++]);
	         int t1 = (x2 + Z[kd++]) & 0xFFFF;
	         int t2 = (x1 + Z[kd++]) & 0xFFFF;
	         int t3 = mulMod(x3, Z[kd]);

	         writeShort(t0, bOut, 0);	    
	         writeShort(t1, bOut, 2);
	         writeShort(t2, bOut, 4);
	         writeShort(t3, bOut, 6);
	   	        
	         System.arraycopy(bOut, 0, results, i * blockSize, blockSize);
	      }
	 
	      return results;
	   }
	
	    /**
	     * Turns each pair of hex digits into one byte, so "4a" becomes 74. An odd length throws
	     * IllegalArgumentException and a non-hex pair throws NumberFormatException.
	     */
	    private static byte[] hexToBytes(byte[] hex_bytes) {

	        if (hex_bytes.length % 2 != 0) {

	            throw new IllegalArgumentException("Length Not Double Num");

	        }

	        int len = hex_bytes.length;        

	        byte[] new_bytes = new byte[len / 2];

	        String hex;

	        for (int n = 0; n < len; n+=2) {

	             hex = new String(hex_bytes, n, 2);
	           
	             int hi_lo = Integer.parseInt(hex, 16);

	             new_bytes[n/2] = (byte)hi_lo;

	        }

	        return new_bytes;

	    }

}
