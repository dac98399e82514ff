// Stand-in for the error a PowerShell runspace reports, written from the product's callers.
package standin.powershell;

public class RunspaceException extends Exception {

	public RunspaceException(String message) {
		super(message);
	}
}
