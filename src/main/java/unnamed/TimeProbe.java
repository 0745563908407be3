/*
 * Holds small, independent methods that share no state: static methods that print Hello, getters
 * that return the current time as a new Date, methods that compare successive clock readings,
 * methods that always throw a wrapped exception, and methods that count a local loop to ten.
 */
package unnamed;

public class TimeProbe {

	/**
	 * Prints Hello on its own line whatever args holds, including null; the other sayHello methods
	 * behave the same way.
	 */
	public static void sayHelloOne(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloTwo(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloThree(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloFour(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloFive(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloSix(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloSeven(String args[]) {
		System.out.println("Hello");
	}

	public static void sayHelloEight(String args[]) {
		System.out.println("Hello");
	}

	/**
	 * Never returns normally: the checked Exception with message Failed is caught and rethrown as
	 * the cause of a RuntimeException, so callers need no throws clause. The other throw*Wrapped
	 * methods behave the same way.
	 */
	public void throwFirstWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call builds a new Date from the current instant, so two calls give distinct objects
	 * whose times can differ. The other Date getters behave the same way.
	 */
	public java.util.Date getBuildDate() {
		return new java.util.Date();
	}

	public java.util.Date getCheckDate() {
		return new java.util.Date();
	}

	public java.util.Date getExpiryDate() {
		return new java.util.Date();
	}

	/**
	 * The clock is read three separate times, so each branch compares the first reading with a
	 * later one. Example: first 1000, second 1001 (not less) and third 1001 (not equal) prints the
	 * forward message. Since currentTimeMillis is wall-clock time, a clock set back can reach the
	 * first branch. The other checkTime methods behave the same way.
	 */
	public void checkTimeFirst() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public java.util.Date getReleaseDate() {
		return new java.util.Date();
	}

	public void checkTimeSecond() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public void checkTimeThird() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public java.util.Date getJoinDate() {
		return new java.util.Date();
	}

	public java.util.Date getCreationDate() {
		return new java.util.Date();
	}

	public void throwSecondWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void checkTimeFourth() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public void throwFourthWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void checkTimeEighth() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public java.util.Date getLoadDate() {
		return new java.util.Date();
	}

	public void throwThirdWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void checkTimeFifth() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public void checkTimeSixth() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	public java.util.Date getNowDate() {
		return new java.util.Date();
	}

	public void throwFifthWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void throwSixthWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void throwSeventhWrapped() {
		try {
			throw new Exception("Failed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public java.util.Date getStartDate() {
		return new java.util.Date();
	}

	public void checkTimeSeventh() {
		long time = System.currentTimeMillis();
		if (System.currentTimeMillis() < time) {
			System.out.println("Time travelling, woo hoo!");
		} else if (System.currentTimeMillis() == time) {
			System.out.println("Time stood still!");
		} else {
			System.out.println("Ok, time still moving forward");
		}
	}

	/**
	 * The loop body is empty; i ends at 10 and is discarded on return. The other spin methods
	 * behave the same way.
	 */
	public void spinOne() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinTwo() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinThree() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinFour() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinFive() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinSix() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinSeven() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}

	public void spinEight() {
		int i;
		for (i = 0; i < 10; i++) {
		}
	}
}
