/*
 * A timer task that, on each run, sends its handler a Message whose arg1 is the code given at
 * construction.
 */
package com.solrator.identityGuard.mobile;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

class OTPTimer extends TimerTask
{
	private Handler mHandler;
	private int mMsg;

	OTPTimer(Handler handler, int msg)
	{
		mHandler = handler;
		mMsg = msg;
	}

	@Override
	public void run()
	{
		Message message = new Message();
		message.arg1 = mMsg;

		mHandler.sendMessage(message);
	}
}
