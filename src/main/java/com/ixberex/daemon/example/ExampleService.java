package com.ixberex.daemon.example;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ixberex.daemon.DaemonServiceInterface;

/**
 * The README's example service: logs the parameters and the path that init gave it.
 */
public class ExampleService implements DaemonServiceInterface {
	private static final Log log = LogFactory.getLog(ExampleService.class);

	private String[] params;
	private String path;

	public void init(String[] params, String path) {
		this.params = params;
		this.path = path;
	}

	public void run() {
		log.info("ExampleService ran with parametros " + Arrays.toString(params) + " and path " + path);
	}

}
