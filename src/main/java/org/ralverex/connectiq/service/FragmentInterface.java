/*
 * Declares two callbacks: onMenuItem with an int item, and onUpdateState.
 */
package org.ralverex.connectiq.service;

public interface FragmentInterface {
    public void onMenuItem(int item);

    public void onUpdateState();

}
