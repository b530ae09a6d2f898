/*
 * Outcome of a media stream's check list, which starts as Running.
 */
package fm.icelink;

enum ICECheckListState {
    Running, Completed, Failed
}
