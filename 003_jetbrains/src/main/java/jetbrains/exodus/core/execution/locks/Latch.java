/*
 * Abstract latch with timed and untimed acquire, release and owner name. create() returns a
 * DebugLatch when debug logging is enabled, otherwise a ReleaseLatch.
 */
package jetbrains.exodus.core.execution.locks;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Latch {
	protected static final Log log = LogFactory.getLog(Latch.class);
	
	/**
	 * Read once at class load, so later log-level changes do not affect create().
	 */
	private static final boolean isdebugEnabled = log.isDebugEnabled();

	
	
	
	public abstract void acquire() throws InterruptedException;
	
	public abstract boolean acquire(long millis) throws InterruptedException;

	public abstract void release();
	
	public abstract String getOwnerName();

	
	public static Latch create() {
		return  isdebugEnabled ? new DebugLatch() : new ReleaseLatch();		
	}
}
