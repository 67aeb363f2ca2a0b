/*
 * Job contract: init receives parameters and base path before run.
 */
package com.ixberex.daemon;

public interface DaemonServiceInterface extends Runnable{
	
	public void init(String[] params, String path);

}
