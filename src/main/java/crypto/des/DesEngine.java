/*
 * Encrypts or decrypts single 8-byte blocks with a DES-style 16-round Feistel network, keyed by a
 * 56-bit key split into two 28-bit halves. The constructor packs the 7 or 8 key bytes into those
 * halves once. processBlock splits each block into even and odd bits, then rotates the key halves
 * before each round and mixes the right half into the left through feistel. Finally it interleaves
 * the halves back into bytes. The index tables and S-boxes are static and only read, and the
 * instance fields are final, so one engine can process any number of blocks.
 */
package crypto.des;

import bh.BlockCipher;

// DES block cipher working on 8-byte blocks with a 7- or 8-byte key.
public class DesEngine {
  
  /**
   * Shared BlockCipher instances, built once when the class loads.
   */
  public static final BlockCipher ENCRYPTOR = new EncryptCipher();
  public static final BlockCipher DECRYPTOR = new DecryptCipher();
  
  /**
   * 48 bit positions within the 32-bit right half, read in order by feistel. Entry j picks the bit
   * that becomes expanded bit j, so some positions appear twice.
   */
  private static final int[] expansionIndex = 
      new int[] {0, 31, 30, 29, 28, 27, 28, 27, 26, 25, 24, 23, 24, 23, 22, 21, 
          20, 19, 20, 19, 18, 17, 16, 15, 16, 15, 14, 13, 12, 11, 12, 11, 
          10, 9, 8, 7, 8, 7, 6, 5, 4, 3, 4, 3, 2, 1, 0, 31};
  
  /**
   * 32 bit positions within the S-box output. The j-th entry picks the bit that becomes bit 31 - j
   * of the round function's result.
   */
  private static final int[] permutationIndex =  
      new int[] {16, 25, 12, 11, 3, 20, 4, 15, 31, 17, 9, 6, 27, 14, 1, 
          22, 30, 24, 8, 18, 0, 5, 29, 23, 13, 19, 2, 26, 10, 21, 28, 7};
  
  /**
   * 48 bit positions within the 56-bit value keyLeft << 28 | keyRight. Each entry is paired with
   * expansionIndex at the same j, so both tables must keep 48 entries.
   */
  private static final int[] pc2Index = 
      new int[] {42, 39, 45, 32, 55, 51, 53, 28, 41, 50, 35, 46, 33, 
          37, 44, 52, 30, 48, 40, 49, 29, 36, 43, 54, 15, 4, 25, 19, 9, 
          1, 26, 16, 5, 11, 23, 8, 12, 7, 17, 0, 22, 3, 10, 14, 6, 20, 
          27, 24};
  
  /**
   * Eight tables of 64 entries, each indexed directly by one 6-bit chunk of the expanded,
   * key-mixed value; every entry is a value from 0 to 15, so it fits in a nibble.
   */
  private static final byte[][] sBoxes = new byte[][] {
    { 14,  0,  4, 15, 13,  7,  1,  4,  2, 14, 15,  2, 11, 13,  8,  1, 
       3, 10, 10,  6,  6, 12, 12, 11,  5,  9,  9,  5,  0,  3,  7,  8, 
       4, 15,  1, 12, 14,  8,  8,  2, 13,  4,  6,  9,  2,  1, 11,  7, 
      15,  5, 12, 11,  9,  3,  7, 14,  3, 10, 10,  0,  5,  6,  0, 13},
    { 15,  3,  1, 13,  8,  4, 14,  7,  6, 15, 11,  2,  3,  8,  4, 14, 
       9, 12,  7,  0,  2,  1, 13, 10, 12,  6,  0,  9,  5, 11, 10,  5, 
       0, 13, 14,  8,  7, 10, 11,  1, 10,  3,  4, 15, 13,  4,  1,  2, 
       5, 11,  8,  6, 12,  7,  6, 12,  9,  0,  3,  5,  2, 14, 15,  9},
    { 10, 13,  0,  7,  9,  0, 14,  9,  6,  3,  3,  4, 15,  6,  5, 10, 
       1,  2, 13,  8, 12,  5,  7, 14, 11, 12,  4, 11,  2, 15,  8,  1, 
      13,  1,  6, 10,  4, 13,  9,  0,  8,  6, 15,  9,  3,  8,  0,  7, 
      11,  4,  1, 15,  2, 14, 12,  3,  5, 11, 10,  5, 14,  2,  7, 12},
    {  7, 13, 13,  8, 14, 11,  3,  5,  0,  6,  6, 15,  9,  0, 10,  3, 
       1,  4,  2,  7,  8,  2,  5, 12, 11,  1, 12, 10,  4, 14, 15,  9, 
      10,  3,  6, 15,  9,  0,  0,  6, 12, 10, 11,  1,  7, 13, 13,  8, 
      15,  9,  1,  4,  3,  5, 14, 11,  5, 12,  2,  7,  8,  2,  4, 14},
    {  2, 14, 12, 11,  4,  2,  1, 12,  7,  4, 10,  7, 11, 13,  6,  1, 
       8,  5,  5,  0,  3, 15, 15, 10, 13,  3,  0,  9, 14,  8,  9,  6, 
       4, 11,  2,  8,  1, 12, 11,  7, 10,  1, 13, 14,  7,  2,  8, 13, 
      15,  6,  9, 15, 12,  0,  5,  9,  6, 10,  3,  4,  0,  5, 14,  3},
    { 12, 10,  1, 15, 10,  4, 15,  2,  9,  7,  2, 12,  6,  9,  8,  5, 
       0,  6, 13,  1,  3, 13,  4, 14, 14,  0,  7, 11,  5,  3, 11,  8, 
       9,  4, 14,  3, 15,  2,  5, 12,  2,  9,  8,  5, 12, 15,  3, 10, 
       7, 11,  0, 14,  4,  1, 10,  7,  1,  6, 13,  0, 11,  8,  6, 13},
    {  4, 13, 11,  0,  2, 11, 14,  7, 15,  4,  0,  9,  8,  1, 13, 10, 
       3, 14, 12,  3,  9,  5,  7, 12,  5,  2, 10, 15,  6,  8,  1,  6, 
       1,  6,  4, 11, 11, 13, 13,  8, 12,  1,  3,  4,  7, 10, 14,  7, 
      10,  9, 15,  5,  6,  0,  8, 15,  0, 14,  5,  2,  9,  3,  2, 12},
    { 13,  1,  2, 15,  8, 13,  4,  8,  6, 10, 15,  3, 11,  7,  1,  4, 
      10, 12,  9,  5,  3,  6, 14, 11,  5,  0,  0, 14, 12,  9,  7,  2, 
       7,  2, 11,  1,  4, 14,  1,  7,  9,  4, 12, 10, 14,  8,  2, 13, 
       0, 15,  6, 12, 10,  9, 13,  0, 15,  3,  3,  5,  5,  6,  8, 11}
  };
  
  /**
   * The two 28-bit key halves before any rotation; processBlock rotates local copies, so these
   * stay fixed after construction.
   */
  private final int keyLeft, keyRight;
  
  /**
   * Reads keyLength bytes starting at offset; any other length than 7 or 8 throws
   * IllegalArgumentException before a field is set. Bytes are sign-extended when widened to int,
   * but every mask keeps bits 0 to 7 only, so the sign never reaches the halves.
   */
  public DesEngine(byte[] key, int offset, int keyLength) {
    int left, right;
    if (keyLength == 8) {
      // Split the key bits into two 28-bit halves; the lowest bit of each byte is ignored.
      int left1 = key[offset++];
      int left2 = key[offset++];
      int left3 = key[offset++];
      int left4 = key[offset++];
      int right1 = key[offset++];
      int right2 = key[offset++];
      int right3 = key[offset++];
      int right4 = key[offset];
      // Three bits from each of the first four bytes and four from each of the last four make 28
      // bits. The highest target is (right4 & 0x80) << 20 = bit 27, so the half stays within 28
      // bits, which the rotation in processBlock relies on.
      left = 
          (left1 & 0x20) >> 1 | (left1 & 0x40) << 6 | (left1 & 0x80) << 13 |
          (left2 & 0x20) | (left2 & 0x40) << 7 | (left2 & 0x80) << 14 | 
          (left3 & 0x20) << 1 | (left3 & 0x40) << 8 | (left3 & 0x80) << 15 | 
          (left4 & 0x20) << 2 | (left4 & 0x40) << 9 | (left4 & 0x80) << 16 | 
          (right1 & 0x10) >> 4 | (right1 & 0x20) << 3 | (right1 & 0x40) << 10 | (right1 & 0x80) << 17 | 
          (right2 & 0x10) >> 3 | (right2 & 0x20) << 4 | (right2 & 0x40) << 11 | (right2 & 0x80) << 18 | 
          (right3 & 0x10) >> 2 | (right3 & 0x20) << 5 | (right3 & 0x40) << 12 | (right3 & 0x80) << 19 | 
          (right4 & 0x10) >> 1 | (right4 & 0x20) << 6 | (right4 & 0x40) << 13 | (right4 & 0x80) << 20;
      // The remaining 28 bits; bit 0x01 of a byte appears in neither expression.
      right = 
          (left1 & 0x02) << 19 | (left1 & 0x04) << 10 | (left1 & 0x08) << 1 | (left1 & 0x10) >> 4 | 
          (left2 & 0x02) << 20 | (left2 & 0x04) << 11 | (left2 & 0x08) << 2 | (left2 & 0x10) >> 3 | 
          (left3 & 0x02) << 21 | (left3 & 0x04) << 12 | (left3 & 0x08) << 3 | (left3 & 0x10) >> 2 | 
          (left4 & 0x02) << 22 | (left4 & 0x04) << 13 | (left4 & 0x08) << 4 | (left4 & 0x10) >> 1 | 
          (right1 & 0x02) << 23 | (right1 & 0x04) << 14 | (right1 & 0x08) << 5 | 
          (right2 & 0x02) << 24 | (right2 & 0x04) << 15 | (right2 & 0x08) << 6 | 
          (right3 & 0x02) << 25 | (right3 & 0x04) << 16 | (right3 & 0x08) << 7 | 
          (right4 & 0x02) << 26 | (right4 & 0x04) << 17 | (right4 & 0x08) << 8;
    } else if (keyLength == 7) {
      // A 7-byte key holds the 56 key bits without parity bits.
      int left1 = key[offset++];
      int left2 = key[offset++];
      int left3 = key[offset++];
      int left4 = key[offset++];
      int right1 = key[offset++];
      int right2 = key[offset++];
      int right3 = key[offset];
      // Across left and right, each of the 56 bits of the seven bytes is used exactly once, and
      // again no result bit lies above bit 27.
      left = 
          (left1 & 0x01) << 21 | (left1 & 0x20) >> 1 | (left1 & 0x40) << 6 | (left1 & 0x80) << 13 |
          (left2 & 0x01) << 14 | (left2 & 0x02) << 21 | (left2 & 0x40) >> 1 | (left2 & 0x80) << 6 | 
          (left3 & 0x01) << 7 | (left3 & 0x02) << 14 | (left3 & 0x04) << 21 | (left3 & 0x80) >> 1 | 
          (left4 & 0x01) | (left4 & 0x02) << 7 | (left4 & 0x04) << 14 | (left4 & 0x08) << 21 | 
          (right1 & 0x02) | (right1 & 0x04) << 7 | (right1 & 0x08) << 14 | (right1 & 0x10) << 21 | 
          (right2 & 0x04) | (right2 & 0x08) << 7 | (right2 & 0x10) << 14 | (right2 & 0x20) << 21 | 
          (right3 & 0x08) | (right3 & 0x10) << 7 | (right3 & 0x20) << 14 | (right3 & 0x40) << 21;
      right = 
          (left1 & 0x02) << 19 | (left1 & 0x04) << 10 | (left1 & 0x08) << 1 | (left1 & 0x10) >> 4 | 
          (left2 & 0x04) << 19 | (left2 & 0x08) << 10 | (left2 & 0x10) << 1 | (left2 & 0x20) >> 4 | 
          (left3 & 0x08) << 19 | (left3 & 0x10) << 10 | (left3 & 0x20) << 1 | (left3 & 0x40) >> 4 | 
          (left4 & 0x10) << 19 | (left4 & 0x20) << 10 | (left4 & 0x40) << 1 | (left4 & 0x80) >> 4 | 
          (right1 & 0x01) << 9 | (right1 & 0x20) << 19 | (right1 & 0x40) << 10 | (right1 & 0x80) << 1 | 
          (right2 & 0x01) << 18 | (right2 & 0x02) << 9 | (right2 & 0x40) << 19 | (right2 & 0x80) << 10 | 
          (right3 & 0x01) << 27 | (right3 & 0x02) << 18 | (right3 & 0x04) << 9 | (right3 & 0x80) << 19;
    } else {
      throw new IllegalArgumentException();
    }
    this.keyLeft = left;
    this.keyRight = right;
  }
  
  /**
   * Reads 8 bytes at bytes[offset] and writes 8 at output[outOffset]. All input is held in locals
   * before the first write, so the same array and offset may be passed for in-place work.
   */
  public void processBlock(byte[] bytes, int offset, byte[] output, int outOffset) {
    int byte1 = bytes[offset++];
    int byte2 = bytes[offset++];
    int byte3 = bytes[offset++];
    int byte4 = bytes[offset++];
    int byte5 = bytes[offset++];
    int byte6 = bytes[offset++];
    int byte7 = bytes[offset++];
    int byte8 = bytes[offset];
    // Split the block into its even bits (left) and its odd bits (right).
    int left = 
        (byte1 & 0x01) | (byte1 & 0x04) << 6 | (byte1 & 0x10) << 12 | (byte1 & 0x40) << 18 |
        (byte2 & 0x01) << 1 | (byte2 & 0x04) << 7 | (byte2 & 0x10) << 13 | (byte2 & 0x40) << 19 |
        (byte3 & 0x01) << 2 | (byte3 & 0x04) << 8 | (byte3 & 0x10) << 14 | (byte3 & 0x40) << 20 |
        (byte4 & 0x01) << 3 | (byte4 & 0x04) << 9 | (byte4 & 0x10) << 15 | (byte4 & 0x40) << 21 |
        (byte5 & 0x01) << 4 | (byte5 & 0x04) << 10 | (byte5 & 0x10) << 16 | (byte5 & 0x40) << 22 |
        (byte6 & 0x01) << 5 | (byte6 & 0x04) << 11 | (byte6 & 0x10) << 17 | (byte6 & 0x40) << 23 |
        (byte7 & 0x01) << 6 | (byte7 & 0x04) << 12 | (byte7 & 0x10) << 18 | (byte7 & 0x40) << 24 |
        (byte8 & 0x01) << 7 | (byte8 & 0x04) << 13 | (byte8 & 0x10) << 19 | (byte8 & 0x40) << 25;
    // Bit 2m + 1 of byte k goes to bit 8m + k - 1; for example, byte1 bit 7 lands at bit 24.
    int right = 
        (byte1 & 0x02) >> 1 | (byte1 & 0x08) << 5 | (byte1 & 0x20) << 11 | (byte1 & 0x80) << 17 |
        (byte2 & 0x02) << 0 | (byte2 & 0x08) << 6 | (byte2 & 0x20) << 12 | (byte2 & 0x80) << 18 |
        (byte3 & 0x02) << 1 | (byte3 & 0x08) << 7 | (byte3 & 0x20) << 13 | (byte3 & 0x80) << 19 |
        (byte4 & 0x02) << 2 | (byte4 & 0x08) << 8 | (byte4 & 0x20) << 14 | (byte4 & 0x80) << 20 |  
        (byte5 & 0x02) << 3 | (byte5 & 0x08) << 9 | (byte5 & 0x20) << 15 | (byte5 & 0x80) << 21 |
        (byte6 & 0x02) << 4 | (byte6 & 0x08) << 10 | (byte6 & 0x20) << 16 | (byte6 & 0x80) << 22 |
        (byte7 & 0x02) << 5 | (byte7 & 0x08) << 11 | (byte7 & 0x20) << 17 | (byte7 & 0x80) << 23 |
        (byte8 & 0x02) << 6 | (byte8 & 0x08) << 12 | (byte8 & 0x20) << 18 | (byte8 & 0x80) << 24;
    // Read from the lowest bit, one bit per round: rounds 1, 2, 9 and 16 rotate by one, the other
    // twelve by two. That is 4 + 24 = 28 places, one full turn of a 28-bit half.
    int keyImprint = 0x7efc; // 0111 1110 1111 1100: a set bit rotates the key halves by two
    int keyLeft = this.keyLeft;
    int keyRight = this.keyRight;
    for (int i = 0; i < 16; i++, keyImprint >>= 1) {
      // Prepare the key for the current round.
      {
        int shift = keyImprint & 0x01;
        // Rotates left by shift + 1 within 28 bits. With shift 0, >> 27 brings bit 27 down to bit
        // 0 while << 1, masked to 28 bits, moves the rest up. The arithmetic >> only brings in
        // zeros because the halves never use bit 28 or above.
        keyLeft = keyLeft >> (27 - shift) | ((keyLeft << (shift + 1)) & 0x0fffffff);
        keyRight = keyRight >> (27 - shift) | ((keyRight << (shift + 1)) & 0x0fffffff);
      }
      // Perform the actual round: left takes the old right, right becomes left ^ f(right).
      int mixed = left ^ (feistel(right, keyLeft, keyRight) ^ right);
      right ^= mixed;
      left = mixed ^ right;
    }
    // Interleave both halves back into eight bytes.
    byte1 = 
        (right & 0x01) | ((left << 1) & 0x02) | ((right >> 6) & 0x04) | ((left >> 5) & 0x08) | 
        ((right >> 12) & 0x10) | ((left >> 11) & 0x20) | ((right >> 18) & 0x40) | ((left >> 17) & 0x80);
    byte2 = 
        ((right >> 1) & 0x01) | (left & 0x02) | ((right >> 7) & 0x04) | ((left >> 6) & 0x08) | 
        ((right >> 13) & 0x10) | ((left >> 12) & 0x20) | ((right >> 19) & 0x40) | ((left >> 18) & 0x80);
    byte3 = 
        ((right >> 2) & 0x01) | ((left >> 1) & 0x02) | ((right >> 8) & 0x04) | ((left >> 7) & 0x08) | 
        ((right >> 14) & 0x10) | ((left >> 13) & 0x20) | ((right >> 20) & 0x40) | ((left >> 19) & 0x80);
    byte4 = 
        ((right >> 3) & 0x01) | ((left >> 2) & 0x02) | ((right >> 9) & 0x04) | ((left >> 8) & 0x08) | 
        ((right >> 15) & 0x10) | ((left >> 14) & 0x20) | ((right >> 21) & 0x40) | ((left >> 20) & 0x80);
    byte5 = 
        ((right >> 4) & 0x01) | ((left >> 3) & 0x02) | ((right >> 10) & 0x04) | ((left >> 9) & 0x08) | 
        ((right >> 16) & 0x10) | ((left >> 15) & 0x20) | ((right >> 22) & 0x40) | ((left >> 21) & 0x80);
    byte6 = 
        ((right >> 5) & 0x01) | ((left >> 4) & 0x02) | ((right >> 11) & 0x04) | ((left >> 10) & 0x08) | 
        ((right >> 17) & 0x10) | ((left >> 16) & 0x20) | ((right >> 23) & 0x40) | ((left >> 22) & 0x80);
    byte7 = 
        ((right >> 6) & 0x01) | ((left >> 5) & 0x02) | ((right >> 12) & 0x04) | ((left >> 11) & 0x08) | 
        ((right >> 18) & 0x10) | ((left >> 17) & 0x20) | ((right >> 24) & 0x40) | ((left >> 23) & 0x80);
    byte8 = 
        ((right >> 7) & 0x01) | ((left >> 6) & 0x02) | ((right >> 13) & 0x04) | ((left >> 12) & 0x08) | 
        ((right >> 19) & 0x10) | ((left >> 18) & 0x20) | ((right >> 25) & 0x40) | ((left >> 24) & 0x80);
    // The casts keep the low 8 bits of each assembled value.
    output[outOffset++] = (byte) byte1;
    output[outOffset++] = (byte) byte2;
    output[outOffset++] = (byte) byte3;
    output[outOffset++] = (byte) byte4;
    output[outOffset++] = (byte) byte5;
    output[outOffset++] = (byte) byte6;
    output[outOffset++] = (byte) byte7;
    output[outOffset]   = (byte) byte8;
  }

  // The DES round function: expansion, key mixing, S-box substitution and permutation.
  private static int feistel(int right, int keyLeft, int keyRight) {
    // Collects the 48 key-mixed bits most significant first, so the bit for j = 0 ends at bit 47.
    long in = 0;
    {
      long kl = keyLeft & 0xffffffffL;
      long kr = keyRight & 0xffffffffL;
      // keyLeft takes bits 28 to 55 and keyRight bits 0 to 27; the 0xffffffffL masks stop a sign
      // from being widened into the long.
      long key = (kl << 28) | kr;
      for (int j = 0; j < 48; j++) {
        // Only the lowest bit of rr is kept. Shifts reach at most bit 31 of right and bit 55 of
        // the key, so both stay in range.
        long rr = (right >> expansionIndex[j]) ^ (key >> pc2Index[j]);
        in = in << 1 | (rr & 0x1);
      }    
    }
    int out = 0;
    {
      for (int j = 0; j < 8; j++) {
        // Each step takes the lowest 6 bits, the last appended, for sBoxes[7 - j], so bits 42 to
        // 47 meet sBoxes[0] at j = 7. The nibble enters at bits 28 to 31 while earlier ones move
        // down; the unsigned >>> keeps a nibble of 8 or more from copying its top bit downward. In
        // the end sBoxes[0]'s output sits at bits 28 to 31 and sBoxes[7]'s at bits 0 to 3.
        out = out >>> 4 | (sBoxes[7 - j][(int) (in & 0x3f)] << 28);
        in >>= 6;
      }
    }
    {
      int result = 0;
      for (int j = 0; j < 32; j++) {
        // >> binds tighter than &, so one bit is picked at a time. The bit chosen at j = 0 is
        // shifted 31 more times and ends as bit 31.
        result = (out >> permutationIndex[j] & 1) | (result << 1);
      }
      return result;
    }
  }
}
