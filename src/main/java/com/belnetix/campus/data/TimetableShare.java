/*
 * Turns a timetable, an owner name and an optional grid config into a prefixed text token, and
 * turns such a token back into a timetable. Encoding builds a JSON object with one-letter keys,
 * compresses it with raw DEFLATE and writes it as unpadded URL-safe Base64 through the nested B64
 * coder. Decoding undoes those steps in reverse order and builds a fresh Timetable, checking each
 * course, session and string against fixed limits. For any rejected or malformed input, decode
 * returns null instead of throwing, so callers only need a null check.
 */
package com.belnetix.campus.data;

import com.belnetix.campus.ScheduleSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialize a parsed {@link Timetable} into a compact, shareable string. The payload is the
 * timetable's structured data only — courses, sessions, week sets, locations, semester start
 * and the optional schedule grid.
 *
 * Wire format: {@link #PREFIX} + Base64 (URL-safe, no padding) of a DEFLATE-raw-compressed JSON
 * blob with short field names.
 *
 * {@link #decode} bounds the work it does on untrusted input: it rejects an oversized payload,
 * bounds the decompressor output, and rejects timetables implausibly large for a real semester.
 */
public final class TimetableShare {

    /**
     * Marks the start of the payload; decode searches for it anywhere in the text, so a token
     * pasted inside a longer message still decodes.
     */
    public static final String PREFIX = "TLKB1:";

    private static final int MAX_UNCOMPRESSED_BYTES = 2 * 1024 * 1024; // decompressed JSON ceiling
    private static final int MAX_SHARE_TEXT_CHARS = 3 * 1024 * 1024;   // share string ceiling
    private static final int MAX_SHARED_FIELD_CHARS = 512;             // location/time strings
    private static final int MAX_SHARED_COURSE_NAME_CHARS = 256;

    private TimetableShare() {}

    /** Decoded result: the timetable plus the original owner name and source semester/start. */
    public static final class Shared {
        /**
         * These start empty; decode overwrites them from the o, s and d keys, which read as empty
         * when the key is absent.
         */
        public String owner = "";
        public String semesterId = "";
        public String startDate = "";
        public JSONObject schedule;          // grid config; may be null
        public Timetable timetable;
    }

    /**
     * Same as the three-argument form with no grid config, so the output carries no w key.
     */
    public static String encode(Timetable timetable, String owner) throws JSONException {
        return encode(timetable, owner, null);
    }

    public static String encode(Timetable t, String owner, JSONObject schedule) throws JSONException {
        JSONObject root = new JSONObject();
        // Key w is written only when a grid is given; decode reads it with optJSONObject, so its
        // absence gives a null schedule.
        if (schedule != null) root.put("w", schedule);
        root.put("o", owner == null ? "" : owner);
        root.put("s", t.semester.id);
        root.put("d", t.semester.startDate);
        JSONArray cs = new JSONArray();
        for (Timetable.Course c : t.courses) {
            JSONObject co = new JSONObject();
            co.put("n", c.name);
            JSONArray ss = new JSONArray();
            for (Timetable.Session s : c.sessions) {
                JSONArray sa = new JSONArray();
                // Each session becomes a positional array of day, start section, end section,
                // compressed week string and location, plus start and end times only for custom
                // times, giving 5 or 7 elements; decode relies on this order.
                sa.put(s.dayOfWeek).put(s.startSection).put(s.endSection)
                        .put(WeekRange.compress(s.weeks))
                        .put(s.location == null ? "" : s.location);
                if (s.hasCustomTime()) sa.put(s.timeStart).put(s.timeEnd);
                ss.put(sa);
            }
            co.put("t", ss);
            cs.put(co);
        }
        root.put("c", cs);
        byte[] json = root.toString().getBytes(StandardCharsets.UTF_8);
        // Passing true for nowrap gives raw DEFLATE with no zlib header or checksum, which matches
        // the nowrap Inflater in decode.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true /*nowrap*/);
        d.setInput(json);
        // finish must be called before the loop, otherwise finished never becomes true and the
        // loop would not end.
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!d.finished()) {
            int n = d.deflate(buf);
            out.write(buf, 0, n);
        }
        // Releases the compressor's native memory; the Deflater cannot be used afterwards.
        d.end();
        return PREFIX + B64.encode(out.toByteArray());
    }

    /** Returns the decoded shared timetable, or {@code null} if the string is invalid/unsupported. */
    public static Shared decode(String share) {
        // Null or oversized text is rejected before any scanning or allocation.
        if (share == null || share.length() > MAX_SHARE_TEXT_CHARS) return null;
        int at = share.indexOf(PREFIX);
        if (at < 0) return null;
        // Find the Base64 run after the prefix and reject one longer than the
        // decompression cap could ever need.
        int start = at + PREFIX.length();
        int end = start;
        while (end < share.length() && B64.isChar(share.charAt(end))) end++;
        // N Base64 chars decode to floor(6N/8) bytes, so 2796204 chars give 2097153 bytes, one
        // byte above MAX_UNCOMPRESSED_BYTES, which the compressed-length check then rejects.
        if (end - start > 2796204) return null;
        try {
            byte[] compressed = B64.decode(share.substring(start, end));
            if (compressed.length > MAX_UNCOMPRESSED_BYTES) return null;
            Inflater inf = new Inflater(true /*nowrap*/);
            inf.setInput(compressed);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            boolean finished;
            // Cap both the compressed input and the inflated output so a small
            // "zip-bomb" share (a tiny input that inflates hugely) can't exhaust memory.
            int iterations = 0;
            try {
                // Each pass yields at most 2048 bytes, and the 10,000-pass bound ends the loop
                // even if the inflater keeps producing data; leaving early keeps finished false,
                // so the share is rejected.
                while (!inf.finished() && iterations++ < 10_000) {
                    int read = inf.inflate(buf);
                    // Zero bytes means the inflater needs more input or a dictionary, as with a
                    // truncated stream; stopping here leaves finished false.
                    if (read == 0) break;
                    // The check compares against the room left, so it runs before the write; with
                    // 2097000 bytes already held, a 2048-byte read exceeds the 152 bytes left and
                    // aborts.
                    if (read > MAX_UNCOMPRESSED_BYTES - baos.size()) {
                        throw new DataFormatException("share exceeds size limit");
                    }
                    baos.write(buf, 0, read);
                }
                finished = inf.finished();
            } finally {
                // Calling end in finally frees native memory even when the size check throws.
                inf.end();
            }
            if (!finished) return null;
            String json = baos.toString("UTF-8");
            TimetableStore.ensureBoundedJsonNesting(json);
            JSONObject root = new JSONObject(json);
            Shared shared = new Shared();
            shared.owner = root.optString("o", "");
            shared.semesterId = root.optString("s", "");
            shared.startDate = root.optString("d", "");
            shared.schedule = root.optJSONObject("w");
            // Bound every decoded string field. A share is off-device data; without these a
            // tiny payload could drive a disproportionately large in-memory timetable.
            if (shared.owner.length() > 4096 || shared.semesterId.length() > 4096
                    || shared.startDate.length() > 4096
                    || !validScheduleSize(shared.schedule)) {
                return null;
            }
            Timetable t = new Timetable();
            t.semester.id = shared.semesterId;
            t.semester.startDate = shared.startDate;
            // getJSONArray throws JSONException when c is missing or is not an array, and the
            // catch below turns that into null.
            JSONArray cs = root.getJSONArray("c");
            if (cs.length() > 500) return null;
            int totalSessions = 0;
            for (int i = 0; i < cs.length(); i++) {
                JSONObject co = cs.getJSONObject(i);
                Timetable.Course c = new Timetable.Course();
                c.name = co.optString("n", "");
                if (c.name.length() > MAX_SHARED_COURSE_NAME_CHARS) return null;
                // Keys come from the course's position in the array, so they are unique within one
                // decoded timetable.
                c.key = "shared_" + i;
                JSONArray ss = co.getJSONArray("t");
                // The running total is compared against 10000 minus this course's count to keep
                // the sum from overflowing; 9950 sessions so far plus 60 more fails because 9950 >
                // 9940.
                if (ss.length() > 100
                        || totalSessions > 10000 - ss.length()) return null;
                totalSessions += ss.length();
                for (int j = 0; j < ss.length(); j++) {
                    JSONArray sa = ss.getJSONArray(j);
                    // day, startSection, endSection, weeksCompressed, location[, timeStart, timeEnd]
                    if (sa.length() < 5 || sa.length() > 7) return null;
                    Timetable.Session s = new Timetable.Session();
                    // getInt throws JSONException for a non-numeric entry, which rejects the
                    // share.
                    s.dayOfWeek = sa.getInt(0);
                    s.startSection = sa.getInt(1);
                    s.endSection = sa.getInt(2);
                    // Validate the scheduling fields (days 1-7, sections 1-99, sane block order).
                    if (s.dayOfWeek < 1 || s.dayOfWeek > 7) return null;
                    if (s.startSection < 1 || s.startSection > 99
                            || s.endSection < s.startSection || s.endSection > 99) return null;
                    s.weeksRaw = sa.getString(3);
                    if (s.weeksRaw.length() > 4096) return null;
                    // Reject week sets with more than 99 weeks; an unparsable set becomes empty.
                    WeekRange.Parsed parsed = WeekRange.parse(s.weeksRaw);
                    // The size check runs before ok(), so an oversized set is rejected even when
                    // parsing also failed.
                    if (parsed.weeks.size() > 99) return null;
                    s.weeks = parsed.ok() ? new ArrayList<>(parsed.weeks) : new ArrayList<>();
                    s.location = sa.optString(4, "");
                    s.timeStart = sa.optString(5, "");
                    s.timeEnd = sa.optString(6, "");
                    if (s.location.length() > MAX_SHARED_FIELD_CHARS
                            || s.timeStart.length() > MAX_SHARED_FIELD_CHARS
                            || s.timeEnd.length() > MAX_SHARED_FIELD_CHARS) return null;
                    c.sessions.add(s);
                }
                t.courses.add(c);
            }
            shared.timetable = t;
            return shared;
        } catch (JSONException | DataFormatException
                 | UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed JSON, corrupt compressed data or bad Base64: treat as an invalid share.
            return null;
        }
    }

    /** Validate the shared schedule grid's size before it is copied onto the device. */
    private static boolean validScheduleSize(JSONObject w) {
        // A missing grid is allowed; only the d and b arrays are bounded, at 16 entries each, and
        // other keys pass unchecked.
        if (w == null) return true;
        JSONArray d = w.optJSONArray("d");
        JSONArray b = w.optJSONArray("b");
        return (d == null || d.length() <= ScheduleSettings.MAX_SECTIONS)
                && (b == null || b.length() <= ScheduleSettings.MAX_SECTIONS);
    }

    /** Minimal RFC-4648 URL-safe Base64 without padding. */
    public static final class B64 {
        private static final char[] ALPHA =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

        public static boolean isChar(char c) {
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
        }

        public static String encode(byte[] in) {
            // The capacity rounds up to whole 4-char groups, slightly more than the unpadded
            // output needs.
            StringBuilder sb = new StringBuilder(((in.length + 2) / 3) * 4);
            for (int i = 0; i < in.length; i += 3) {
                // Packs up to three bytes into a 24-bit value, high byte first, and missing bytes
                // stay zero; a final group of 1 byte emits 2 chars and a group of 2 bytes emits 3,
                // so no = padding is ever written.
                int v = (in[i] & 0xFF) << 16;
                if (i + 1 < in.length) v |= (in[i + 1] & 0xFF) << 8;
                if (i + 2 < in.length) v |= in[i + 2] & 0xFF;
                sb.append(ALPHA[(v >> 18) & 63]).append(ALPHA[(v >> 12) & 63]);
                if (i + 1 < in.length) sb.append(ALPHA[(v >> 6) & 63]);
                if (i + 2 < in.length) sb.append(ALPHA[v & 63]);
            }
            return sb.toString();
        }

        public static byte[] decode(String s) {
            // The lookup table is rebuilt on every call; unmapped entries stay -1, so any
            // non-ASCII char or any char outside the alphabet throws IllegalArgumentException.
            int[] lut = new int[128];
            Arrays.fill(lut, -1);
            for (int i = 0; i < ALPHA.length; i++) lut[ALPHA[i]] = i;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int buffer = 0, bits = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= 128 || lut[c] < 0) throw new IllegalArgumentException("bad char");
                buffer = (buffer << 6) | lut[c];
                bits += 6;
                // Once 8 or more bits are pending, the top 8 are emitted; the 2 or 4 bits left at
                // the end are dropped, which reverses the unpadded encoding.
                if (bits >= 8) {
                    bits -= 8;
                    out.write((buffer >> bits) & 0xFF);
                }
            }
            return out.toByteArray();
        }
    }

    /** Builds a mutable list from the given values. */
    public static List<Integer> list(int... ints) {
        // Boxes each value in order; with no arguments the list is empty.
        ArrayList<Integer> l = new ArrayList<>();
        for (int i : ints) l.add(i);
        return l;
    }
}
