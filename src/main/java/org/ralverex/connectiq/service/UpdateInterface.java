/*
 * Declares one callback, onUpdateState, taking no arguments and returning nothing.
 */
package org.ralverex.connectiq.service;

public interface UpdateInterface {
    public void onUpdateState();

}
