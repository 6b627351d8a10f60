/*
 * Contract for a dialog's confirm and cancel outcomes; each method takes any object and returns a
 * boolean.
 */
package com.android.nmc.view;

public interface DialogImpl {
    boolean determine(Object object);
    boolean cancel(Object object);
}
