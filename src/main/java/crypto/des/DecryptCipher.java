package crypto.des;

import bh.BlockCipher;

/**
 * With an empty body this compiles only if BlockCipher leaves no method abstract.
 */
class DecryptCipher implements BlockCipher {
}
