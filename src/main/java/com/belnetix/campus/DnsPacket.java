/*
 * Reads and writes DNS messages as raw bytes. The parsers pull the question name and type out of a
 * query, and the builders reuse that same query buffer to form either a blocked reply or a
 * server-failure reply. Only the first len bytes count, and every method that needs the end of the
 * question gets it from skipQuestionName.
 */
package com.belnetix.campus;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/** 最小 DNS UDP 报文构造/解析 */
final class DnsPacket {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    private static final int TYPE_CNAME = 5;

    private DnsPacket() {}

    public static byte[] buildBlockedResponse(byte[] query, int len, int qtype) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(128);
        o.write(query[0]);
        o.write(query[1]);
        // Flags 0x81 0x80 set the response bit, recursion desired and recursion available, with
        // return code 0.
        o.write(0b10000001);
        o.write(0b10000000);
        o.write(0);
        o.write(1);
        // A / AAAA 查询带一条全零地址的应答，其余类型无应答
        boolean withAnswer = qtype == TYPE_A || qtype == TYPE_AAAA;
        o.write(0);
        o.write(withAnswer ? 1 : 0);
        o.write(0);
        o.write(0);
        o.write(0);
        o.write(0);
        int qEnd = skipQuestionName(query, len);
        if (qEnd < 0 || qEnd + 4 > len) return null;
        // Copies the question name plus its 4-byte type and class; null is returned above when
        // those 4 bytes would pass len.
        o.write(query, 12, qEnd + 4 - 12);
        if (!withAnswer) return o.toByteArray();
        // The answer name is the pointer 0xC00C to offset 12, which is the question name; after it
        // come the type, class 1, a TTL of 60 seconds and the address length.
        o.write(0b11000000);
        o.write(12);
        o.write(0); o.write(qtype);
        o.write(0); o.write(1);
        o.write(0); o.write(0); o.write(0); o.write(60);
        o.write(0);
        if (qtype == TYPE_A) {
            o.write(4); o.write(0); o.write(0); o.write(0); o.write(0);
        } else {
            o.write(16);
            for (int i = 0; i < 16; i++) o.write(0);
        }
        return o.toByteArray();
    }

    public static byte[] buildServFail(byte[] query, int len) {
        int qEnd = skipQuestionName(query, len);
        // An unterminated name keeps only the 12-byte header, so the query buffer must hold at
        // least 12 bytes.
        int out = qEnd < 0 ? 12 : Math.min(len, qEnd + 4);
        byte[] f = new byte[out];
        System.arraycopy(query, 0, f, 0, out);
        f[2] = (byte) 0x81;
        // Return code 2 marks server failure; the question count is kept and the other counts are
        // zeroed below.
        f[3] = (byte) 0x82;
        f[6] = f[7] = f[8] = f[9] = f[10] = f[11] = 0;
        return f;
    }

    public static int id(byte[] q) {
        return ((q[0] & 0xFF) << 8) | (q[1] & 0xFF);
    }

    public static String parseQueryName(byte[] b, int len) {
        if (len < 12) return null;
        int qd = ((b[4] & 0xFF) << 8) | (b[5] & 0xFF);
        if (qd < 1) return null;
        StringBuilder sb = new StringBuilder(64);
        int pos = 12;
        int labels = 0;
        while (pos < len) {
            int l = b[pos] & 0xFF;
            if (l == 0) break;
            // Compression pointers are rejected, as are labels running past len and names of more
            // than 128 labels. Example: bytes 3 a b c 2 d e 0 give "abc.de".
            if ((l & 0xC0) == 0xC0) return null;
            pos++;
            if (pos + l > len) return null;
            if (sb.length() > 0) sb.append('.');
            for (int i = 0; i < l; i++) sb.append((char) (b[pos + i] & 0xFF));
            pos += l;
            if (++labels > 128) return null;
        }
        String s = sb.toString().toLowerCase(Locale.ROOT);
        return s.isEmpty() ? null : s;
    }

    public static int parseQueryType(byte[] b, int len) {
        int p = skipQuestionName(b, len);
        if (p < 0 || p + 2 > len) return -1;
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static int skipQuestionName(byte[] b, int len) {
        int pos = 12;
        while (pos < len) {
            int l = b[pos] & 0xFF;
            if (l == 0) return pos + 1;
            // A pointer ends the name after its 2 bytes. For 3 a b c 0 at offset 12 the result is
            // 17, where the type begins.
            if ((l & 0xC0) == 0xC0) return pos + 2;
            pos += l + 1;
        }
        return -1;
    }
}
