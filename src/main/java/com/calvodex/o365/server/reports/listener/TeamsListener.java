/*
 * Teams listener whose run only delegates to AbstractListener's run.
 */
package com.calvodex.o365.server.reports.listener;

public class TeamsListener extends AbstractListener{
    public TeamsListener(){
    }
    
    @Override
	public void run() {
        super.run();
	}
    
}
