/*
 * The two ICE roles; on a successful check the controlling agent nominates the pair.
 */
package fm.icelink;

enum ICEAgentRole {
    Controlling, Controlled
}
