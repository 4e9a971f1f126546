/*
 * Hands out integers that are reused once freed: freed ids come back first, in the order they were
 * freed, and new ids are issued only when none are free. Starting at 65536, two obtains give 65536
 * and 65537; freeing the first makes the next obtain return 65536 again. Each entry frees only
 * into the registry that created it, at most once, and the finalizing variant frees itself when
 * garbage collected.
 */
package com.evsalia.wild.utils;

import java.util.LinkedList;

/**
 * Registry of integers, which are constantly added/removed.
 *
 * Can be used to obtain numbers consecutively; freed numbers are reused.
 */
public class IntegersRegistry {
    private final Object intsLock = new Object();
    private final LinkedList<Integer> freeInts = new LinkedList<>();
    /**
     * Next never-issued id; it increments with no bound check, so after Integer.MAX_VALUE it wraps
     * to negative values.
     */
    private int nextId;

    public IntegersRegistry(int startingId) {
        this.nextId = startingId;
    }

    public IntegerEntry obtain() {
        return new IntegerEntry(getFreeInt());
    }

    public FreeingOnFinalizeIntegerEntry obtainFreeingOnFinalize() {
        return new FreeingOnFinalizeIntegerEntry(getFreeInt());
    }

    public void free(IntegerEntry intEntry) {
        intEntry.freeIfIn(this);
    }

    public boolean wasObtainedHere(IntegerEntry intEntry) {
        return intEntry.isInnerThis(this);
    }

    private int getFreeInt() {
        int toReturn;
        synchronized (intsLock) {
            if (freeInts.isEmpty()) {
                toReturn = nextId++;
            } else {
                toReturn = freeInts.removeFirst();
            }
        }
        return toReturn;
    }

    public class IntegerEntry {
        private final int id;
        private boolean freed = false;

        private IntegerEntry(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Entries from another registry are ignored. The freed flag is checked under intsLock, so
         * an id is added back once even when two threads free it together.
         */
        protected void freeIfIn(IntegersRegistry callingReg) {
            if (isInnerThis(callingReg)) {
                synchronized (intsLock) {
                    if (!freed) {
                        callingReg.freeInts.add(id);
                        freed = true;
                    }
                }
            }
        }

        private boolean isInnerThis(IntegersRegistry callingReg) {
            return callingReg == IntegersRegistry.this;
        }
    }

    public class FreeingOnFinalizeIntegerEntry extends IntegerEntry {
        public FreeingOnFinalizeIntegerEntry(int id) {
            super(id);
        }

        /**
         * Frees the id on collection unless it was already freed explicitly, in which case the
         * call changes nothing.
         */
        @Override
        protected void finalize() throws Throwable {
            freeIfIn(IntegersRegistry.this);
            super.finalize();
        }
    }
}
