// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class ManagedThread {
    private final Thread _thread;

    public ManagedThread(final SingleAction<ManagedThread> loop) {
        _thread = new Thread(() -> loop.invoke(this));
    }

    public void setIsBackground(boolean value) {
        _thread.setDaemon(value);
    }

    public void start() {
        _thread.start();
    }

    public void loopBegin() { }

    public void loopEnd() { }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
