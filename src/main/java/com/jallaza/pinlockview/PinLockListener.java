package com.jallaza.pinlockview;

/**
 * Receives the PIN typed on a {@link PinLockView}.
 */
public interface PinLockListener {

    /**
     * The PIN has reached its full length. The view keeps it until deleted or
     * {@link PinLockView#resetPinLockView()}; the return value (accepted or not) is for the caller.
     */
    Boolean onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
