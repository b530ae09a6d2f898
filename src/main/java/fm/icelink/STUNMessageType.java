/*
 * Class of a STUN message; ordinals match the two class bits STUNMessage packs.
 */
package fm.icelink;

/**
 * The class of a STUN message, in the order of its two class bits.
 */
enum STUNMessageType {
    Request, Indication, SuccessResponse, ErrorResponse
}
