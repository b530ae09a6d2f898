/*
 * Turns one SDP attribute line into a typed object and back. parse strips an optional "a=" prefix,
 * takes the name before the first colon and splits the rest on whitespace, then picks a subclass
 * by name. Each subclass rebuilds its text through getValue, and toString joins that text to the
 * name. Any runtime failure while reading fields or parsing numbers becomes one checked Exception
 * that names the whole line, so callers see a single error type for malformed input.
 */
package fm.icelink;

import fm.StringExtensions;

import java.util.Arrays;
import java.util.Base64;

/**
 * One "a=" line of an SDP message. toString gives "name:value", or "name" for a flag attribute,
 * without the "a=".
 */
abstract class SDPAttribute {
    private String _name;

    protected SDPAttribute(String name) {
        _name = name;
    }

    /** The text after "name:", or null for a flag attribute. */
    protected abstract String getValue();

    @Override
    public String toString() {
        String value = getValue();
        // A null from getValue drops the colon, so a flag such as rtcp-mux prints as its bare
        // name, while an empty value still prints "name:".
        return (value == null) ? _name : _name + ":" + value;
    }

    /**
     * Parses one attribute, with or without a leading "a=", into its typed class. Attributes of
     * other names are kept as they are.
     */
    public static SDPAttribute parse(String line) throws Exception {
        String text = line.startsWith("a=") ? line.substring(2) : line;
        int colon = text.indexOf(':');
        String name = (colon < 0) ? text : text.substring(0, colon);
        // Only the first colon splits, so colons inside the value survive, as in a fingerprint
        // "sha-256 AB:CD", and trim removes any spacing after the colon.
        String value = (colon < 0) ? null : text.substring(colon + 1).trim();
        // A missing value or field of a known attribute fails below and is reported as malformed.
        String[] p = (value == null) ? null : value.split("\\s+");
        try {
            switch (name) {
                case "candidate": {
                    // For "candidate:1 1 udp 2130706431 addr 5000 typ host", p[0] to p[5] fill the
                    // fixed fields, and the type starts as null so the pairs that follow must
                    // supply it.
                    SDPCandidateAttribute candidate = new SDPCandidateAttribute(p[0], Integer.parseInt(p[1]), p[2], Long.parseLong(p[3]), p[4], Integer.parseInt(p[5]), null);
                    // Name/value pairs follow; extensions other than typ, raddr and rport are skipped.
                    for (int i = 6; i + 1 < p.length; i += 2) {
                        // The loop bound stops before an unpaired last token, so a trailing "typ"
                        // with no value leaves the type null.
                        if (p[i].equals("typ")) {
                            candidate.setCandidateType(p[i + 1]);
                        } else if (p[i].equals("raddr")) {
                            candidate.setRelatedAddress(p[i + 1]);
                        } else if (p[i].equals("rport")) {
                            candidate.setRelatedPort(Integer.parseInt(p[i + 1]));
                        }
                    }
                    // getValue always writes "typ" followed by the type, so a candidate without
                    // one is rejected here, and the catch below reports it as malformed.
                    if (candidate.getCandidateType() == null) {
                        throw new IllegalArgumentException("no candidate type");
                    }
                    return candidate;
                }
                case "crypto": {
                    // The third field must carry the key inline, and the substring(7) below skips
                    // exactly the "inline:" prefix.
                    if (!p[2].startsWith("inline:")) {
                        throw new IllegalArgumentException("no inline key");
                    }
                    // Key and salt are 16 + 14 bytes; lifetime and MKI after '|' are ignored.
                    byte[] keySalt = Base64.getDecoder().decode(p[2].substring(7).split("\\|")[0]);
                    // With 30 decoded bytes the key gets bytes 0 to 15 and the salt bytes 16 to
                    // 29. Exactly 16 bytes gives an empty salt, and fewer makes the second
                    // copyOfRange throw, which is then reported as malformed.
                    return new SDPCryptoAttribute(Integer.parseInt(p[0]), p[1]).setKeySalt(Arrays.copyOfRange(keySalt, 0, 16), Arrays.copyOfRange(keySalt, 16, keySalt.length));
                }
                case "fingerprint":
                    return new SDPFingerprintAttribute(p[0], p[1]);
                case "ice-ufrag":
                    return new SDPIceUfragAttribute(p[0]);
                case "ice-pwd":
                    return new SDPIcePasswordAttribute(p[0]);
                case "rtcp":
                    // Only the port is required. In "port IN IP4 addr" the address is p[3], and
                    // any shorter form keeps it null so that getValue writes the port alone.
                    return new SDPRtcpAttribute(Integer.parseInt(p[0]), (p.length > 3) ? p[3] : null);
                case "rtcp-mux":
                    return new SDPRtcpMuxAttribute();
                case "sendrecv":
                    return new SDPSendReceiveAttribute();
                case "rtpmap": {
                    // For "111 opus/48000/2", encoding becomes [opus, 48000, 2], and the optional
                    // third part becomes the encoding parameters.
                    String[] encoding = p[1].split("/");
                    return new SDPRtpMapAttribute(Integer.parseInt(p[0]), encoding[0], Integer.parseInt(encoding[1]), (encoding.length > 2) ? encoding[2] : null);
                }
                default:
                    // Keeps the trimmed value, or null for a flag, so an unrecognised line prints
                    // back as name or name:value.
                    return new Unknown(name, value);
            }
        } catch (RuntimeException ex) {
            throw new Exception(StringExtensions.format("Malformed SDP attribute: {0}", line), ex);
        }
    }

    /** An attribute of a name this library does not read; written back as it was. */
    private static class Unknown extends SDPAttribute {
        /**
         * Null for a flag attribute, which makes toString print the name alone.
         */
        private String _value;

        Unknown(String name, String value) {
            super(name);
            _value = value;
        }

        protected String getValue() {
            return _value;
        }
    }
}
