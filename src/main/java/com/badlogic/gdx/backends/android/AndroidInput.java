/*
 * Turns a view's touch and key callbacks into queued events and hands them to native code through
 * AndroidInputGlue. The listener methods only append to the queue under this object's lock.
 * processEvents swaps the queue for a fresh list under the same lock, then forwards each event
 * outside it, so posting never waits on native handling. The back key goes first to an optional
 * listener, and the catch flags decide whether back and menu are also consumed.
 */
package com.badlogic.gdx.backends.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.evsalia.wild.input.AndroidInputGlue;

import java.util.ArrayList;

/**
 * Listens to a view's touches and keys and queues them as they come on the UI thread.
 * processEvents, called on the GL thread each frame, hands the queue in order to the engine.
 */
public class AndroidInput implements View.OnTouchListener, View.OnKeyListener {

    /**
     * Gets each action of the back key before the engine. Returning true handles it, and the
     * engine doesn't get it.
     */
    public interface OnBackKeyListener {
        public enum Action {
            DOWN, UP
        }

        boolean onBackKey(Action action);
    }

    /**
     * Event kinds. processEvents sends any kind not matched by its cases to nativeKeyTyped, and
     * KEY_TYPED is the only kind left over.
     */
    private static final int TOUCH_DOWN = 0;
    private static final int TOUCH_DRAGGED = 1;
    private static final int TOUCH_UP = 2;
    private static final int KEY_DOWN = 3;
    private static final int KEY_UP = 4;
    private static final int KEY_TYPED = 5;

    private static final class Event {
        final int type;
        final int x, y, pointer;
        final int keyCode;
        final char character;

        Event(int type, int x, int y, int pointer, int keyCode, char character) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.pointer = pointer;
            this.keyCode = keyCode;
            this.character = character;
        }
    }

    private ArrayList<Event> queue = new ArrayList<>();
    /**
     * These fields are volatile so a value set on one thread is seen by onKey on the UI thread.
     */
    private volatile boolean catchBack = false;
    private volatile boolean catchMenu = false;
    private volatile OnBackKeyListener onBackKeyListener;

    public AndroidInput(View view) {
        view.setOnTouchListener(this);
        view.setOnKeyListener(this);
        // The view must be focusable and hold focus to receive key events at all.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /** A caught back key is consumed, so the system does not finish the activity. */
    public void setCatchBackKey(boolean catchBack) {
        this.catchBack = catchBack;
    }

    public void setCatchMenuKey(boolean catchMenu) {
        this.catchMenu = catchMenu;
    }

    public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
        this.onBackKeyListener = onBackKeyListener;
    }

    public void processEvents() {
        ArrayList<Event> events;
        synchronized (this) {
            // Swapping instead of copying lets post keep appending to the new list while this
            // batch is forwarded.
            events = queue;
            queue = new ArrayList<>();
        }
        for (Event e : events) {
            switch (e.type) {
                case TOUCH_DOWN:
                    AndroidInputGlue.nativeTouchDown(e.x, e.y, e.pointer);
                    break;
                case TOUCH_DRAGGED:
                    AndroidInputGlue.nativeTouchDragged(e.x, e.y, e.pointer);
                    break;
                case TOUCH_UP:
                    AndroidInputGlue.nativeTouchUp(e.x, e.y, e.pointer);
                    break;
                case KEY_DOWN:
                    AndroidInputGlue.nativeKeyDown(e.keyCode);
                    break;
                case KEY_UP:
                    AndroidInputGlue.nativeKeyUp(e.keyCode);
                    break;
                default:
                    AndroidInputGlue.nativeKeyTyped(e.character);
                    break;
            }
        }
    }

    private synchronized void post(Event event) {
        queue.add(event);
    }

    private void postTouch(int type, MotionEvent event, int index) {
        // Coordinates are truncated to whole pixels, so 10.7 becomes 10. The pointer id, not the
        // index, identifies a finger from one event to the next.
        post(new Event(type, (int) event.getX(index), (int) event.getY(index),
                event.getPointerId(index), 0, (char) 0));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                postTouch(TOUCH_DOWN, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // A cancelled gesture is reported as a release of the acting pointer.
            case MotionEvent.ACTION_CANCEL:
                postTouch(TOUCH_UP, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one gets its own dragged
                // event.
                for (int i = 0; i < event.getPointerCount(); i++)
                    postTouch(TOUCH_DRAGGED, event, i);
                break;
        }
        // Consuming every touch keeps the view receiving the rest of each gesture after its down
        // event.
        return true;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // The listener is read once, so a concurrent setOnBackKeyListener(null) can't change it
        // between the null check and the call.
        OnBackKeyListener listener = onBackKeyListener;
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null
                && listener.onBackKey(down ? OnBackKeyListener.Action.DOWN : OnBackKeyListener.Action.UP))
            return true;

        if (down) {
            post(new Event(KEY_DOWN, 0, 0, 0, keyCode, (char) 0));
            char character = (char) event.getUnicodeChar();
            // Keys without a character, such as arrows, give only down and up. A letter key gives
            // down, then typed.
            if (character != 0)
                post(new Event(KEY_TYPED, 0, 0, 0, keyCode, character));
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            post(new Event(KEY_UP, 0, 0, 0, keyCode, (char) 0));
        }
        // Keys that get this far are already queued for the engine. This return value only decides
        // whether the system also handles them; an uncaught back key goes on to the default
        // handling.
        return (keyCode == KeyEvent.KEYCODE_BACK && catchBack)
                || (keyCode == KeyEvent.KEYCODE_MENU && catchMenu);
    }
}
