/*
 * Ties the scheduler's lifetime to the servlet's: init starts one DaemonService rooted at the web
 * application's real path, and destroy stops it. GET and POST requests do nothing.
 */
package com.ixberex.daemon.servlet;

import com.ixberex.daemon.DaemonService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaemonServiceServlet extends HttpServlet {
	private static final Log log = LogFactory.getLog(DaemonServiceServlet.class);
	
	private DaemonService daemon;
	
	public DaemonServiceServlet(){}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{}
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{}
	
	public void init() throws ServletException{
		super.init();
		// Guards against a second scheduler thread if init runs again on this instance.
		if( daemon == null ){
			log.debug("\nStarting new DaemonService...\n");
			daemon = new DaemonService( getServletContext().getRealPath("/") );
			daemon.start();
		}
		
	}
	
    public void destroy(){
    	log.debug("\nDestroying DaemonService...\n");
    	// The flag is set before the interrupt, so the woken loop sees it and returns.
    	daemon.setAllDone(true);        
    	daemon.interrupt();

    }
									
}
