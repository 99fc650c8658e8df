/*
 * Computes a SHA-1 digest of a string's bytes in the platform default encoding and encodes the
 * 160-bit result as base64 text. The message is packed big-endian into 32-bit words, followed by a
 * padding bit and its bit length. Each 16-word block then runs 80 rounds that update five state
 * words, and the block's starting values are added back afterwards.
 */
package unnamed;

public final class Digest
{
    private static final int rotl(int n, int s)
    {
        return (n << s) | (n >>> (32-s));
    }


    // SHA-1 of the string's bytes, returned as a 28-character base64 string
    public static final String sha1Base64(String msg)
    {
        int H0 = 0x67452301;
        int H1 = 0xEFCDAB89;
        int H2 = 0x98BADCFE;
        int H3 = 0x10325476;
        int H4 = 0xC3D2E1F0;

        byte[] bmsg = msg.getBytes();

        // Word count is rounded up to whole 16-word blocks, with room for the 0x80 byte and the
        // length. 3 bytes give ((3+8)>>6)+1 = 1 block of 16 words; 56 bytes give 2 blocks.
        int[] M = new int[(((bmsg.length + 8) >> 6) + 1) << 4];

        int i=0;

        for(i=0; i<bmsg.length; i++)
        {
            // Byte i goes into word i/4 at shift 24, 16, 8 or 0, so the first byte of each group
            // is the top byte.
            M[i >> 2] |= bmsg[i] << (24 - (i%4 << 3));
        }

        // i now equals the message length, so the padding bit lands right after the last byte; the
        // last word holds the length in bits.
        M[i >> 2] |= 0x80 << (24 - (i%4 << 3));
        M[M.length-1] = bmsg.length << 3;

        int[] W = new int[80];
        int a, b, c, d, e;

        for(i=0; i<M.length; i+=16)
        {
            a = H0;
            b = H1;
            c = H2;
            d = H3;
            e = H4;

            // The first 16 schedule words come from the block and later ones are expanded from
            // earlier ones; the round function and constant change every 20 steps.
            for(int t=0; t<80; t++)
            {
                W[t] = (t < 16)
                       ? M[i+t]
                       : rotl(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16], 1);
                int T =
                    rotl(H0, 5) + H4 + W[t] +
                    ((t < 20)
                     ? 0x5A827999 + ((H1 & H2) | (~H1 & H3))
                     : (t < 40)
                     ? 0x6ED9EBA1 + (H1 ^ H2 ^ H3)
                     : (t < 60)
                     ? 0x8F1BBCDC + ((H1 & H2) | (H1 & H3) | (H2 & H3))
                     : 0xCA62C1D6 + (H1 ^ H2 ^ H3))
                    & 0xFFFFFFFF;

                H4 = H3;
                H3 = H2;
                H2 = rotl(H1, 30);
                H1 = H0;
                H0 = T;
            }

            H0 = (H0 + a) & 0xFFFFFFFF;
            H1 = (H1 + b) & 0xFFFFFFFF;
            H2 = (H2 + c) & 0xFFFFFFFF;
            H3 = (H3 + d) & 0xFFFFFFFF;
            H4 = (H4 + e) & 0xFFFFFFFF;
        }

        // one spare zero word so the last characters can read past H4
        int[] intBuf =
        {
            H0, H1, H2, H3, H4, 0
        };

        byte[] code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
        byte[] byteBuf = new byte[28];

        // Each of the 27 characters takes 6 bits starting at bit j*6. When a group spans two
        // words, offset 28 takes the low 4 bits plus 2 bits from the next word, and offset 30
        // takes 2 plus 4; j=5, for example, starts at bit 30 of H0. The 27th character covers bits
        // 156 to 161, and its last two bits come from the spare zero word.
        for(int j = 0; j < 27; j++)
        {
            int index = j * 6 >> 5;
            int offset = (j * 6) & 0x1F;

            if(offset <= 26)
            {
                byteBuf[j] = code[(intBuf[index] >> (32 - 6 - offset)) & 0x3F];
            }
            else if(offset == 28)
            {
                byteBuf[j] = code[((intBuf[index] & 0xF) << 2 | ((intBuf[index+1] >> 30) & 0x3)) & 0x3F];
            }
            else
            {
                byteBuf[j] = code[((intBuf[index] & 0x3) << 4 | ((intBuf[index+1] >> 28) & 0xF)) & 0x3F];
            }
        }

        byteBuf[27] = '=';

        return new String(byteBuf);
    }
}
