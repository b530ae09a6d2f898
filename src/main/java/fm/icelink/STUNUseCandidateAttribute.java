package fm.icelink;

/**
 * USE-CANDIDATE (0x0025), empty: the controlling agent nominates the pair.
 */
class STUNUseCandidateAttribute extends STUNAttribute {
}
