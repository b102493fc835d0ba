package melnedex;

public class Tela {

	public static void main(String[] args) {
		// With no arguments, args[0] throws ArrayIndexOutOfBoundsException.
		System.out.println(args[0]);
	}

}
