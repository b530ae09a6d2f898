/*
 * Args for the allocate complete callback; adds no fields of its own.
 */
package fm.icelink;

class ICEServerAllocateCompleteArgs extends ICEServerAllocateArgsBase {
}
