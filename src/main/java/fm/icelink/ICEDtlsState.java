/*
 * States of the DTLS handshake on a media stream.
 */
package fm.icelink;

enum ICEDtlsState {
    Inactive, Running, Finished, Failed
}
