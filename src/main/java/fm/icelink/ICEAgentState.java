/*
 * Lifecycle states of an ICE agent, from Inactive to Completed or Failed.
 */
package fm.icelink;

enum ICEAgentState {
    Inactive, Running, Completing, Completed, Failed
}
