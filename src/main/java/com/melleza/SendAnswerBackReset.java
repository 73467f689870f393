package com.melleza;

/** Ends the two-second window in which a second back press leaves the answer screen. */
final class SendAnswerBackReset implements Runnable {
    private final SendAnswer activity;

    SendAnswerBackReset(SendAnswer activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.backPressedOnce = false;
    }
}
