package de.dorvavan.java.util;

import de.dorvavan.java.services.listener.TimeoutListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class TimeoutTimer implements a timeout operation.
 */
public class TimeoutTimer extends Thread {
	
	private AtomicBoolean running = new AtomicBoolean(true);
	
	/** The internal time. */
	private long internalTime;
	
	/** The begin time. */
	private long beginTime;
	
	/** The listener. */
	private TimeoutListener listener;
	
	/**
	 * Executes the thread.
	 */
	public void run()
	{
		// Busy-waits until the timeout fires or stopTimer is called; the listener is notified at
		// most once. With no listener the loop runs until stopTimer.
		while(running.get()){
			if((System.currentTimeMillis() - beginTime >= internalTime) && listener != null && running.get()){
				listener.onTimeout();
				running.set(false);
			}
		}
	}
	
	/**
	 * Sets an timeout value.
	 * 
	 * @param time the new timeout
	 */
	public void setTimeout(long time){
		this.internalTime = time; 
	}
	
	/**
	 * Adds the listener.
	 * 
	 * @param listener the listener
	 */
	public void addListener(TimeoutListener listener){
		this.listener = listener; 
	}
	
	
	/**
	 * Starts the timer.
	 */
	public void startTimer(){
		// Set the timeout and listener before this call; a Thread can be started only once.
		beginTime = System.currentTimeMillis();
		start();
	}
	
	/**
	 * Stops the time. This triggers no listener anymore.
	 */
	public void stopTimer(){
		running.set(false);		
	}
}
