package com.calvodex.o365.server.reports.listener;

import java.util.logging.Logger;

/**
 * Has no behaviour of its own; run hands everything to AbstractListener.
 */
public class TeamsListener extends AbstractListener{
    private static Logger logger = Logger.getLogger("O365Logger");
    public TeamsListener(){
    }
    
    @Override
	public void run() {
        super.run();
	}
    
}
