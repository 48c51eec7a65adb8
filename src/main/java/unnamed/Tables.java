/*
 * Constant lookup arrays shared through an interface, so every field is implicitly public, static
 * and final. indexMap, flagTable, valueTable and codeTable each hold 30 entries, so one index can
 * address all four.
 */
package unnamed;

public interface Tables {

	/**
	 * Runs 1 to 9 in order except that 8 comes before 7.
	 */
	int[] slotOrder = {
			1,
			2,
			3,
			4,
			5,
			6,
			8,
			7,
			9
		};

	int[] specialIds = {
			19,
			20,
			22
		};

	int[] extraIds = {
			18,
			17,
			27,
			26
		};

	/**
	 * Maps indices 0 to 20 to themselves, index 21 to 42, and indices 22 to 29 to 21 to 28, one
	 * lower.
	 */
	int[] indexMap = {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12,
			13,
			14,
			15,
			16,
			17,
			18,
			19,
			20,
			42,
			21,
			22,
			23,
			24,
			25,
			26,
			27,
			28
		};

	// bit flags per entry
	int[] flagTable = {
			0,
			1,
			2,
			4,
			1,
			18,
			18,
			64,
			64,
			128,
			4,
			68,
			260,
			32,
			48,
			96,
			288,
			128,
			384,
			0,
			0,
			256,
			0,
			0,
			0,
			0,
			0,
			512,
			0,
			0
		};

	int[] valueTable = {
			1000,
			300,
			400,
			500,
			500,
			600,
			600,
			700,
			1000,
			1000,
			100,
			200,
			300,
			250,
			500,
			1000,
			1250,
			750,
			1200,
			0,
			0,
			0,
			0,
			2500,
			2500,
			2500,
			0,
			0,
			0,
			0
		};

	/**
	 * The first seven entries match codeTable's first seven, then 71, 72 and 70 follow.
	 */
	int[] shortCodeTable = {
			61,
			62,
			63,
			64,
			65,
			66,
			67,
			71,
			72,
			70
		};

	/**
	 * Indices 21, 27 and 28 hold -1 instead of a code.
	 */
	int[] codeTable = {
			61,
			62,
			63,
			64,
			65,
			66,
			67,
			68,
			69,
			70,
			95,
			96,
			97,
			98,
			99,
			100,
			101,
			102,
			103,
			85,
			86,
			-1,
			87,
			90,
			88,
			89,
			9,
			-1,
			-1,
			253
		};

	byte[] byteCounts = {
			4,
			4,
			4
		};

	// 20, 20, 30, -5 $14, $14, $1e, $fb
	// 50, 50, 60, -10 $32, $32, $3c, $f6
	int[][] levelModifiers = {
		{0, 0, 0, 0},
		{20, 20, 30, -5},
		{50, 50, 60, -10}
	};

	/**
	 * Twelve entries in four runs: 0 for indices 0 to 3, 1 for 4 to 7, 2 for 8, and 3 for 9 to 11.
	 */
	byte[] groupTable = {
		 0,
		 0,
		 0,
		 0,
		 1,
		 1,
		 1,
		 1,
		 2,
		 3,
		 3,
		 3
	};

	/**
	 * Three entries, one for each row of levelModifiers.
	 */
	int[] levelBonus = {
			0,
			5,
			25
		};

}
