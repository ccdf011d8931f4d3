package com.melbetia.access.android;

class DelayedEventThread extends Thread {
    @Override
    public void run()
    {
        //Waits two seconds before sending the event
        try {
            // Fires event 101 two seconds after start. If the thread is interrupted during the
            // wait, the event is never fired.
            Thread.sleep(2000);
            Main.postToChain(101, null, 1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
