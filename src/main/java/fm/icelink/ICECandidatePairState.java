/*
 * States a candidate pair moves through during connectivity checks.
 */
package fm.icelink;

enum ICECandidatePairState {
    Frozen, Waiting, InProgress, Succeeded, Failed
}
