/*
 * Decodes a URL-safe Base64 consent string into a string of bits, then extracts the purpose bits
 * and a per-vendor consent string. The constructor does all the work: decode maps the alphabet and
 * decodes, toBitString expands the bytes, and parseSegments reads fixed offsets for version 1
 * only. It then either copies a bit field or fills Header and VendorEntry objects, which
 * buildConsentBits expands. A decode failure, short input or other version leaves the getters
 * returning empty strings, or purposes without vendors.
 */
package com.gartetro.iab.internal.data;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TcStringDecoder {
    /**
     * One character per bit, filled only for version 1 input of more than 172 bits.
     */
    private String purposeBits = "";
    /**
     * Character i-1 holds the bit for vendor id i, for ids 1 to maxVendorId.
     */
    private String consentBits = "";
    private int version;
    private int maxVendorId;
    /**
     * Set only for range-encoded input, where buildConsentBits reads it.
     */
    private Header header;
    // constructor
    public TcStringDecoder(String tcString) {
        // A null tcString throws NullPointerException, because decode calls replaceAll on it
        // before any check.
        decode(tcString);
    }
    // helpers
    private StringBuilder toBitString(byte[] bytes) {
        StringBuilder bits = new StringBuilder();
        for (byte b : bytes) {
            int mask = 0x80;
            for (byte i = 0; i < 8; i++) {
                bits.append((b & mask) == 0 ? '0' : '1');
                b <<= 1;
            }
        }
        return bits;
    }
    private int parseBinary(String s) {
        // Every caller passes a non-empty run of 0 and 1 characters, and 16 bits give at most
        // 65535.
        return Integer.parseInt(s, 2);
    }
    private void buildConsentBits() {
        // Listed ids get the opposite of the default consent and all other ids get the default.
        // Example: default 0, entries 3 and range 5 to 6, maxVendorId 6 gives 001011. A range
        // whose start exceeds its end adds nothing, and ids above maxVendorId are ignored.
        List<Integer> vendorIds = new ArrayList<>();
        for (VendorEntry e : header.getEntries()) {
            if (e.getSingleOrRange() == '0') {
                vendorIds.add(parseBinary(e.getSingleVendorId()));
            } else {
                int start = parseBinary(e.getStartVendorId());
                int end = parseBinary(e.getEndVendorId());
                if (start <= end) for (int i = start; i <= end; i++) vendorIds.add(i);
            }
        }
        for (int i = 1; i <= maxVendorId; i++) {
            char c;
            // contains scans the list, so this loop costs about maxVendorId times the number of
            // listed ids.
            boolean direct = vendorIds.contains(i);
            if (direct) {
                c = header.getDefaultConsent() == '0' ? '1' : '0';
            } else {
                c = header.getDefaultConsent() == '0' ? '0' : '1';
            }
            consentBits += c;
        }
    }
    // parsing logic
    private void parseSegments(StringBuilder bits) {
        // Fewer than 173 bits cannot hold the encoding flag at index 172, so no field is set.
        if (bits.length() <= 172) return;
        version = parseBinary(bits.substring(0, 6));
        // For any other version all fields stay empty, though the version number is recorded.
        if (version != 1) return;
        maxVendorId = parseBinary(bits.substring(156, 172));
        char encodingType = bits.charAt(172);
        // Taken before the vendor section is checked, so truncated vendor data still leaves the
        // purposes available.
        purposeBits = bits.substring(132, 156);
        if (encodingType == '0') {
            // Bit-field form: the next maxVendorId bits map one per vendor; a shorter field leaves
            // the vendor bits empty.
            if (bits.length() < 173 + maxVendorId) return;
            consentBits = bits.substring(173, 173 + maxVendorId);
        } else {
            // 186 bits cover the default consent bit and the 12-bit entry count.
            if (bits.length() < 186) return;
            header = new Header();
            header.setDefaultConsent(bits.charAt(173));
            int numEntries = parseBinary(bits.substring(174, 186));
            header.setNumEntries(numEntries);
            int idx = 186;
            // Each entry is a flag bit followed by one 16-bit id, or by a start and end id (33
            // bits in all). Fewer entries than the count says leave the vendor bits empty.
            for (int i = 0; i < numEntries; i++) {
                VendorEntry entry = new VendorEntry();
                // The entry is added before the bounds check, but an early return never reaches
                // buildConsentBits.
                header.getEntries().add(entry);
                if (idx >= bits.length()) return;
                char b = bits.charAt(idx); idx++;
                if (bits.length() < idx + (b == '0' ? 16 : 32)) return;
                entry.setSingleOrRange(b);
                if (b == '0') {
                    entry.setSingleVendorId(bits.substring(idx, idx + 16)); idx += 16;
                } else {
                    entry.setStartVendorId(bits.substring(idx, idx + 16)); idx += 16;
                    entry.setEndVendorId(bits.substring(idx, idx + 16)); idx += 16;
                }
            }
            // Reached only when every counted entry was read.
            buildConsentBits();
        }
    }
    private void decode(String tcString) {
        byte[] decoded;
        try {
            // Maps the URL-safe characters back to the standard Base64 alphabet before decoding.
            String encoded = tcString.replaceAll("_", "/").replaceAll("-", "+");
            decoded = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            // Invalid Base64 leaves every field at its initial value.
            return;
        }
        StringBuilder bits = toBitString(decoded);
        parseSegments(bits);
    }
    // getters
    public String getPurposeBits() {
        return purposeBits;
    }
    public String getConsentBits() {
        return consentBits;
    }
    // inner classes
    public static class Header {
        /**
         * Holds '0' or '1'. buildConsentBits inverts it for listed vendors.
         */
        private char defaultConsent;
        /**
         * Kept for toString only; buildConsentBits iterates the entries list instead.
         */
        private int numEntries;
        private List<VendorEntry> entries;
        public char getDefaultConsent() {
            return defaultConsent;
        }
        public List<VendorEntry> getEntries() {
            // Created on first access, so a header with zero entries still returns an empty list.
            if (entries == null) entries = new ArrayList<>();
            return entries;
        }
        public void setDefaultConsent(char defaultConsent) {
            this.defaultConsent = defaultConsent;
        }

        public void setNumEntries(int numEntries) {
            this.numEntries = numEntries;
        }

        @Override
        public String toString() {
            return "\ndefaultConsent=" + defaultConsent +
                    "\nnumEntries=" + numEntries +
                    "\nentries=" + entries;
        }
    }
    public static class VendorEntry {
        /**
         * '0' marks a single id and '1' marks a start and end pair.
         */
        private char singleOrRange;
        /**
         * Ids are kept as 16-character bit strings and parsed in buildConsentBits.
         */
        private String singleVendorId;
        private String startVendorId;
        private String endVendorId;

        public String getEndVendorId() {
            return endVendorId;
        }

        public char getSingleOrRange() {
            return singleOrRange;
        }

        public String getSingleVendorId() {
            return singleVendorId;
        }

        public String getStartVendorId() {
            return startVendorId;
        }

        public void setEndVendorId(String endVendorId) {
            this.endVendorId = endVendorId;
        }

        public void setSingleOrRange(char singleOrRange) {
            this.singleOrRange = singleOrRange;
        }

        public void setSingleVendorId(String singleVendorId) {
            this.singleVendorId = singleVendorId;
        }

        public void setStartVendorId(String startVendorId) {
            this.startVendorId = startVendorId;
        }
        @Override
        public String toString() {
            return "\nsingleOrRange=" + singleOrRange +
                    "\nsingleVendorId=" + singleVendorId +
                    "\nstartVendorId=" + startVendorId +
                    "\nendVendorId=" + endVendorId;
        }
    }
}
