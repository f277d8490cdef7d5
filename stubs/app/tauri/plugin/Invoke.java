/*
 * Stand-in for Tauri's Android library (app.tauri), which no registry here serves: one call of a
 * command, with its arguments, settled once by resolve or reject. The host reads how it settled.
 */
package app.tauri.plugin;

public class Invoke {
    private final JSObject args;
    private volatile boolean settled;
    private volatile JSObject resolved;
    private volatile String rejected;

    public Invoke(final JSObject args) {
        this.args = args;
    }

    public JSObject getArgs() {
        return args;
    }

    public void resolve(final JSObject data) {
        resolved = data;
        settled = true;
    }

    public void reject(final String message) {
        rejected = message;
        settled = true;
    }

    public boolean isSettled() {
        return settled;
    }

    /**
     * The resolved data, or null when the call was rejected or is still open.
     */
    public JSObject getResolved() {
        return resolved;
    }

    public String getRejected() {
        return rejected;
    }
}
