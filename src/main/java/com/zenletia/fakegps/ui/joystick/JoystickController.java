/*
 * Holds only the callback type through which stick readings reach a listener, and it keeps no
 * state.
 */
package com.zenletia.fakegps.ui.joystick;

public class JoystickController {

    /**
     * deg is the stick's angle in degrees, 0 east and 90 north; power runs from 0 at the centre
     * to 1 at the edge.
     */
    public interface JoystickListener {
        void OnButtonPress(int id, float deg, float power);

        void OnButtonUnPress(int id, float deg, float power);
    }
}
