package com.calvodex.o365.server.powershell;

/**
 * Receives the rows of a PowerShell command (or of a REST read), one at a time.
 */
public interface NativeListener {

	void updateData(Object row);
}
