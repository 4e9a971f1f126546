/*
 * Hosts a fullscreen activity that creates a NativeApplication in onCreate, passes pause and
 * resume to it, sends back-key presses to an overridable hook, and hands activity results to
 * listeners registered per request code. The listener creator is read only when
 * onCreateNativeApplication runs, so it has to be set before onCreate reaches that call; setting
 * it later does not affect the existing application. Callers can take request codes from the
 * shared registry and register a listener under the same code before starting an activity for a
 * result.
 */
package com.evsalia.wild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.badlogic.gdx.backends.android.AndroidInput;
import com.evsalia.wild.utils.IntegersRegistry;

import java.util.ArrayList;

public class WildActivity extends Activity {

    /**
     * Request codes handed out by this registry start at 65536 (1 << 16) and count up, with freed
     * codes reused first.
     */
    private final IntegersRegistry requestCodesRegistry = new IntegersRegistry(1 << 16);

    private NativeApplicationListener.NativeApplicationListenerCreator nativeApplicationListenerCreator;
    private NativeApplication nativeApplication;
    /**
     * Maps a request code to its listeners; every access synchronizes on this array itself.
     */
    private final SparseArray<ArrayList<OnActivityResultListener>> listeners = new SparseArray<ArrayList<OnActivityResultListener>>();
    private Handler handler;
    /**
     * Set to true after onResume and false after onPause; isInForeground reports this value.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-argument Handler binds to the looper of the thread running onCreate, so runnables
        // posted through getHandler run on that thread.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so these window calls
        // come before the native application is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the window title.
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);   // Set the window to be fullscreen
        // Clearing this flag keeps it from overriding the fullscreen flag set just above.
        getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.onCreateNativeApplication();
    }

    /**
     * Returns false for every action; subclasses override it to react to the back key, since the
     * listener installed in onCreateNativeApplication calls this method.
     */
    public boolean onNativeApplicationBackKey(AndroidInput.OnBackKeyListener.Action action) {
        return false;
    }

    /**
     * Creates the application named "wild" with whatever creator is set at this moment, then
     * routes its back-key events to onNativeApplicationBackKey.
     */
    public void onCreateNativeApplication() {
        nativeApplication = new NativeApplication(this, "wild", nativeApplicationListenerCreator);
        nativeApplication.input.getInput().setOnBackKeyListener(new AndroidInput.OnBackKeyListener() {
            @Override
            public boolean onBackKey(AndroidInput.OnBackKeyListener.Action action) {
                return onNativeApplicationBackKey(action);
            }
        });
    }

    protected SurfaceView getNativeApplicationSurfaceView() {
        return nativeApplication.getSurfaceView();
    }

    protected NativeApplication getNativeApplication() {
        return nativeApplication;
    }

    protected void setNativeApplicationListenerCreator(NativeApplicationListener.NativeApplicationListenerCreator nativeApplicationListenerCreator) {
        this.nativeApplicationListenerCreator = nativeApplicationListenerCreator;
    }

    @Override
    protected void onPause() {
        // The native application is paused before the framework's onPause runs, and resumed before
        // onResume runs.
        nativeApplication.onPause(this);
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        nativeApplication.onResume(this);
        super.onResume();
        resumed = true;
    }
    
    public Handler getHandler() {
        return handler;
    }

    public boolean isInForeground() {
        return resumed;
    }

    public IntegersRegistry getRequestCodesRegistry() {
        return requestCodesRegistry;
    }
    
    /**
     * Appends without checking for duplicates, so a listener registered twice under one code is
     * called twice per result; the put stores a newly created list and leaves an existing one in
     * place.
     */
    public void registerOnActivityResultListener(int requestCode, OnActivityResultListener listener) {
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> items = listeners.get(requestCode);
            if (items == null) {
                items = new ArrayList<OnActivityResultListener>();
            }
            items.add(listener);
            listeners.put(requestCode, items);
        }
    }

    /**
     * Removes one occurrence of the listener, and drops the list once it is empty so the code no
     * longer has an entry.
     */
    public void unregisterOnActivityResultListener(int requestCode, OnActivityResultListener listener) {
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> items = listeners.get(requestCode);
            if (items != null) {
                items.remove(listener);
                if (items.size() <= 0) {
                    listeners.remove(requestCode);
                }
            }
        }
    }

    /**
     * Results whose request code has no listeners are ignored. Listeners run while the lock is
     * held and the list is being iterated, so a callback must not register or unregister under the
     * same request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        synchronized (listeners) {
            ArrayList<OnActivityResultListener> items = listeners.get(requestCode);
            if (items != null) {
                for (OnActivityResultListener item : items) {
                    item.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
