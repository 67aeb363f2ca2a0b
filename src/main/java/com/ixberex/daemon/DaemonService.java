/*
 * Runs a background thread that wakes once a minute, reads a list of scheduled jobs from
 * defs/DaemonServices.xml under a base path, and starts each job in its own daemon thread when its
 * schedule matches the current time. run reloads the list on the first tick and then on every
 * second tick, and loadServices hands back the previous list when the file's modification time has
 * not advanced. checkServices formats the current time according to each entry's periodicidade and
 * compares the result with its inicio string. On a match, startDaemon instantiates the job class,
 * calls init and starts it, unless runningDaemons already holds a live thread under the same name.
 */
package com.ixberex.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DaemonService extends Thread {
	private static final Log log = LogFactory.getLog(DaemonService.class);

	/**
	 * Entries from the last successful parse; it is also what loadServices returns when the file
	 * is unchanged.
	 */
	private Vector servicos;
	/**
	 * Base directory used both to locate the configuration file and as the path handed to every
	 * job's init.
	 */
	private final String path; 
	
	/**
	 * Ticks since the last reload; it starts equal to RELOAD so the first pass loads the file.
	 */
	private int reloadIn;
	/**
	 * A reload happens every second tick: reloadIn goes RELOAD, 0, 1, 2, and reloads again at 2.
	 */
	private final int  RELOAD = 2; 
	/**
	 * True only during the first loop pass; "randomly" entries start only then.
	 */
	private boolean firstPass	= true;
	private boolean allDone		= false;
	/**
	 * Modification time of the file at the last parse; 0 means it has never been parsed.
	 */
	private long lastModified;
	
	/**
	 *  control variable
	 *  it maintains track of all 
	 * 	daemon threads. 
	 */
	private final Map<String, Thread> runningDaemons;
	
	/**
	 * Only prepares state; the caller must call start() to begin the schedule loop.
	 */
	public DaemonService(String path) {
		this.path = path;		
		runningDaemons = new HashMap<String, Thread>();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		reloadIn 	= RELOAD;		
		do{
			if( log.isDebugEnabled() )
				log.debug("\n" + "Thread reminder" + " [TIME : " + Calendar.getInstance().getTime() + "]" + "\n");

			if(allDone)
				return;
			
			if( reloadIn == RELOAD ){
				servicos = loadServices();
				reloadIn = 0;
			}  
					
			System.gc();	
			checkServices();
			
			try {
								
				// One tick per minute, since every schedule below compares times at minute
				// precision; each sleep ends a second into the next minute, whatever the work
				// took, so the ticks neither drift nor skip a minute.
				sleep(1 * 1 * 60 * 1000 - System.currentTimeMillis() % (60 * 1000) + 1000);
				
				// Reached only when the sleep finishes; an interrupt skips it, which postpones the
				// next reload by one tick.
				reloadIn++;
								
			} catch (InterruptedException e) {
				// An interrupt without allDone only logs, and the loop checks services again right
				// away.
				log.warn("Running", e);
			}finally{
				// Lets destroy stop the thread right after the interrupt, with no further check.
				if(allDone) return;
			}
			
			firstPass = false;
			
		}while(true);
	}
	
	public boolean isAllDone() {
		return allDone;
	}

	public void setAllDone(boolean b) {
		allDone = b;
	}

	/**
	 * Returns the cached list if the file has not changed, and otherwise parses it into a new
	 * Vector; a missing file or a parse failure throws, and because run does not catch it, the
	 * scheduler thread ends.
	 */
	private Vector loadServices(){
		
		InputStream xmlFile;
		String filePath		= path;
		
		// Makes base paths with or without a trailing separator yield the same file path.
		if(!filePath.endsWith(File.separator))
			filePath+= File.separator;
		
		// now, the consistence file
		// with all the information
		filePath += "defs" + File.separator + "DaemonServices.xml";
		
		File file 		= new File(filePath);
		
		// File.lastModified gives 0 for a missing file, so once a parse has succeeded, a deleted
		// file keeps the cached list; on the very first call, lastModified is 0 and parsing is
		// forced.
		if( (lastModified != 0) && (lastModified >= file.lastModified()) )
			return servicos;
		else
			lastModified = file.lastModified();
		
		Vector v		= new Vector();
		
		log.debug("Loading configuration file " + filePath);
		
		try {
			xmlFile 	= new FileInputStream(file);
		
		}catch( FileNotFoundException e1 ){
			throw new IllegalArgumentException("file: "+filePath+" doesn't exists");
		}
		
		try{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// no external entities in the configuration file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);
			
			// Only the first daemon element is read; if there is none, item(0) is null and the
			// resulting exception is rethrown below.
			NodeList elementos = 
				doc.getElementsByTagName("daemon").item(0).getChildNodes();
			
			for (int i = 0; i < elementos.getLength(); i++) {
	        	
	        	Node elemento = elementos.item(i);
	        	
	        	// Each servicos child of daemon becomes one Service, and all other children are
	        	// ignored.
	        	if( (elemento.getNodeType() == Node.ELEMENT_NODE) && elemento.getNodeName().equals("servicos") ) {
	        		
	        		NodeList servico = elemento.getChildNodes();
	        		        		
	        			// Fields come from the first child node of the nome, periodicidade,
	        			// inicio, classe and parametros elements; a missing element leaves that
	        			// field null.
	        			Service serv = new Service();
	        			
	        			for (int j = 0; j < servico.getLength(); j++) {

	        				Node item = servico.item(j);	
	        				
	        				if(item.getNodeType() == Node.ELEMENT_NODE) {	        					
		        				if( item.getNodeName().equals("nome") && item.hasChildNodes() ){
		        					serv.setNome(item.getChildNodes().item(0).getNodeValue());
		        				}	
		        				
		        				if( item.getNodeName().equals("periodicidade") && item.hasChildNodes() ){
		        					serv.setPeriodicidade(item.getChildNodes().item(0).getNodeValue());
		        				}
		        				
		        				if( item.getNodeName().equals("inicio") && item.hasChildNodes() ){
		        					serv.setInicio(item.getChildNodes().item(0).getNodeValue());
		        				}
		        				
		        				if( item.getNodeName().equals("classe") && item.hasChildNodes()){
		        					// A class name that cannot be found aborts the whole load, and
		        					// the cast is unchecked, so a class of the wrong type fails
		        					// only when startDaemon creates it.
		        					serv.setClazz((Class<DaemonServiceInterface>) Class.forName(item.getChildNodes().item(0).getNodeValue()));
		        				}
		        				
		        				if( item.getNodeName().equals("parametros") && item.hasChildNodes() ){
		        					serv.setParametros(item.getChildNodes().item(0).getNodeValue());
		        				}		        				
	        				}		        				
						}
	        			
	        			v.add(serv);
						
					}	        			
	        	}

		} catch (Exception e) {
			
			log.error("Loading services", e);
			throw new RuntimeException(e);	
		}
		
		log.info("Service configuration successfully parsed...");
		
		return v;
	}
	
	/**
	 * Unknown periodicidade values never start, and an entry with no periodicidade throws
	 * NullPointerException out of the loop; any exception from a start is rethrown and ends the
	 * scheduler thread.
	 */
	private void checkServices(){
		for( int i=0; i < servicos.size(); i++){
			Service s = (Service) servicos.get(i);
			
			/* RANDOMLY	*/
			if( s.getPeriodicidade().equals("randomly") ){
				
				// Starts on the first pass regardless of inicio.
				if( !firstPass ) continue;
				
				try{
					startDaemon(s);
					
				}catch(Exception e){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}					
			}

			/* ONCELY	*/			
			if( s.getPeriodicidade().equals("oncely") ){
				// The full date and minute must match, so this fires in at most one minute ever.
				SimpleDateFormat dateFormat 
					= new SimpleDateFormat("dd:MM:yyyy:HH:mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}

			/* YEARLY	*/			
			if( s.getPeriodicidade().equals("yearly") ){
				SimpleDateFormat dateFormat 
					= new SimpleDateFormat("dd:MM:HH:mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}			
									
			/* MONTHLY	*/			
			if( s.getPeriodicidade().equals("monthly") ){
				// A day such as 31 never matches in shorter months.
				SimpleDateFormat dateFormat 
					= new SimpleDateFormat("dd:HH:mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}
			
			/* WEEKLY	*/						
			if( s.getPeriodicidade().equals("weekly") ){
				// "E" yields the abbreviated day name in the default locale, so inicio must use
				// that locale's spelling.
				SimpleDateFormat dateFormat  = new SimpleDateFormat("E:HH:mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}
			
			/* DAILY	*/			
			if( s.getPeriodicidade().equals("daily") ){
				// For example, inicio "08:30" starts the job on the tick that falls in minute
				// 08:30.
				SimpleDateFormat dateFormat 
					= new SimpleDateFormat("HH:mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}

			/* HOURLY	*/			
			if( s.getPeriodicidade().equals("hourly") ){
				// Two-digit minutes: "05" matches minute five, while "5" never matches.
				SimpleDateFormat dateFormat 
					= new SimpleDateFormat("mm");
								
				try{					
					if( s.getInicio().equals( dateFormat.format( new Date() ) ) ){
						startDaemon(s);
					}
					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}

			/* EVERY: de N em N min, N dado em inicio	*/			
			if( s.getPeriodicidade().equals("every") ){

				SimpleDateFormat dateFormat = new SimpleDateFormat("mm");
								
				try{
					Date inicio = dateFormat.parse(s.getInicio());
					// Inicio "15" fires at minutes 0, 15, 30 and 45; with "07" it fires at 0, 7, …
					// 56 and then 0 again, a 4-minute gap; "00" divides by zero and throws.
					if( (new Date().getMinutes() % inicio.getMinutes()) == 0 ){
						startDaemon(s);
					}					
				}catch( Exception e ){
					log.error("Checking services", e);
					throw new RuntimeException(e);
				}			
			}
				
									
		}
	}
	
	/**
	 * Starts a DaemonService
	 */
	private void startDaemon(Service s) throws InstantiationException, IllegalAccessException {
		
		// Skips the start if a live thread is recorded under this name, so a long-running job is
		// not overlapped.
		if(!isRunning(s)){
			DaemonServiceInterface daemon 	= s.getClazz().newInstance();
			
			// The raw parameter string is split on commas, and a null string passes null.
			daemon.init( parseParam( s.getParametros() ), path);
			
			Thread t						= new Thread(daemon);
			// Daemon threads do not keep the JVM alive after other threads finish.
			t.setDaemon(true);
			t.start();
						
			// Replaces any dead entry for this name that isRunning has not already removed.
			runningDaemons.put(s.getNome(),  t);
			
		}else{
			log.info("Daemon " + s.getNome() + " Already Running! Not Started");
		}
			
	}
	
	/**
	 * Checks is a daemon process is running and
	 * if not, remove controll information
	 */
	private boolean isRunning(Service s) {
		// A null name is a valid HashMap key, so all unnamed services share one slot.
		if(runningDaemons.containsKey(s.getNome())){
			Thread daemonThread = runningDaemons.get(s.getNome());
			if(daemonThread.isAlive()){
				return true;
			}else{
				// OK, process already terminated
				// therefore we need to remove
				// this entry in the controll map
				runningDaemons.remove(s.getNome());
			}
		}
		return false;
	}

	/**
	 * Gets the parameter and break it in a String
	 * array of parameters using "," as separator character.
	 */
	private String[] parseParam(String param) {
		String[] retParam = null;
		Vector tmp		  = new Vector();
		
		if( param == null ) return null;
		
		// StringTokenizer skips empty tokens and keeps spaces: "a,,b" gives [a, b], "a, b" gives
		// [a, " b"], and "" gives an empty array.
		StringTokenizer tok = new StringTokenizer(param, ",");
		while( tok.hasMoreTokens() )
			tmp.add(tok.nextToken());
		
		retParam = new String[tmp.size()];		
		tmp.copyInto(retParam);
			
		return retParam;
	}

}
