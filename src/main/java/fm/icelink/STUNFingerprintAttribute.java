package fm.icelink;

/**
 * FINGERPRINT (0x8028); the CRC-32 is computed by STUNMessage.getBytes and checked by parseBytes.
 */
class STUNFingerprintAttribute extends STUNAttribute {
}
