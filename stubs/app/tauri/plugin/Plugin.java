/*
 * Stand-in for Tauri's Android library (app.tauri), which no registry here serves: the base of a
 * plugin. Beside what plugins call, it holds the host's side: calling a @Command by name, and
 * handing the result of an activity started for a result to the @ActivityCallback named for it.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;

import callbacks.ActivityOutcome;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Plugin {
    private final Activity hostActivity;
    private Invoke resultInvoke;
    private String resultCallback;

    public Plugin(final Activity activity) {
        this.hostActivity = activity;
    }

    public void startActivityForResult(final Invoke invoke, final Intent intent, final String callbackName) {
        hostActivity.startActivityForResult(intent, 0);
        resultInvoke = invoke;
        resultCallback = callbackName;
    }

    /**
     * The host calls this before the Activity is destroyed.
     */
    public void onDestroy() {
    }

    /**
     * Calls the @Command of that name. What it throws rejects the invoke with its message.
     */
    public void runCommand(final String name, final Invoke invoke) {
        call(name, Command.class, invoke, null);
    }

    /**
     * Hands the result of the activity last started for a result to its @ActivityCallback, and
     * returns that activity's invoke.
     */
    public Invoke handleActivityResult(final int resultCode, final Intent data) {
        final Invoke invoke = resultInvoke;
        resultInvoke = null;
        call(resultCallback, ActivityCallback.class, invoke, new ActivityOutcome(resultCode, data));
        return invoke;
    }

    private void call(final String name, final Class<? extends Annotation> annotation, final Invoke invoke, final ActivityOutcome outcome) {
        for (final Method method : getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(annotation)) {
                try {
                    if (outcome == null) {
                        method.invoke(this, invoke);
                    } else {
                        method.invoke(this, invoke, outcome);
                    }
                } catch (InvocationTargetException e) {
                    invoke.reject(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    invoke.reject(e.toString());
                }
                return;
            }
        }
        invoke.reject("No command " + name + " found for plugin " + getClass().getName());
    }
}
