/*
 * Starts the program by opening the main window through frmMain.main.
 */
package melnedex;

public class Main {

	public static void main(String[] args) {
		frmMain.main(null);
	}
}
