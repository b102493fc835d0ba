package melnedex;

public class Tela {

	public static void main(String[] args) {
		// With no arguments there is nothing to print.
		if (args.length > 0) {
			System.out.println(args[0]);
		}
	}

}
