/*
 * Applies a fixed list of per-day totals to payment rows of one emp by sending one SQL UPDATE per
 * list entry. Each UPDATE sets a credit date on every matched row and a commission proportional to
 * that row's own value. main2 drives the run: it sets up the database, stores emp in a static
 * field, fills the static fpgs map through initFpg, then calls consolida once per entry in source
 * order. consolida resolves the entry's string key to an fpg through that map, turns the date
 * strings into a one-day window and a credit date with the Datetime helper, divides commission by
 * value, and passes the statement to VendaPagamento.execUpdate. The static emp and fpgs are the
 * state that ties these steps together.
 */
package renrenix.migracao.victrola;

import renrenix.Constantes;
import renrenix.entities.FormaPagamento;
import renrenix.entities.VendaPagamento;

import guru.GuruDB;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;

/**
 * Fills in credit dates and commission rates on VendaPagamento rows of one emp, from per-day
 * totals listed in main2. Each call's string key is turned into an fpg through fpgs.
 */
public class ConsolidacaoRedeVictrola {
	/**
	 * Starts at 0, the int default. consolida reads it from this field, so main2 must set it
	 * before the first call. initFpg takes it as a parameter instead.
	 */
	private static int emp;
	/**
	 * The logger comes from Constantes rather than being created for this class, so its level and
	 * output follow whatever configuration that shared instance carries.
	 */
	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Filled by initFpg and read by consolida. The map starts empty, so any consolida call made
	 * before initFpg throws for every key. Being static, the entries outlive a single run of main2
	 * within the same JVM.
	 */
	static Hashtable<String, FormaPagamento> fpgs = new Hashtable<String, FormaPagamento>();

	/**
	 * Only this method is a JVM entry point. It initialises the test database and returns, so
	 * running the class performs no updates. main2 holds the load and runs only when called
	 * directly.
	 */
	public static void main(String[] args) throws Exception {
		GuruDB.initTest();
		new Date();
	}

	/**
	 * Calls run top to bottom, and each is its own UPDATE. Order matters only where two calls
	 * share the transaction day and map to the same fpg: the later call's credit date and rate are
	 * what remain. Adding a call for a day already listed replaces that day's values; it does not
	 * add to them.
	 */
	public static void main2(String[] args) throws Exception {
		// main2 repeats the setup call that main makes, so calling main2 directly does not depend
		// on main having run first. The setup still comes before the first UPDATE that consolida
		// sends.
		GuruDB.initTest();
		// Must come before initFpg and every consolida call. initFpg receives this value, and
		// consolida reads the field directly in its WHERE clause.
		ConsolidacaoRedeVictrola.emp = 100;
		// Must run before the first consolida, or the empty map makes that call throw.
		initFpg(emp);
		// fpg 29 rows of this transaction day are written by this call alone. The month-gap calls
		// further down also name this day, but their keys resolve to other fpg codes, so the WHERE
		// clauses select different rows and neither block overwrites the other.
		consolida("2014-2-1", "2014-2-3", 2, "Visa Electr", 46.0, 1.18, 44.82);
		// This call and the next share a day but not a key, so fpg sends them to disjoint rows.
		// fpg 30 rows of the day get 6.06 / 238 ≈ 0.025462 and fpg 29 rows get 6.40 / 251 ≈
		// 0.025498. A 10.00 row therefore ends with about 0.2546 or 0.2550, depending on its fpg.
		consolida("2014-2-2", "2014-2-3", 4, "Maestro", 238.0, 6.06, 231.94);
		consolida("2014-2-2", "2014-2-3", 4, "Visa Electr", 251.0, 6.40, 244.6);
		consolida("2014-2-8", "2014-2-10", 1, "Visa Electr", 59.4, 1.51, 57.89);
		consolida("2014-2-8", "2014-2-10", 1, "Maestro", 48.18, 1.23, 46.95);
		// The count argument, 2 here, takes no part in the UPDATE. Every fpg 29 row of the day is
		// written whether the table holds two such rows, more, or none, and a mismatch raises
		// nothing. The whole number 162 is an int literal widened to double, so the rate is 4.14 /
		// 162 ≈ 0.025556.
		consolida("2014-2-9", "2014-2-10", 2, "Visa Electr", 162, 4.14, 157.86);
		// Same day as the call above but another key, so its credit date two days out lands only
		// on fpg 30 rows. The fpg 29 rows of the day keep the one-day gap set just above, because
		// the two UPDATEs never select the same row.
		consolida("2014-2-9", "2014-2-11", 1, "Maestro", 40, 1.02, 38.98);
		consolida("2014-2-10", "2014-2-12", 1, "Visa Electr", 12.1, 0.31, 11.79);
		consolida("2014-2-12", "2014-2-13", 2, "Visa Electr", 38.5, 0.98, 37.52);
		// This call has the same day and key as the previous call, so it replaces that call's
		// credit date and rate for every row of the day. The rows end with a credit date two days
		// out instead of one, and with rate 1.17 / 45.76 ≈ 0.025568 instead of 0.98 / 38.5 ≈
		// 0.025455.
		consolida("2014-2-12", "2014-2-14", 1, "Visa Electr", 45.76, 1.17, 44.59);
		// The deposit here is three days after the transaction. consolida builds its window from
		// the transaction date alone, so the width of the gap has no effect on which rows match;
		// it changes only the credit date that gets written.
		consolida("2014-2-14", "2014-2-17", 3, "Visa Electr", 123.18, 3.14, 120.04);
		consolida("2014-2-14", "2014-2-17", 1, "Maestro", 5.5, 0.14, 5.36);
		consolida("2014-2-15", "2014-2-17", 1, "Maestro", 164, 4.18, 159.82);
		consolida("2014-2-15", "2014-2-17", 3, "Visa Electr", 182.6, 4.65, 177.95);
		consolida("2014-2-18", "2014-2-20", 1, "Maestro", 15.4, 0.39, 15.01);
		consolida("2014-2-20", "2014-2-21", 1, "Maestro", 40.48, 1.03, 39.45);
		// This replaces the fpg 30 call above for the same day. The credit date moves from one day
		// to four days after the transaction, and the rate drops from 1.03 / 40.48 ≈ 0.025445 to
		// 0.37 / 14.7 ≈ 0.025170. A 40.00 row ends with about 1.007 in commission instead of
		// 1.018.
		consolida("2014-2-20", "2014-2-24", 1, "Maestro", 14.7, 0.37, 14.33);
		consolida("2014-2-21", "2014-2-24", 3, "Visa Electr", 411.8, 10.50, 401.3);
		consolida("2014-2-22", "2014-2-24", 2, "Maestro", 126.8, 3.24, 123.56);
		consolida("2014-2-22", "2014-2-24", 1, "Visa Electr", 141.08, 3.60, 137.48);
		// This repeats the previous call argument for argument. Because the UPDATE sets values
		// rather than adding to them, the rows end exactly as after a single call.
		consolida("2014-2-22", "2014-2-24", 1, "Visa Electr", 141.08, 3.60, 137.48);
		consolida("2014-2-23", "2014-2-25", 1, "Visa Electr", 82.13, 2.09, 80.04);
		consolida("2014-2-24", "2014-2-26", 1, "Maestro", 22.7, 0.58, 22.12);
		consolida("2014-2-24", "2014-2-26", 1, "Visa Electr", 59.4, 1.51, 57.89);
		consolida("2014-2-25", "2014-2-26", 1, "Maestro", 130.9, 3.34, 127.56);
		consolida("2014-2-26", "2014-2-28", 1, "Maestro", 81.4, 2.08, 79.32);
		// The commission is the int literal 12, which Java widens to 12.0 when it is passed as a
		// double parameter. consolida therefore divides in floating point, 12 / 470.91 ≈ 0.025483,
		// rather than producing an integer quotient of 0.
		consolida("2014-2-27", "2014-2-28", 3, "Visa Electr", 470.91, 12, 458.91);
		consolida("2014-2-27", "2014-3-5", 1, "Maestro", 76.45, 1.95, 74.5);
		consolida("2014-2-28", "2014-3-5", 5, "Maestro", 287.9, 7.35, 280.55);
		consolida("2014-2-28", "2014-3-5", 2, "Visa Electr", 63.25, 1.61, 61.64);
		// Same day, fpg 29 and deposit date as the previous call, so only the rate changes: 3.24 /
		// 127.25 ≈ 0.025462 replaces 1.61 / 63.25 ≈ 0.025455. The two calls are not merged, so the
		// rows do not get the combined 4.85 / 190.50 ≈ 0.025459 either.
		consolida("2014-2-28", "2014-3-5", 1, "Visa Electr", 127.25, 3.24, 124.01);
		consolida("2014-3-1", "2014-3-5", 8, "Visa Electr", 478.16, 12.20, 465.96);
		consolida("2014-3-1", "2014-3-5", 1, "Maestro", 22, 0.56, 21.44);
		consolida("2014-3-2", "2014-3-5", 1, "Visa Electr", 92.4, 2.36, 90.04);
		consolida("2014-3-3", "2014-3-5", 3, "Visa Electr", 132.55, 3.38, 129.17);
		consolida("2014-3-4", "2014-3-6", 1, "Visa Electr", 58.3, 1.49, 56.81);
		consolida("2014-3-6", "2014-3-7", 1, "Maestro", 63.8, 1.63, 62.17);
		consolida("2014-3-6", "2014-3-7", 1, "Visa Electr", 27.5, 0.70, 26.8);
		// This call has the same day and key as the previous call. The credit date for all of that
		// day's rows moves from one day to four days after the transaction, and the rate becomes
		// 0.77 / 30 ≈ 0.025667.
		consolida("2014-3-6", "2014-3-10", 1, "Visa Electr", 30, 0.77, 29.23);
		consolida("2014-3-7", "2014-3-10", 5, "Maestro", 336.68, 8.60, 328.08);
		consolida("2014-3-7", "2014-3-10", 5, "Visa Electr", 424.2, 10.81, 413.39);
		// This call shares day and key with the call two lines up, and a call with a different key
		// sits between them. This one still overwrites the earlier one, because only the same day
		// and fpg conflict. The rate becomes 0.76 / 29.7 ≈ 0.025589 instead of 8.60 / 336.68 ≈
		// 0.025543.
		consolida("2014-3-7", "2014-3-10", 1, "Maestro", 29.7, 0.76, 28.94);
		consolida("2014-3-8", "2014-3-10", 4, "Maestro", 286.7, 7.31, 279.39);
		consolida("2014-3-8", "2014-3-10", 11, "Visa Electr", 757.25, 19.32, 737.93);
		// An eleven-payment total for this day and fpg 29 is set one call up and replaced here by
		// a one-payment total. Rows end with 0.79 / 30.8 ≈ 0.025649 rather than 19.32 / 757.25 ≈
		// 0.025513. A 100.00 row carries about 2.565 in commission instead of 2.551.
		consolida("2014-3-8", "2014-3-10", 1, "Visa Electr", 30.8, 0.79, 30.01);
		consolida("2014-3-9", "2014-3-10", 2, "Maestro", 86.2, 2.20, 84);
		consolida("2014-3-9", "2014-3-10", 12, "Visa Electr", 787.49, 20.09, 767.4);
		consolida("2014-3-9", "2014-3-10", 1, "Visa Electr", 99, 2.52, 96.48);
		// This is the third call for this day and key, and it is the one that sticks. Every row of
		// the day gets a credit date two days out and rate 1.45 / 56.98 ≈ 0.025448.
		consolida("2014-3-9", "2014-3-11", 1, "Visa Electr", 56.98, 1.45, 55.53);
		consolida("2014-3-10", "2014-3-11", 2, "Maestro", 122.1, 3.12, 118.98);
		consolida("2014-3-11", "2014-3-12", 1, "Maestro", 36, 0.92, 35.08);
		consolida("2014-3-11", "2014-3-12", 1, "Visa Electr", 58.85, 1.50, 57.35);
		// Shares day and fpg 29 with the call above but carries a deposit two days out instead of
		// one. The UPDATE selects by day and fpg only, so every fpg 29 row of the day, including
		// any the call above matched, takes this later date and 0.83 / 32.56 ≈ 0.025491.
		consolida("2014-3-11", "2014-3-13", 1, "Visa Electr", 32.56, 0.83, 31.73);
		consolida("2014-3-12", "2014-3-13", 6, "Maestro", 272.81, 6.96, 265.85);
		consolida("2014-3-12", "2014-3-13", 4, "Visa Electr", 331.8, 8.46, 323.34);
		consolida("2014-3-13", "2014-3-14", 4, "Maestro", 244.7, 6.24, 238.46);
		consolida("2014-3-13", "2014-3-14", 3, "Visa Electr", 159.48, 4.07, 155.41);
		// After this call, all fpg 29 rows of the day carry a credit date four days after the
		// transaction rather than one. Their rate becomes 3.17 / 124.3 ≈ 0.025503, in place of
		// 4.07 / 159.48 ≈ 0.025520 from the three-payment call above.
		consolida("2014-3-13", "2014-3-17", 1, "Visa Electr", 124.3, 3.17, 121.13);
		consolida("2014-3-14", "2014-3-17", 9, "Visa Electr", 735.48, 18.76, 716.72);
		consolida("2014-3-15", "2014-3-17", 2, "Maestro", 157, 4.01, 152.99);
		consolida("2014-3-15", "2014-3-17", 10, "Visa Electr", 863, 22.02, 840.98);
		consolida("2014-3-16", "2014-3-17", 8, "Maestro", 385.14, 9.83, 375.31);
		consolida("2014-3-16", "2014-3-17", 3, "Visa Electr", 130, 3.31, 126.69);
		// The earlier fpg 30 call for this day is two calls up, with an fpg 29 call between them.
		// This one still replaces it for fpg 30, giving a credit two days out and 2.42 / 95 ≈
		// 0.025474 instead of 9.83 / 385.14 ≈ 0.025523. The fpg 29 call in between keeps its own
		// values.
		consolida("2014-3-16", "2014-3-18", 1, "Maestro", 95, 2.42, 92.58);
		consolida("2014-3-17", "2014-3-18", 1, "Maestro", 63.8, 1.63, 62.17);
		consolida("2014-3-17", "2014-3-18", 4, "Visa Electr", 234.63, 5.99, 228.64);
		consolida("2014-3-17", "2014-3-19", 1, "Maestro", 41.8, 1.07, 40.73);
		consolida("2014-3-18", "2014-3-19", 4, "Maestro", 274.12, 6.99, 267.13);
		consolida("2014-3-18", "2014-3-19", 4, "Visa Electr", 345.95, 8.82, 337.13);
		consolida("2014-3-19", "2014-3-20", 5, "Maestro", 484.96, 12.37, 472.59);
		consolida("2014-3-19", "2014-3-20", 2, "Visa Electr", 158.6, 4.04, 154.56);
		consolida("2014-3-20", "2014-3-21", 3, "Maestro", 200.61, 5.11, 195.5);
		// Replaces the fpg 30 call just above for the same day and the same deposit date. The
		// credit date is therefore unchanged, and only the rate moves, from 5.11 / 200.61 ≈
		// 0.025472 to 3.87 / 151.8 ≈ 0.025494.
		consolida("2014-3-20", "2014-3-21", 1, "Maestro", 151.8, 3.87, 147.93);
		consolida("2014-3-20", "2014-3-21", 6, "Visa Electr", 316.16, 8.07, 308.09);
		consolida("2014-3-21", "2014-3-24", 3, "Maestro", 154.6, 3.94, 150.66);
		consolida("2014-3-21", "2014-3-24", 7, "Visa Electr", 302.56, 7.73, 294.83);
		consolida("2014-3-21", "2014-3-24", 1, "Visa Electr", 45, 1.15, 43.85);
		consolida("2014-3-22", "2014-3-24", 5, "Maestro", 213.9, 5.45, 208.45);
		consolida("2014-3-22", "2014-3-24", 17, "Visa Electr", 1378.73, 35.17, 1343.56);
		// The seventeen-payment total one call up is replaced by this one-payment total for the
		// same day and fpg 29. The two rates nearly match, 35.17 / 1378.73 ≈ 0.025509 against 2.66
		// / 104.28 ≈ 0.025508. Commissions barely shift, yet the row values now come from this
		// call alone.
		consolida("2014-3-22", "2014-3-24", 1, "Visa Electr", 104.28, 2.66, 101.62);
		consolida("2014-3-23", "2014-3-24", 6, "Maestro", 603.35, 15.38, 587.97);
		consolida("2014-3-23", "2014-3-24", 8, "Visa Electr", 550.93, 14.05, 536.88);
		consolida("2014-3-23", "2014-3-25", 1, "Visa Electr", 150, 3.83, 146.17);
		consolida("2014-3-24", "2014-3-25", 6, "Visa Electr", 186.9, 4.76, 182.14);
		consolida("2014-3-25", "2014-3-26", 1, "Visa Electr", 52.58, 1.34, 51.24);
		consolida("2014-3-26", "2014-3-27", 2, "Visa Electr", 98.2, 2.51, 95.69);
		consolida("2014-3-27", "2014-3-28", 2, "Maestro", 84.8, 2.17, 82.63);
		consolida("2014-3-27", "2014-3-28", 3, "Visa Electr", 660, 16.83, 643.17);
		consolida("2014-3-27", "2014-3-31", 1, "Maestro", 62.15, 1.58, 60.57);
		consolida("2014-3-28", "2014-3-31", 4, "Maestro", 261.68, 6.68, 255);
		consolida("2014-3-28", "2014-3-31", 5, "Visa Electr", 301.58, 7.70, 293.88);
		// Second fpg 30 call for this day, with an fpg 29 call between. The rate becomes 1.12 / 44
		// ≈ 0.025455 in place of 6.68 / 261.68 ≈ 0.025527. The credit date is the same in both
		// calls, so only commissions change.
		consolida("2014-3-28", "2014-3-31", 1, "Maestro", 44, 1.12, 42.88);
		// Ends the day's fpg 29 values at 1.53 / 60 = 0.0255 exactly, replacing 7.70 / 301.58 ≈
		// 0.025532. At a rate of 0.0255, rows summing to 301.58 carry about 7.69 in commission,
		// one cent under the 7.70 the earlier call states.
		consolida("2014-3-28", "2014-3-31", 1, "Visa Electr", 60, 1.53, 58.47);
		consolida("2014-3-29", "2014-3-31", 6, "Maestro", 451.95, 11.53, 440.42);
		consolida("2014-3-29", "2014-3-31", 8, "Visa Electr", 390.8, 9.96, 380.84);
		consolida("2014-3-29", "2014-3-31", 1, "Visa Electr", 71.5, 1.82, 69.68);
		consolida("2014-3-30", "2014-3-31", 1, "Maestro", 56.1, 1.43, 54.67);
		consolida("2014-3-30", "2014-3-31", 8, "Visa Electr", 512.69, 13.06, 499.63);
		consolida("2014-3-31", "2014-4-1", 1, "Maestro", 35, 0.89, 34.11);
		consolida("2014-3-31", "2014-4-1", 6, "Visa Electr", 470.29, 11.99, 458.3);
		consolida("2014-3-31", "2014-4-2", 1, "Visa Electr", 37.4, 0.95, 36.45);
		consolida("2014-4-1", "2014-4-2", 1, "Maestro", 72.6, 1.85, 70.75);
		consolida("2014-4-1", "2014-4-2", 5, "Visa Electr", 213.8, 5.46, 208.34);
		consolida("2014-4-1", "2014-4-3", 1, "Visa Electr", 237.05, 6.04, 231.01);
		consolida("2014-4-2", "2014-4-3", 1, "Maestro", 30.6, 0.78, 29.82);
		consolida("2014-4-2", "2014-4-3", 6, "Visa Electr", 286.06, 7.29, 278.77);
		consolida("2014-4-2", "2014-4-4", 1, "Visa Electr", 39.6, 1.01, 38.59);
		consolida("2014-4-3", "2014-4-4", 5, "Maestro", 424.78, 10.83, 413.95);
		consolida("2014-4-3", "2014-4-4", 8, "Visa Electr", 506.82, 12.93, 493.89);
		consolida("2014-4-3", "2014-4-7", 1, "Visa Electr", 420, 10.71, 409.29);
		consolida("2014-4-4", "2014-4-7", 6, "Maestro", 694.7, 17.73, 676.97);
		consolida("2014-4-4", "2014-4-7", 11, "Visa Electr", 1305.5, 33.30, 1272.2);
		consolida("2014-4-5", "2014-4-7", 22, "Visa Electr", 1477.96, 37.66, 1440.3);
		consolida("2014-4-5", "2014-4-7", 7, "Maestro", 733.42, 18.70, 714.72);
		// A twenty-two-payment fpg 29 total opens this day and, after an fpg 30 call, this
		// one-payment total follows. The later call decides: 2.60 / 102 ≈ 0.025490 replaces 37.66
		// / 1477.96 ≈ 0.025481 on every fpg 29 row of the day, however many there are.
		consolida("2014-4-5", "2014-4-7", 1, "Visa Electr", 102, 2.60, 99.4);
		consolida("2014-4-6", "2014-4-7", 7, "Maestro", 526.96, 13.44, 513.52);
		consolida("2014-4-6", "2014-4-7", 7, "Visa Electr", 316.77, 8.08, 308.69);
		consolida("2014-4-7", "2014-4-8", 1, "Maestro", 128.7, 3.28, 125.42);
		consolida("2014-4-7", "2014-4-8", 6, "Visa Electr", 219.05, 5.59, 213.46);
		consolida("2014-4-8", "2014-4-9", 3, "Maestro", 91.4, 2.33, 89.07);
		consolida("2014-4-8", "2014-4-9", 5, "Visa Electr", 254.4, 6.48, 247.92);
		consolida("2014-4-8", "2014-4-10", 1, "Visa Electr", 45, 1.15, 43.85);
		consolida("2014-4-9", "2014-4-10", 1, "Maestro", 27.5, 0.70, 26.8);
		consolida("2014-4-9", "2014-4-10", 1, "Visa Electr", 104.5, 2.66, 101.84);
		consolida("2014-4-10", "2014-4-11", 2, "Maestro", 84.2, 2.15, 82.05);
		consolida("2014-4-10", "2014-4-11", 5, "Visa Electr", 525.85, 13.41, 512.44);
		consolida("2014-4-10", "2014-4-14", 1, "Visa Electr", 50.86, 1.30, 49.56);
		consolida("2014-4-11", "2014-4-14", 4, "Maestro", 409.75, 10.45, 399.3);
		consolida("2014-4-11", "2014-4-14", 8, "Visa Electr", 556.43, 14.21, 542.22);
		consolida("2014-4-11", "2014-4-14", 1, "Visa Electr", 50.8, 1.30, 49.5);
		consolida("2014-4-12", "2014-4-14", 10, "Maestro", 890.68, 22.71, 867.97);
		consolida("2014-4-12", "2014-4-14", 12, "Visa Electr", 766.25, 19.54, 746.71);
		consolida("2014-4-12", "2014-4-14", 1, "Visa Electr", 237.38, 6.05, 231.33);
		consolida("2014-4-13", "2014-4-14", 1, "Maestro", 130, 3.32, 126.68);
		// Twenty-one payments go into one UPDATE. No later call names this day with fpg 29, so
		// 39.09 / 1533.06 ≈ 0.025498 is what those rows keep.
		consolida("2014-4-13", "2014-4-14", 21, "Visa Electr", 1533.06, 39.09, 1493.97);
		consolida("2014-4-14", "2014-4-15", 1, "Maestro", 121, 3.09, 117.91);
		consolida("2014-4-14", "2014-4-15", 6, "Visa Electr", 393.08, 10.03, 383.05);
		consolida("2014-4-15", "2014-4-16", 1, "Maestro", 127.38, 3.25, 124.13);
		consolida("2014-4-15", "2014-4-16", 3, "Visa Electr", 196.5, 5.01, 191.49);
		consolida("2014-4-16", "2014-4-17", 1, "Maestro", 45, 1.15, 43.85);
		consolida("2014-4-16", "2014-4-17", 8, "Visa Electr", 444.2, 11.33, 432.87);
		consolida("2014-4-17", "2014-4-22", 6, "Maestro", 369.5, 9.43, 360.07);
		consolida("2014-4-17", "2014-4-22", 8, "Visa Electr", 631.88, 16.13, 615.75);
		consolida("2014-4-17", "2014-4-22", 1, "Maestro", 38.5, 0.98, 37.52);
		// On this day each fpg has two calls, interleaved. fpg 30 ends with 0.98 / 38.5 ≈ 0.025455
		// rather than 9.43 / 369.5 ≈ 0.025521. fpg 29 ends with 0.77 / 30.33 ≈ 0.025387 rather
		// than 16.13 / 631.88 ≈ 0.025527. All four calls give the same credit date, five days out.
		consolida("2014-4-17", "2014-4-22", 1, "Visa Electr", 30.33, 0.77, 29.56);
		consolida("2014-4-18", "2014-4-22", 5, "Maestro", 544.8, 13.90, 530.9);
		consolida("2014-4-18", "2014-4-22", 19, "Visa Electr", 1400.23, 35.70, 1364.53);
		consolida("2014-4-19", "2014-4-22", 1, "Maestro", 77, 1.96, 75.04);
		consolida("2014-4-19", "2014-4-22", 6, "Visa Electr", 283.77, 7.24, 276.53);
		consolida("2014-4-20", "2014-4-22", 2, "Maestro", 97.6, 2.49, 95.11);
		consolida("2014-4-20", "2014-4-22", 8, "Visa Electr", 642.06, 16.38, 625.68);
		consolida("2014-4-21", "2014-4-22", 11, "Maestro", 698.2, 17.80, 680.4);
		consolida("2014-4-21", "2014-4-22", 8, "Visa Electr", 511.2, 13.04, 498.16);
		consolida("2014-4-22", "2014-4-23", 3, "Visa Electr", 151.58, 3.87, 147.71);
		consolida("2014-4-22", "2014-4-24", 1, "Visa Electr", 85.8, 2.19, 83.61);
		consolida("2014-4-23", "2014-4-24", 2, "Maestro", 75.35, 1.92, 73.43);
		consolida("2014-4-23", "2014-4-24", 7, "Visa Electr", 705.6, 17.99, 687.61);
		consolida("2014-4-24", "2014-4-25", 2, "Maestro", 117.7, 3.00, 114.7);
		consolida("2014-4-24", "2014-4-25", 4, "Visa Electr", 227.38, 5.80, 221.58);
		consolida("2014-4-25", "2014-4-28", 3, "Maestro", 216.15, 5.51, 210.64);
		consolida("2014-4-25", "2014-4-28", 14, "Visa Electr", 860, 21.94, 838.06);
		consolida("2014-4-25", "2014-4-28", 1, "Visa Electr", 40, 1.02, 38.98);
		consolida("2014-4-26", "2014-4-28", 5, "Maestro", 308.65, 7.87, 300.78);
		consolida("2014-4-26", "2014-4-28", 16, "Visa Electr", 1639.1, 41.80, 1597.3);
		consolida("2014-4-26", "2014-4-28", 2, "Visa Electr", 74.3, 1.89, 72.41);
		consolida("2014-4-27", "2014-4-28", 3, "Maestro", 151, 3.85, 147.15);
		consolida("2014-4-27", "2014-4-28", 6, "Visa Electr", 461.63, 11.77, 449.86);
		consolida("2014-4-28", "2014-4-29", 1, "Maestro", 60.5, 1.54, 58.96);
		consolida("2014-4-28", "2014-4-29", 4, "Visa Electr", 124.38, 3.17, 121.21);
		consolida("2014-4-29", "2014-4-30", 1, "Maestro", 82.5, 2.10, 80.4);
		consolida("2014-4-30", "2014-5-2", 5, "Maestro", 190.48, 4.85, 185.63);
		consolida("2014-4-30", "2014-5-2", 14, "Visa Electr", 563.2, 14.37, 548.83);
		consolida("2014-5-1", "2014-5-2", 5, "Maestro", 171.5, 4.37, 167.13);
		consolida("2014-5-1", "2014-5-2", 12, "Visa Electr", 1061.25, 27.06, 1034.19);
		consolida("2014-5-2", "2014-5-5", 1, "Maestro", 40, 1.02, 38.98);
		consolida("2014-5-2", "2014-5-5", 7, "Visa Electr", 361.35, 9.21, 352.14);
		consolida("2014-5-3", "2014-5-5", 3, "Maestro", 134.88, 3.44, 131.44);
		consolida("2014-5-3", "2014-5-5", 8, "Visa Electr", 688.78, 17.57, 671.21);
		consolida("2014-5-3", "2014-5-5", 1, "Visa Electr", 217.91, 5.56, 212.35);
		consolida("2014-5-4", "2014-5-5", 2, "Maestro", 69.7, 1.78, 67.92);
		consolida("2014-5-4", "2014-5-5", 9, "Visa Electr", 351.38, 8.95, 342.43);
		consolida("2014-5-5", "2014-5-6", 1, "Maestro", 46.75, 1.19, 45.56);
		consolida("2014-5-5", "2014-5-6", 1, "Visa Electr", 157, 4.00, 153);
		consolida("2014-5-6", "2014-5-7", 2, "Maestro", 69, 1.76, 67.24);
		consolida("2014-5-6", "2014-5-7", 3, "Visa Electr", 101.1, 2.58, 98.52);
		consolida("2014-5-6", "2014-5-8", 1, "Visa Electr", 126.5, 3.23, 123.27);
		consolida("2014-5-7", "2014-5-8", 5, "Visa Electr", 186.95, 4.77, 182.18);
		consolida("2014-5-7", "2014-5-9", 1, "Maestro", 81.4, 2.08, 79.32);
		consolida("2014-5-8", "2014-5-9", 2, "Maestro", 100.3, 2.56, 97.74);
		consolida("2014-5-8", "2014-5-9", 4, "Visa Electr", 248.7, 6.34, 242.36);
		consolida("2014-5-8", "2014-5-12", 1, "Maestro", 143, 3.65, 139.35);
		consolida("2014-5-9", "2014-5-12", 3, "Maestro", 172.4, 4.40, 168);
		consolida("2014-5-9", "2014-5-12", 4, "Visa Electr", 299.2, 7.63, 291.57);
		// Second fpg 30 call of the day, after an fpg 29 call: 0.77 / 30 ≈ 0.025667 replaces 4.40
		// / 172.4 ≈ 0.025522. A 30.00 row ends at exactly 0.77, while a 172.40 row would end near
		// 4.425 rather than 4.40.
		consolida("2014-5-9", "2014-5-12", 1, "Maestro", 30, 0.77, 29.23);
		consolida("2014-5-10", "2014-5-12", 18, "Visa Electr", 1095.16, 27.94, 1067.22);
		// This day lists fpg 29 before fpg 30, the reverse of most days. The two calls match
		// different rows, so swapping them would leave the database in the same state.
		consolida("2014-5-10", "2014-5-12", 5, "Maestro", 551.6, 14.07, 537.53);
		consolida("2014-5-11", "2014-5-12", 5, "Maestro", 481, 12.28, 468.72);
		consolida("2014-5-11", "2014-5-12", 6, "Visa Electr", 351.6, 8.98, 342.62);
		consolida("2014-5-12", "2014-5-13", 1, "Maestro", 22.6, 0.58, 22.02);
		consolida("2014-5-12", "2014-5-13", 2, "Visa Electr", 54, 1.38, 52.62);
		consolida("2014-5-13", "2014-5-14", 4, "Visa Electr", 128.26, 3.27, 124.99);
		consolida("2014-5-14", "2014-5-15", 2, "Maestro", 70, 1.79, 68.21);
		consolida("2014-5-14", "2014-5-15", 4, "Visa Electr", 286.26, 7.30, 278.96);
		consolida("2014-5-14", "2014-5-16", 1, "Visa Electr", 160.6, 4.10, 156.5);
		consolida("2014-5-15", "2014-5-16", 4, "Maestro", 271.1, 6.92, 264.18);
		consolida("2014-5-15", "2014-5-16", 10, "Visa Electr", 595.3, 15.19, 580.11);
		consolida("2014-5-16", "2014-5-19", 5, "Maestro", 652.5, 16.64, 635.86);
		consolida("2014-5-16", "2014-5-19", 13, "Visa Electr", 1284.58, 32.74, 1251.84);
		consolida("2014-5-16", "2014-5-19", 1, "Visa Electr", 31.9, 0.81, 31.09);
		consolida("2014-5-17", "2014-5-19", 8, "Maestro", 579.34, 14.78, 564.56);
		consolida("2014-5-17", "2014-5-19", 8, "Visa Electr", 489.95, 12.50, 477.45);
		consolida("2014-5-18", "2014-5-19", 4, "Maestro", 210.33, 5.37, 204.96);
		consolida("2014-5-18", "2014-5-19", 4, "Visa Electr", 412.1, 10.51, 401.59);
		consolida("2014-5-19", "2014-5-20", 2, "Maestro", 41.8, 1.07, 40.73);
		consolida("2014-5-19", "2014-5-20", 1, "Visa Electr", 40.2, 1.03, 39.17);
		consolida("2014-5-20", "2014-5-21", 1, "Maestro", 20, 0.51, 19.49);
		consolida("2014-5-20", "2014-5-21", 6, "Visa Electr", 430.98, 10.98, 420);
		consolida("2014-5-20", "2014-5-22", 1, "Maestro", 64.2, 1.64, 62.56);
		// Both keys get a second call on this day with a deposit two days out. After this line and
		// the one above, every fpg 29 and fpg 30 row of the day carries that later date. The rates
		// end at 0.84 / 33 ≈ 0.025455 for fpg 29 and 1.64 / 64.2 ≈ 0.025545 for fpg 30.
		consolida("2014-5-20", "2014-5-22", 1, "Visa Electr", 33, 0.84, 32.16);
		consolida("2014-5-21", "2014-5-22", 4, "Maestro", 200.2, 5.10, 195.1);
		consolida("2014-5-21", "2014-5-22", 6, "Visa Electr", 383.15, 9.77, 373.38);
		consolida("2014-5-22", "2014-5-23", 6, "Maestro", 343.56, 8.77, 334.79);
		consolida("2014-5-22", "2014-5-23", 6, "Visa Electr", 381.6, 9.73, 371.87);
		consolida("2014-5-22", "2014-5-26", 1, "Visa Electr", 58, 1.48, 56.52);
		consolida("2014-5-23", "2014-5-26", 1, "Maestro", 91.03, 2.32, 88.71);
		consolida("2014-5-23", "2014-5-26", 5, "Visa Electr", 315.1, 8.04, 307.06);
		consolida("2014-5-23", "2014-5-26", 2, "Visa Electr", 140.8, 3.59, 137.21);
		consolida("2014-5-24", "2014-5-26", 5, "Maestro", 206.8, 5.28, 201.52);
		consolida("2014-5-24", "2014-5-26", 17, "Visa Electr", 1210.38, 30.87, 1179.51);
		consolida("2014-5-24", "2014-5-26", 1, "Maestro", 76.1, 1.94, 74.16);
		consolida("2014-5-25", "2014-5-26", 6, "Maestro", 344.2, 8.78, 335.42);
		consolida("2014-5-25", "2014-5-26", 4, "Visa Electr", 582.46, 14.87, 567.59);
		consolida("2014-5-26", "2014-5-27", 2, "Maestro", 72.6, 1.85, 70.75);
		consolida("2014-5-26", "2014-5-27", 2, "Visa Electr", 80.85, 2.06, 78.79);
		consolida("2014-5-27", "2014-5-28", 2, "Maestro", 63.8, 1.63, 62.17);
		consolida("2014-5-27", "2014-5-28", 4, "Visa Electr", 239.8, 6.11, 233.69);
		consolida("2014-5-28", "2014-5-29", 4, "Maestro", 149.38, 3.82, 145.56);
		consolida("2014-5-28", "2014-5-29", 10, "Visa Electr", 479.15, 12.21, 466.94);
		consolida("2014-5-29", "2014-5-30", 6, "Maestro", 326.58, 8.33, 318.25);
		consolida("2014-5-29", "2014-5-30", 6, "Visa Electr", 516, 13.15, 502.85);
		consolida("2014-5-29", "2014-6-2", 1, "Visa Electr", 50, 1.28, 48.72);
		consolida("2014-5-30", "2014-6-2", 5, "Maestro", 342.35, 8.72, 333.63);
		consolida("2014-5-30", "2014-6-2", 10, "Visa Electr", 439.6, 11.20, 428.4);
		consolida("2014-5-31", "2014-6-2", 1, "Maestro", 144, 3.67, 140.33);
		consolida("2014-5-31", "2014-6-2", 8, "Visa Electr", 611.28, 15.58, 595.7);
		// A seven-unit total replaces the eight-payment total above for the same day and fpg 29.
		// Its rate, 0.18 / 7 ≈ 0.025714, is coarser than 15.58 / 611.28 ≈ 0.025488. A 100.00 row
		// ends with about 2.571 in commission instead of 2.549.
		consolida("2014-5-31", "2014-6-2", 1, "Visa Electr", 7, 0.18, 6.82);
		consolida("2014-6-1", "2014-6-2", 2, "Maestro", 189.41, 4.83, 184.58);
		consolida("2014-6-1", "2014-6-2", 6, "Visa Electr", 368.71, 9.41, 359.3);
		consolida("2014-6-3", "2014-6-4", 1, "Maestro", 116.6, 2.97, 113.63);
		consolida("2014-6-3", "2014-6-4", 2, "Visa Electr", 125.4, 3.19, 122.21);
		consolida("2014-6-3", "2014-6-5", 1, "Visa Electr", 181.5, 4.63, 176.87);
		consolida("2014-6-4", "2014-6-5", 2, "Maestro", 104.55, 2.67, 101.88);
		consolida("2014-6-4", "2014-6-5", 12, "Visa Electr", 599.78, 15.31, 584.47);
		consolida("2014-6-4", "2014-6-6", 1, "Maestro", 91.4, 2.33, 89.07);
		consolida("2014-6-5", "2014-6-6", 1, "Maestro", 91.9, 2.34, 89.56);
		consolida("2014-6-5", "2014-6-6", 4, "Visa Electr", 322.3, 8.21, 314.09);
		consolida("2014-6-6", "2014-6-9", 7, "Maestro", 597.82, 15.25, 582.57);
		consolida("2014-6-6", "2014-6-9", 7, "Visa Electr", 518.61, 13.22, 505.39);
		consolida("2014-6-6", "2014-6-9", 2, "Maestro", 196.7, 5.01, 191.69);
		consolida("2014-6-7", "2014-6-9", 9, "Visa Electr", 543.8, 13.88, 529.92);
		consolida("2014-6-7", "2014-6-9", 4, "Maestro", 226.12, 5.78, 220.34);
		consolida("2014-6-8", "2014-6-9", 5, "Maestro", 156.48, 3.98, 152.5);
		consolida("2014-6-8", "2014-6-9", 3, "Visa Electr", 266.3, 6.79, 259.51);
		consolida("2014-6-9", "2014-6-10", 1, "Maestro", 158.4, 4.04, 154.36);
		consolida("2014-6-9", "2014-6-10", 2, "Visa Electr", 208.34, 5.32, 203.02);
		consolida("2014-6-10", "2014-6-11", 3, "Maestro", 241.55, 6.16, 235.39);
		consolida("2014-6-10", "2014-6-11", 1, "Visa Electr", 70, 1.79, 68.21);
		consolida("2014-6-10", "2014-6-12", 1, "Visa Electr", 49, 1.25, 47.75);
		consolida("2014-6-11", "2014-6-12", 2, "Maestro", 64.4, 1.64, 62.76);
		consolida("2014-6-11", "2014-6-12", 10, "Visa Electr", 662.9, 16.91, 645.99);
		// The ten-payment call above and this two-payment call name the same day and fpg 29 with
		// different deposit dates. All rows of the day end with the two-day date and 6.39 / 250.78
		// ≈ 0.025480, not 16.91 / 662.9 ≈ 0.025509.
		consolida("2014-6-11", "2014-6-13", 2, "Visa Electr", 250.78, 6.39, 244.39);
		consolida("2014-6-12", "2014-6-13", 5, "Maestro", 282.45, 7.20, 275.25);
		consolida("2014-6-12", "2014-6-13", 5, "Visa Electr", 361.52, 9.22, 352.3);
		consolida("2014-6-13", "2014-6-16", 5, "Maestro", 298.61, 7.61, 291);
		consolida("2014-6-13", "2014-6-16", 4, "Visa Electr", 152.1, 3.88, 148.22);
		consolida("2014-6-14", "2014-6-16", 3, "Maestro", 211.75, 5.40, 206.35);
		consolida("2014-6-14", "2014-6-16", 8, "Visa Electr", 699.1, 17.83, 681.27);
		consolida("2014-6-15", "2014-6-16", 2, "Maestro", 108.1, 2.76, 105.34);
		consolida("2014-6-15", "2014-6-16", 2, "Visa Electr", 168.2, 4.29, 163.91);
		consolida("2014-6-16", "2014-6-17", 4, "Visa Electr", 286.8, 7.32, 279.48);
		consolida("2014-6-17", "2014-6-18", 2, "Visa Electr", 132.6, 3.39, 129.21);
		consolida("2014-6-18", "2014-6-20", 4, "Maestro", 124.8, 3.18, 121.62);
		consolida("2014-6-18", "2014-6-20", 3, "Visa Electr", 171.25, 4.36, 166.89);
		consolida("2014-6-18", "2014-6-20", 1, "Visa Electr", 83.05, 2.12, 80.93);
		consolida("2014-6-18", "2014-6-20", 1, "Maestro", 69.3, 1.77, 67.53);
		// Third fpg 29 call for this day, so its 1.15 / 45 ≈ 0.025556 is what fpg 29 rows keep.
		// The fpg 30 rows of the day keep 1.77 / 69.3 ≈ 0.025541 from the call just above, which
		// replaced the first fpg 30 call of the day.
		consolida("2014-6-18", "2014-6-20", 1, "Visa Electr", 45, 1.15, 43.85);
		consolida("2014-6-19", "2014-6-20", 11, "Maestro", 527.02, 13.43, 513.59);
		consolida("2014-6-19", "2014-6-20", 6, "Visa Electr", 506.46, 12.92, 493.54);
		consolida("2014-6-19", "2014-6-23", 1, "Maestro", 68.18, 1.74, 66.44);
		consolida("2014-6-19", "2014-6-23", 1, "Visa Electr", 67.6, 1.72, 65.88);
		consolida("2014-6-20", "2014-6-23", 4, "Maestro", 418.65, 10.68, 407.97);
		consolida("2014-6-20", "2014-6-23", 7, "Visa Electr", 250.4, 6.39, 244.01);
		consolida("2014-6-21", "2014-6-23", 4, "Maestro", 220.3, 5.61, 214.69);
		consolida("2014-6-21", "2014-6-23", 9, "Visa Electr", 490.8, 12.55, 478.25);
		consolida("2014-6-22", "2014-6-23", 3, "Maestro", 199.5, 5.08, 194.42);
		consolida("2014-6-22", "2014-6-23", 11, "Visa Electr", 660.73, 16.86, 643.87);
		consolida("2014-6-23", "2014-6-24", 1, "Maestro", 74, 1.89, 72.11);
		consolida("2014-6-23", "2014-6-24", 2, "Visa Electr", 190.4, 4.86, 185.54);
		// A commission of 0 gives rate 0.0. Matched rows get pag_comissao 0 but still take the
		// credit date.
		consolida("2014-6-24", "2014-6-25", 1, "Visa Electr", 0.11, 0, 0.11);
		consolida("2014-6-25", "2014-6-26", 6, "Maestro", 247.6, 6.31, 241.29);
		consolida("2014-6-25", "2014-6-26", 6, "Visa Electr", 238.4, 6.08, 232.32);
		consolida("2014-6-26", "2014-6-27", 3, "Maestro", 238.48, 6.09, 232.39);
		consolida("2014-6-26", "2014-6-27", 6, "Visa Electr", 703.76, 17.95, 685.81);
		consolida("2014-6-26", "2014-6-30", 2, "Visa Electr", 187.65, 4.79, 182.86);
		consolida("2014-6-27", "2014-6-30", 2, "Maestro", 94.6, 2.41, 92.19);
		consolida("2014-6-27", "2014-6-30", 14, "Visa Electr", 1188.31, 30.32, 1157.99);
		consolida("2014-6-27", "2014-6-30", 1, "Visa Electr", 37.48, 0.96, 36.52);
		consolida("2014-6-28", "2014-6-30", 7, "Maestro", 491.95, 12.55, 479.4);
		consolida("2014-6-28", "2014-6-30", 15, "Visa Electr", 1217.82, 31.07, 1186.75);
		consolida("2014-6-28", "2014-6-30", 1, "Visa Electr", 48.4, 1.23, 47.17);
		// On this day both fpg codes get a second, single-payment call. fpg 30 rows end with 1.57
		// / 61.6 ≈ 0.025487 instead of 12.55 / 491.95 ≈ 0.025511. fpg 29 rows end with 1.23 / 48.4
		// ≈ 0.025413 instead of 31.07 / 1217.82 ≈ 0.025513.
		consolida("2014-6-28", "2014-6-30", 1, "Maestro", 61.6, 1.57, 60.03);
		consolida("2014-6-29", "2014-6-30", 1, "Visa Electr", 26.4, 0.67, 25.73);
		consolida("2014-6-30", "2014-7-1", 1, "Maestro", 27.5, 0.70, 26.8);
		consolida("2014-6-30", "2014-7-1", 3, "Visa Electr", 146.55, 3.73, 142.82);
		consolida("2014-7-1", "2014-7-2", 5, "Maestro", 259.75, 6.62, 253.13);
		consolida("2014-7-2", "2014-7-3", 5, "Maestro", 340.3, 8.67, 331.63);
		consolida("2014-7-2", "2014-7-3", 6, "Visa Electr", 560.68, 14.31, 546.37);
		consolida("2014-7-2", "2014-7-4", 1, "Maestro", 15.4, 0.39, 15.01);
		consolida("2014-7-3", "2014-7-4", 1, "Maestro", 92.4, 2.36, 90.04);
		consolida("2014-7-3", "2014-7-4", 2, "Visa Electr", 69.96, 1.78, 68.18);
		consolida("2014-7-3", "2014-7-7", 1, "Maestro", 83.28, 2.12, 81.16);
		consolida("2014-7-4", "2014-7-7", 4, "Maestro", 370.75, 9.45, 361.3);
		// This one-payment fpg 30 total replaces the four-payment total above. The rows end with
		// 3.67 / 144.1 ≈ 0.025468 in place of 9.45 / 370.75 ≈ 0.025489.
		consolida("2014-7-4", "2014-7-7", 1, "Maestro", 144.1, 3.67, 140.43);
		// Twenty-eight payments go into one UPDATE. No other fpg 29 call names this day, so 39.35
		// / 1543.33 ≈ 0.025497 is final for those rows.
		consolida("2014-7-4", "2014-7-7", 28, "Visa Electr", 1543.33, 39.35, 1503.98);
		consolida("2014-7-5", "2014-7-7", 3, "Maestro", 130, 3.32, 126.68);
		consolida("2014-7-5", "2014-7-7", 4, "Visa Electr", 207.55, 5.30, 202.25);
		consolida("2014-7-6", "2014-7-7", 6, "Maestro", 296.51, 7.56, 288.95);
		consolida("2014-7-6", "2014-7-7", 11, "Visa Electr", 506.19, 12.92, 493.27);
		consolida("2014-7-6", "2014-7-8", 1, "Visa Electr", 35, 0.89, 34.11);
		consolida("2014-7-7", "2014-7-8", 1, "Maestro", 85.8, 2.19, 83.61);
		consolida("2014-7-7", "2014-7-8", 2, "Visa Electr", 49.5, 1.26, 48.24);
		consolida("2014-7-7", "2014-7-9", 1, "Visa Electr", 69.3, 1.77, 67.53);
		consolida("2014-7-8", "2014-7-9", 8, "Maestro", 586.51, 14.97, 571.54);
		consolida("2014-7-8", "2014-7-9", 24, "Visa Electr", 1154.38, 29.45, 1124.93);
		consolida("2014-7-9", "2014-7-10", 3, "Maestro", 248.7, 6.35, 242.35);
		consolida("2014-7-9", "2014-7-10", 5, "Visa Electr", 278.85, 7.10, 271.75);
		consolida("2014-7-10", "2014-7-11", 3, "Visa Electr", 210, 5.35, 204.65);
		consolida("2014-7-11", "2014-7-14", 5, "Maestro", 490.63, 12.51, 478.12);
		consolida("2014-7-11", "2014-7-14", 1, "Maestro", 36.3, 0.93, 35.37);
		consolida("2014-7-11", "2014-7-14", 4, "Visa Electr", 428.8, 10.94, 417.86);
		consolida("2014-7-12", "2014-7-14", 7, "Maestro", 536.2, 13.68, 522.52);
		consolida("2014-7-12", "2014-7-14", 15, "Visa Electr", 862.39, 22.01, 840.38);
		consolida("2014-7-13", "2014-7-14", 3, "Maestro", 100.7, 2.57, 98.13);
		consolida("2014-7-13", "2014-7-14", 4, "Visa Electr", 273.27, 6.97, 266.3);
		consolida("2014-7-14", "2014-7-15", 1, "Maestro", 176.55, 4.50, 172.05);
		consolida("2014-7-14", "2014-7-15", 8, "Visa Electr", 283.98, 7.23, 276.75);
		consolida("2014-7-14", "2014-7-16", 1, "Visa Electr", 52.8, 1.35, 51.45);
		consolida("2014-7-15", "2014-7-16", 2, "Maestro", 303.6, 7.74, 295.86);
		consolida("2014-7-15", "2014-7-16", 3, "Visa Electr", 82.66, 2.10, 80.56);
		consolida("2014-7-15", "2014-7-17", 2, "Visa Electr", 69.2, 1.77, 67.43);
		consolida("2014-7-16", "2014-7-17", 4, "Maestro", 220.55, 5.62, 214.93);
		consolida("2014-7-16", "2014-7-17", 7, "Visa Electr", 388.14, 9.88, 378.26);
		consolida("2014-7-16", "2014-7-18", 1, "Visa Electr", 55.4, 1.41, 53.99);
		consolida("2014-7-17", "2014-7-18", 4, "Maestro", 606.2, 15.45, 590.75);
		consolida("2014-7-17", "2014-7-18", 2, "Visa Electr", 212, 5.41, 206.59);
		consolida("2014-7-17", "2014-7-18", 1, "Visa Electr", 110.1, 2.81, 107.29);
		// Third fpg 29 call for this day, and the only one with a deposit four days out. The rows
		// end with that date and 2.16 / 84.8 ≈ 0.025472. Before it, 5.41 / 212 ≈ 0.025519 and then
		// 2.81 / 110.1 ≈ 0.025522 were written and replaced in turn.
		consolida("2014-7-17", "2014-7-21", 1, "Visa Electr", 84.8, 2.16, 82.64);
		consolida("2014-7-18", "2014-7-21", 6, "Maestro", 338.96, 8.65, 330.31);
		consolida("2014-7-18", "2014-7-21", 7, "Visa Electr", 619.57, 15.81, 603.76);
		consolida("2014-7-19", "2014-7-21", 4, "Maestro", 392.5, 10, 382.5);
		consolida("2014-7-19", "2014-7-21", 9, "Visa Electr", 715.48, 18.24, 697.24);
		consolida("2014-7-19", "2014-7-21", 1, "Visa Electr", 65, 1.66, 63.34);
		consolida("2014-7-19", "2014-7-21", 1, "Maestro", 23.65, 0.60, 23.05);
		// Calls for both fpg codes interleave over this day. The last fpg 30 call sets 0.60 /
		// 23.65 ≈ 0.025370, replacing 10 / 392.5 ≈ 0.025478. This last fpg 29 call sets 1.29 /
		// 50.6 ≈ 0.025494. Reading the list top to bottom for each fpg separately gives the final
		// state.
		consolida("2014-7-19", "2014-7-21", 1, "Visa Electr", 50.6, 1.29, 49.31);
		consolida("2014-7-20", "2014-7-21", 1, "Maestro", 200, 5.10, 194.9);
		consolida("2014-7-21", "2014-7-22", 1, "Visa Electr", 29.48, 0.75, 28.73);
		consolida("2014-7-22", "2014-7-23", 2, "Maestro", 172.4, 4.40, 168);
		consolida("2014-7-22", "2014-7-23", 3, "Visa Electr", 203.5, 5.19, 198.31);
		consolida("2014-7-23", "2014-7-24", 2, "Maestro", 116.4, 2.97, 113.43);
		consolida("2014-7-23", "2014-7-24", 3, "Visa Electr", 226.6, 5.78, 220.82);
		consolida("2014-7-24", "2014-7-25", 2, "Maestro", 78.25, 1.99, 76.26);
		consolida("2014-7-24", "2014-7-25", 9, "Visa Electr", 340.15, 8.68, 331.47);
		consolida("2014-7-25", "2014-7-28", 4, "Maestro", 274.3, 7, 267.3);
		consolida("2014-7-25", "2014-7-28", 10, "Visa Electr", 344.45, 8.78, 335.67);
		consolida("2014-7-25", "2014-7-28", 1, "Visa Electr", 99.6, 2.54, 97.06);
		consolida("2014-7-26", "2014-7-28", 5, "Maestro", 329.98, 8.42, 321.56);
		consolida("2014-7-26", "2014-7-28", 9, "Visa Electr", 759.86, 19.37, 740.49);
		consolida("2014-7-27", "2014-7-28", 3, "Maestro", 409.9, 10.45, 399.45);
		consolida("2014-7-27", "2014-7-28", 7, "Visa Electr", 622.88, 15.89, 606.99);
		consolida("2014-7-27", "2014-7-29", 1, "Visa Electr", 37, 0.94, 36.06);
		consolida("2014-7-28", "2014-7-29", 2, "Maestro", 38.5, 0.99, 37.51);
		consolida("2014-7-29", "2014-7-30", 4, "Maestro", 262.9, 6.70, 256.2);
		consolida("2014-7-29", "2014-7-30", 7, "Visa Electr", 275.18, 7.01, 268.17);
		consolida("2014-7-30", "2014-7-31", 3, "Maestro", 288.73, 7.37, 281.36);
		consolida("2014-7-30", "2014-7-31", 8, "Visa Electr", 205.48, 5.24, 200.24);
		consolida("2014-7-31", "2014-8-1", 6, "Maestro", 700, 17.86, 682.14);
		consolida("2014-7-31", "2014-8-1", 12, "Visa Electr", 882.27, 22.48, 859.79);
		consolida("2014-7-31", "2014-8-4", 1, "Maestro", 18.15, 0.46, 17.69);
		consolida("2014-8-1", "2014-8-4", 3, "Maestro", 84.28, 2.16, 82.12);
		consolida("2014-8-1", "2014-8-4", 3, "Visa Electr", 264.7, 6.75, 257.95);
		consolida("2014-8-1", "2014-8-4", 1, "Maestro", 122.85, 3.13, 119.72);
		consolida("2014-8-1", "2014-8-4", 1, "Visa Electr", 104.6, 2.67, 101.93);
		consolida("2014-8-2", "2014-8-4", 14, "Maestro", 888.95, 22.66, 866.29);
		consolida("2014-8-2", "2014-8-4", 19, "Visa Electr", 1401.58, 35.74, 1365.84);
		consolida("2014-8-3", "2014-8-4", 1, "Maestro", 58.3, 1.49, 56.81);
		consolida("2014-8-3", "2014-8-4", 5, "Visa Electr", 346.58, 8.84, 337.74);
		consolida("2014-8-4", "2014-8-5", 1, "Maestro", 50.6, 1.29, 49.31);
		consolida("2014-8-4", "2014-8-5", 1, "Visa Electr", 70.4, 1.80, 68.6);
		consolida("2014-8-5", "2014-8-6", 2, "Maestro", 61.6, 1.58, 60.02);
		consolida("2014-8-5", "2014-8-6", 2, "Visa Electr", 113.8, 2.91, 110.89);
		consolida("2014-8-6", "2014-8-7", 9, "Maestro", 807.29, 20.58, 786.71);
		consolida("2014-8-6", "2014-8-7", 6, "Visa Electr", 220.33, 5.62, 214.71);
		consolida("2014-8-6", "2014-8-8", 1, "Visa Electr", 40, 1.02, 38.98);
		consolida("2014-8-7", "2014-8-8", 5, "Maestro", 212.7, 5.43, 207.27);
		consolida("2014-8-7", "2014-8-8", 6, "Visa Electr", 436.5, 11.15, 425.35);
		consolida("2014-8-8", "2014-8-11", 3, "Maestro", 218.48, 5.57, 212.91);
		consolida("2014-8-8", "2014-8-11", 5, "Visa Electr", 408.84, 10.43, 398.41);
		consolida("2014-8-9", "2014-8-11", 7, "Maestro", 913.59, 23.30, 890.29);
		consolida("2014-8-9", "2014-8-11", 15, "Visa Electr", 1037.73, 26.47, 1011.26);
		consolida("2014-8-9", "2014-8-11", 1, "Visa Electr", 54.28, 1.38, 52.9);
		consolida("2014-8-10", "2014-8-11", 5, "Maestro", 555.8, 14.18, 541.62);
		consolida("2014-8-10", "2014-8-11", 8, "Visa Electr", 599.7, 15.30, 584.4);
		consolida("2014-8-11", "2014-8-12", 3, "Maestro", 180, 4.59, 175.41);
		consolida("2014-8-11", "2014-8-12", 8, "Visa Electr", 400.88, 10.23, 390.65);
		consolida("2014-8-11", "2014-8-13", 1, "Maestro", 30, 0.77, 29.23);
		consolida("2014-8-12", "2014-8-13", 2, "Maestro", 73.99, 1.89, 72.10);
		consolida("2014-8-12", "2014-8-13", 12, "Visa Electr", 703.16, 17.93, 685.23);
		consolida("2014-8-12", "2014-8-14", 1, "Visa Electr", 25, 0.64, 24.36);
		consolida("2014-8-13", "2014-8-14", 4, "Visa Electr", 231.3, 5.89, 225.41);
		consolida("2014-8-13", "2014-8-15", 2, "Visa Electr", 112.8, 2.87, 109.93);
		consolida("2014-8-14", "2014-8-15", 7, "Maestro", 383.25, 9.77, 373.48);
		consolida("2014-8-14", "2014-8-15", 14, "Visa Electr", 1034.3, 26.39, 1007.91);
		consolida("2014-8-15", "2014-8-18", 4, "Maestro", 158, 4.04, 153.96);
		consolida("2014-8-15", "2014-8-18", 12, "Visa Electr", 872.69, 22.26, 850.43);
		consolida("2014-8-15", "2014-8-18", 1, "Maestro", 15, 0.38, 14.62);
		consolida("2014-8-16", "2014-8-18", 8, "Maestro", 445.45, 11.37, 434.08);
		consolida("2014-8-16", "2014-8-18", 19, "Visa Electr", 1212.12, 30.92, 1181.2);
		consolida("2014-8-16", "2014-8-18", 1, "Visa Electr", 39.7, 1.01, 38.69);
		// The fpg 29 rows of this day are written three times in a row. They get 30.92 / 1212.12 ≈
		// 0.025509, then 1.01 / 39.7 ≈ 0.025441, then 2.95 / 115.64 ≈ 0.025510 from this call,
		// which is what remains.
		consolida("2014-8-16", "2014-8-18", 2, "Visa Electr", 115.64, 2.95, 112.69);
		consolida("2014-8-17", "2014-8-18", 8, "Maestro", 506, 12.91, 493.09);
		consolida("2014-8-17", "2014-8-18", 19, "Visa Electr", 1776.65, 45.31, 1731.34);
		consolida("2014-8-18", "2014-8-19", 2, "Maestro", 149.22, 3.80, 145.42);
		consolida("2014-8-18", "2014-8-20", 1, "Visa Electr", 64.9, 1.65, 63.25);
		consolida("2014-8-19", "2014-8-20", 1, "Maestro", 35.2, 0.90, 34.3);
		consolida("2014-8-19", "2014-8-20", 4, "Visa Electr", 191.79, 4.89, 186.9);
		consolida("2014-8-19", "2014-8-21", 1, "Visa Electr", 35.2, 0.90, 34.3);
		consolida("2014-8-20", "2014-8-21", 6, "Maestro", 207.38, 5.29, 202.09);
		consolida("2014-8-20", "2014-8-21", 6, "Visa Electr", 578.04, 14.74, 563.3);
		consolida("2014-8-21", "2014-8-22", 8, "Maestro", 479.37, 12.23, 467.14);
		consolida("2014-8-21", "2014-8-22", 11, "Visa Electr", 800.58, 20.41, 780.17);
		consolida("2014-8-22", "2014-8-25", 6, "Maestro", 294.1, 7.51, 286.59);
		consolida("2014-8-22", "2014-8-25", 6, "Visa Electr", 738, 18.82, 719.18);
		consolida("2014-8-22", "2014-8-25", 1, "Maestro", 73.2, 1.87, 71.33);
		consolida("2014-8-23", "2014-8-25", 5, "Maestro", 350.8, 8.94, 341.86);
		consolida("2014-8-23", "2014-8-25", 11, "Visa Electr", 756.93, 19.32, 737.61);
		consolida("2014-8-23", "2014-8-25", 1, "Visa Electr", 173, 4.41, 168.59);
		consolida("2014-8-24", "2014-8-25", 1, "Maestro", 51.5, 1.31, 50.19);
		consolida("2014-8-24", "2014-8-25", 6, "Visa Electr", 557.2, 14.21, 542.99);
		consolida("2014-8-25", "2014-8-26", 1, "Maestro", 48.18, 1.23, 46.95);
		consolida("2014-8-25", "2014-8-26", 3, "Visa Electr", 175.9, 4.49, 171.41);
		consolida("2014-8-26", "2014-8-27", 5, "Maestro", 220.8, 5.64, 215.16);
		consolida("2014-8-26", "2014-8-27", 9, "Visa Electr", 530.3, 13.51, 516.79);
		consolida("2014-8-27", "2014-8-28", 2, "Maestro", 66.1, 1.68, 64.42);
		consolida("2014-8-27", "2014-8-28", 4, "Visa Electr", 358.4, 9.14, 349.26);
		consolida("2014-8-27", "2014-8-29", 1, "Maestro", 156.96, 4.00, 152.96);
		consolida("2014-8-28", "2014-8-29", 5, "Maestro", 218.95, 5.58, 213.37);
		consolida("2014-8-28", "2014-8-29", 5, "Visa Electr", 336.9, 8.60, 328.3);
		consolida("2014-8-29", "2014-9-1", 5, "Maestro", 310.52, 7.91, 302.61);
		consolida("2014-8-29", "2014-9-1", 12, "Visa Electr", 778.9, 19.86, 759.04);
		consolida("2014-8-30", "2014-9-1", 10, "Maestro", 921.93, 23.51, 898.42);
		consolida("2014-8-30", "2014-9-1", 15, "Visa Electr", 706.49, 18.02, 688.47);
		consolida("2014-8-30", "2014-9-1", 1, "Visa Electr", 80, 2.04, 77.96);
		consolida("2014-8-31", "2014-9-1", 9, "Maestro", 528.28, 13.48, 514.8);
		consolida("2014-8-31", "2014-9-1", 10, "Visa Electr", 646.94, 16.49, 630.45);
		consolida("2014-8-31", "2014-9-2", 1, "Maestro", 13.05, 0.33, 12.72);
		consolida("2014-9-2", "2014-9-3", 2, "Maestro", 132, 3.37, 128.63);
		consolida("2014-9-2", "2014-9-3", 3, "Visa Electr", 296.15, 7.55, 288.6);
		consolida("2014-9-2", "2014-9-4", 1, "Maestro", 26, 0.66, 25.34);
		consolida("2014-9-3", "2014-9-4", 3, "Maestro", 167.61, 4.27, 163.34);
		consolida("2014-9-3", "2014-9-4", 7, "Visa Electr", 432.38, 11.02, 421.36);
		consolida("2014-9-3", "2014-9-5", 1, "Visa Electr", 245.3, 6.26, 239.04);
		consolida("2014-9-4", "2014-9-5", 7, "Maestro", 486.03, 12.39, 473.64);
		consolida("2014-9-4", "2014-9-5", 8, "Visa Electr", 559.28, 14.26, 545.02);
		consolida("2014-9-4", "2014-9-8", 1, "Visa Electr", 91.91, 2.34, 89.57);
		consolida("2014-9-5", "2014-9-8", 9, "Maestro", 419.6, 10.70, 408.9);
		consolida("2014-9-5", "2014-9-8", 10, "Visa Electr", 931.76, 23.75, 908.01);
		consolida("2014-9-5", "2014-9-8", 1, "Visa Electr", 103.3, 2.63, 100.67);
		// Thirty payments go into one UPDATE, and this is the only fpg 29 call of the day, so
		// 49.26 / 1931.36 ≈ 0.025505 stays on those rows.
		consolida("2014-9-6", "2014-9-8", 30, "Visa Electr", 1931.36, 49.26, 1882.1);
		consolida("2014-9-6", "2014-9-8", 15, "Maestro", 725.4, 18.51, 706.89);
		// Replaces the fifteen-payment fpg 30 call two lines up, giving 0.69 / 27 ≈ 0.025556
		// instead of 18.51 / 725.4 ≈ 0.025517. The thirty-payment fpg 29 call between them is
		// unaffected.
		consolida("2014-9-6", "2014-9-8", 1, "Maestro", 27, 0.69, 26.31);
		consolida("2014-9-7", "2014-9-8", 5, "Maestro", 417.1, 10.65, 406.45);
		consolida("2014-9-7", "2014-9-8", 10, "Visa Electr", 520.95, 13.28, 507.67);
		consolida("2014-9-9", "2014-9-10", 1, "Maestro", 33.44, 0.85, 32.59);
		consolida("2014-9-9", "2014-9-10", 6, "Visa Electr", 275.44, 7.03, 268.41);
		consolida("2014-9-10", "2014-9-11", 1, "Maestro", 60, 1.53, 58.47);
		consolida("2014-9-10", "2014-9-11", 10, "Visa Electr", 710.34, 18.12, 692.22);
		consolida("2014-9-10", "2014-9-12", 1, "Visa Electr", 48.95, 1.25, 47.7);
		consolida("2014-9-11", "2014-9-12", 8, "Maestro", 371.13, 9.46, 361.67);
		consolida("2014-9-11", "2014-9-12", 10, "Visa Electr", 432.48, 11.03, 421.45);
		consolida("2014-9-11", "2014-9-15", 1, "Maestro", 160.6, 4.10, 156.5);
		consolida("2014-9-12", "2014-9-15", 6, "Maestro", 211.68, 5.40, 206.28);
		consolida("2014-9-12", "2014-9-15", 12, "Visa Electr", 668.29, 17.05, 651.24);
		consolida("2014-9-12", "2014-9-15", 2, "Maestro", 183.1, 4.67, 178.43);
		consolida("2014-9-13", "2014-9-15", 8, "Maestro", 488.3, 12.46, 475.84);
		consolida("2014-9-13", "2014-9-15", 11, "Visa Electr", 541.7, 13.83, 527.87);
		consolida("2014-9-13", "2014-9-15", 2, "Visa Electr", 68.3, 1.74, 66.56);
		consolida("2014-9-14", "2014-9-15", 1, "Maestro", 93.6, 2.39, 91.21);
		consolida("2014-9-14", "2014-9-15", 6, "Visa Electr", 250.7, 6.39, 244.31);
		consolida("2014-9-16", "2014-9-17", 4, "Maestro", 211.42, 5.40, 206.02);
		consolida("2014-9-16", "2014-9-17", 6, "Visa Electr", 431.14, 10.99, 420.15);
		consolida("2014-9-16", "2014-9-18", 1, "Visa Electr", 25, 0.64, 24.36);
		consolida("2014-9-17", "2014-9-18", 3, "Maestro", 159.5, 4.06, 155.44);
		consolida("2014-9-17", "2014-9-19", 1, "Maestro", 30.8, 0.79, 30.01);
		consolida("2014-9-18", "2014-9-19", 2, "Maestro", 142.95, 3.65, 139.3);
		consolida("2014-9-18", "2014-9-19", 8, "Visa Electr", 690.9, 17.61, 673.29);
		consolida("2014-9-18", "2014-9-22", 1, "Visa Electr", 50.75, 1.29, 49.46);
		consolida("2014-9-19", "2014-9-22", 12, "Maestro", 730.33, 18.62, 711.71);
		consolida("2014-9-19", "2014-9-22", 11, "Visa Electr", 706.4, 18.02, 688.38);
		consolida("2014-9-19", "2014-9-22", 1, "Visa Electr", 53, 1.35, 51.65);
		consolida("2014-9-20", "2014-9-22", 9, "Maestro", 423.42, 10.81, 412.61);
		consolida("2014-9-20", "2014-9-22", 7, "Visa Electr", 397.08, 10.15, 386.93);
		consolida("2014-9-20", "2014-9-22", 1, "Maestro", 47.8, 1.22, 46.58);
		consolida("2014-9-20", "2014-9-22", 1, "Visa Electr", 40.48, 1.03, 39.45);
		consolida("2014-9-21", "2014-9-22", 6, "Maestro", 489.44, 12.48, 476.96);
		consolida("2014-9-21", "2014-9-22", 7, "Visa Electr", 458.94, 11.69, 447.25);
		consolida("2014-9-21", "2014-9-23", 1, "Maestro", 5.5, 0.14, 5.36);
		consolida("2014-9-23", "2014-9-24", 5, "Maestro", 276.2, 7.05, 269.15);
		consolida("2014-9-23", "2014-9-24", 7, "Visa Electr", 590.1, 15.06, 575.04);
		consolida("2014-9-24", "2014-9-25", 4, "Maestro", 289.44, 7.38, 282.06);
		consolida("2014-9-24", "2014-9-25", 2, "Visa Electr", 120, 3.06, 116.94);
		consolida("2014-9-24", "2014-9-26", 2, "Visa Electr", 175.26, 4.47, 170.79);
		consolida("2014-9-25", "2014-9-26", 8, "Maestro", 576.38, 14.71, 561.67);
		consolida("2014-9-25", "2014-9-26", 6, "Visa Electr", 211.4, 5.39, 206.01);
		consolida("2014-9-25", "2014-9-29", 1, "Maestro", 32.3, 0.82, 31.48);
		consolida("2014-9-26", "2014-9-29", 1, "Maestro", 66, 1.68, 64.32);
		// Two single-payment fpg 30 calls in a row name this day. The rate 1.71 / 67.1 ≈ 0.025484
		// from this one replaces 1.68 / 66 ≈ 0.025455.
		consolida("2014-9-26", "2014-9-29", 1, "Maestro", 67.1, 1.71, 65.39);
		consolida("2014-9-26", "2014-9-29", 8, "Visa Electr", 640.6, 16.34, 624.26);
		consolida("2014-9-26", "2014-9-29", 1, "Visa Electr", 34.5, 0.88, 33.62);
		consolida("2014-9-27", "2014-9-29", 11, "Maestro", 567.03, 14.47, 552.56);
		consolida("2014-9-27", "2014-9-29", 13, "Visa Electr", 1043.58, 26.61, 1016.97);
		consolida("2014-9-28", "2014-9-29", 7, "Maestro", 409.24, 10.44, 398.8);
		consolida("2014-9-28", "2014-9-29", 8, "Visa Electr", 477.68, 12.17, 465.51);
		// The two-day deposit here replaces the one-day deposit set for fpg 30 two calls up. Its
		// rate also replaces the earlier one: 10.44 / 409.24 ≈ 0.025511 becomes 0.82 / 32 =
		// 0.025625.
		consolida("2014-9-28", "2014-9-30", 1, "Maestro", 32, 0.82, 31.18);
		// Several days pass with no call before this one. Rows on days that no call names are
		// never matched, so they keep whatever pag_dtcredito and pag_comissao they already held.
		consolida("2014-10-4", "2014-10-6", 1, "Maestro", 20.4, 0.52, 19.88);
		// This replaces the previous call for the same day and key. The rate becomes 0.41 / 16 =
		// 0.025625 instead of 0.52 / 20.4 ≈ 0.025490.
		consolida("2014-10-4", "2014-10-6", 1, "Maestro", 16, 0.41, 15.59);
		// From here each deposit date falls roughly a month after its transaction, and rates sit
		// near 0.034 (2.62 / 77 ≈ 0.034026). Before this point, gaps were within about a week and
		// rates were near 0.0256. The keys used from here map to codes that are disjoint from the
		// earlier ones, so the two runs never overwrite each other.
		consolida("2014-2-1", "2014-3-5", 1, "Visa", 77, 2.62, 74.38);
		// This call has the same day and key as the previous call, so it replaces it. The rows end
		// with rate 3.77 / 111 ≈ 0.033964 instead of 2.62 / 77 ≈ 0.034026.
		consolida("2014-2-1", "2014-3-5", 2, "Visa", 111, 3.77, 107.23);
		// This day also appears in the short-gap calls, for fpg 29 and 30. Here the key resolves
		// to fpg 31, so these are different rows. They get 16.94 / 498 ≈ 0.034016 with a deposit
		// about a month out.
		consolida("2014-2-2", "2014-3-5", 4, "MasterCard", 498, 16.94, 481.06);
		consolida("2014-2-2", "2014-3-5", 6, "Visa", 438, 14.89, 423.11);
		consolida("2014-2-5", "2014-3-7", 1, "Visa", 42, 1.43, 40.57);
		consolida("2014-2-6", "2014-3-10", 1, "Visa", 11, 0.37, 10.63);
		consolida("2014-2-8", "2014-3-10", 1, "Visa", 45.76, 1.56, 44.2);
		consolida("2014-2-9", "2014-3-11", 4, "Visa", 217.71, 7.39, 210.32);
		consolida("2014-2-9", "2014-3-11", 3, "MasterCard", 136, 4.62, 131.38);
		consolida("2014-2-12", "2014-3-14", 1, "MasterCard", 51.48, 1.75, 49.73);
		consolida("2014-2-12", "2014-3-14", 1, "Visa", 26, 0.88, 25.12);
		consolida("2014-2-13", "2014-3-17", 1, "Visa", 76.8, 2.61, 74.19);
		consolida("2014-2-13", "2014-3-17", 2, "MasterCard", 181.7, 6.18, 175.52);
		// Replaces the fpg 28 call two lines up for the same day, with an fpg 31 call between
		// them. The rows end with 1.76 / 51.7 ≈ 0.034043 instead of 2.61 / 76.8 ≈ 0.033984.
		consolida("2014-2-13", "2014-3-17", 1, "Visa", 51.7, 1.76, 49.94);
		consolida("2014-2-14", "2014-3-17", 5, "Visa", 389.1, 13.22, 375.88);
		consolida("2014-2-14", "2014-3-17", 2, "MasterCard", 74, 2.52, 71.48);
		consolida("2014-2-15", "2014-3-17", 1, "Visa", 100, 3.40, 96.6);
		consolida("2014-2-15", "2014-3-17", 3, "Visa", 181.61, 6.17, 175.44);
		consolida("2014-2-15", "2014-3-17", 1, "MasterCard", 75.68, 2.57, 73.11);
		consolida("2014-2-16", "2014-3-18", 3, "Visa", 225.25, 7.66, 217.59);
		consolida("2014-2-16", "2014-3-18", 1, "MasterCard", 118, 4.01, 113.99);
		consolida("2014-2-17", "2014-3-19", 2, "Visa", 117.4, 3.99, 113.41);
		consolida("2014-2-17", "2014-3-19", 1, "Visa", 406.66, 13.83, 392.83);
		consolida("2014-2-19", "2014-3-21", 1, "Visa", 17.65, 0.60, 17.05);
		// First call with the key mapped to fpg 32. Its rows on this day get 1.91 / 56.1 ≈
		// 0.034046, apart from the fpg 28 rows written by the calls on either side.
		consolida("2014-2-19", "2014-3-21", 1, "Diners Club", 56.1, 1.91, 54.19);
		consolida("2014-2-19", "2014-3-21", 2, "Visa", 222.09, 7.55, 214.54);
		consolida("2014-2-20", "2014-3-24", 3, "MasterCard", 138.2, 4.70, 133.5);
		consolida("2014-2-20", "2014-3-24", 2, "Visa", 187.55, 6.38, 181.17);
		consolida("2014-2-21", "2014-3-24", 10, "MasterCard", 858.48, 29.19, 829.29);
		consolida("2014-2-21", "2014-3-24", 12, "Visa", 756.48, 25.73, 730.75);
		consolida("2014-2-21", "2014-3-24", 1, "MasterCard", 37, 1.26, 35.74);
		consolida("2014-2-21", "2014-3-24", 1, "Visa", 118.8, 4.04, 114.76);
		consolida("2014-2-22", "2014-3-24", 4, "MasterCard", 220.72, 7.51, 213.21);
		consolida("2014-2-22", "2014-3-24", 10, "Visa", 482.14, 16.39, 465.75);
		consolida("2014-2-22", "2014-3-24", 1, "Visa", 28.05, 0.95, 27.1);
		// This is the last of three calls for this day and key. Every row of the day ends with
		// rate 0.74 / 21.64 ≈ 0.034196, whatever the two calls above set.
		consolida("2014-2-22", "2014-3-24", 1, "Visa", 21.64, 0.74, 20.9);
		consolida("2014-2-23", "2014-3-25", 1, "Visa", 82.13, 2.79, 79.34);
		// Same day and the same figures as the call above, but the key resolves to fpg 31 rather
		// than 28. Both sets of rows are therefore written, and each gets 2.79 / 82.13 ≈ 0.033971.
		// Only a matching fpg makes two calls collide; identical amounts do not.
		consolida("2014-2-23", "2014-3-25", 1, "MasterCard", 82.13, 2.79, 79.34);
		consolida("2014-2-24", "2014-3-26", 1, "MasterCard", 47.3, 1.61, 45.69);
		consolida("2014-2-24", "2014-3-26", 4, "Visa", 146.05, 4.96, 141.09);
		consolida("2014-2-25", "2014-3-27", 3, "Visa", 171.6, 5.84, 165.76);
		consolida("2014-2-25", "2014-3-27", 1, "MasterCard", 56.1, 1.91, 54.19);
		consolida("2014-2-26", "2014-3-28", 1, "MasterCard", 107.8, 3.67, 104.13);
		consolida("2014-2-26", "2014-3-28", 1, "Visa", 67.1, 2.28, 64.82);
		consolida("2014-2-27", "2014-3-31", 2, "MasterCard", 120.89, 4.11, 116.78);
		consolida("2014-2-27", "2014-3-31", 3, "Visa", 148.5, 5.05, 143.45);
		consolida("2014-2-28", "2014-3-31", 7, "MasterCard", 576.4, 19.60, 556.8);
		consolida("2014-2-28", "2014-3-31", 13, "Visa", 1180.06, 40.14, 1139.92);
		consolida("2014-3-1", "2014-3-31", 1, "MasterCard", 45.27, 1.54, 43.73);
		consolida("2014-3-1", "2014-3-31", 5, "Visa", 329.48, 11.20, 318.28);
		consolida("2014-3-2", "2014-4-1", 1, "MasterCard", 43.55, 1.48, 42.07);
		consolida("2014-3-3", "2014-4-2", 2, "MasterCard", 100.61, 3.42, 97.19);
		consolida("2014-3-3", "2014-4-2", 4, "Visa", 241.41, 8.21, 233.2);
		consolida("2014-3-3", "2014-4-2", 1, "MasterCard", 34.16, 1.16, 33);
		consolida("2014-3-5", "2014-4-4", 1, "Visa", 20.9, 0.71, 20.19);
		consolida("2014-3-6", "2014-4-7", 3, "MasterCard", 206.1, 7.00, 199.1);
		consolida("2014-3-6", "2014-4-7", 3, "Visa", 118.3, 4.02, 114.28);
		consolida("2014-3-7", "2014-4-7", 1, "MasterCard", 58, 1.97, 56.03);
		// Two fpg 31 calls name this day, one payment first and eight second. The later one wins
		// regardless of size: 22.57 / 663.7 ≈ 0.034006 replaces 1.97 / 58 ≈ 0.033966.
		consolida("2014-3-7", "2014-4-7", 8, "MasterCard", 663.7, 22.57, 641.13);
		consolida("2014-3-7", "2014-4-7", 15, "Visa", 1035.48, 35.20, 1000.28);
		consolida("2014-3-8", "2014-4-7", 4, "MasterCard", 290.98, 9.90, 281.08);
		consolida("2014-3-8", "2014-4-7", 12, "Visa", 1036.42, 35.24, 1001.18);
		consolida("2014-3-8", "2014-4-7", 1, "MasterCard", 90.2, 3.07, 87.13);
		consolida("2014-3-9", "2014-4-8", 7, "MasterCard", 361.05, 12.28, 348.77);
		consolida("2014-3-9", "2014-4-8", 10, "Visa", 1040.48, 35.38, 1005.1);
		consolida("2014-3-9", "2014-4-8", 1, "Visa", 149.6, 5.09, 144.51);
		consolida("2014-3-10", "2014-4-9", 2, "Visa", 73.7, 2.51, 71.19);
		consolida("2014-3-10", "2014-4-9", 1, "MasterCard", 110, 3.74, 106.26);
		consolida("2014-3-10", "2014-4-9", 1, "Visa", 29.7, 1.01, 28.69);
		consolida("2014-3-11", "2014-4-10", 1, "MasterCard", 53.9, 1.83, 52.07);
		consolida("2014-3-11", "2014-4-10", 1, "Visa", 65, 2.21, 62.79);
		consolida("2014-3-11", "2014-4-10", 1, "Visa", 165, 5.61, 159.39);
		consolida("2014-3-12", "2014-4-11", 2, "Visa", 126.12, 4.29, 121.83);
		consolida("2014-3-12", "2014-4-11", 5, "MasterCard", 391.4, 13.30, 378.1);
		consolida("2014-3-12", "2014-4-11", 14, "Visa", 1102.51, 37.49, 1065.02);
		consolida("2014-3-12", "2014-4-11", 1, "Diners Club", 61, 2.07, 58.93);
		consolida("2014-3-13", "2014-4-14", 8, "MasterCard", 720.92, 24.50, 696.42);
		consolida("2014-3-13", "2014-4-14", 7, "Visa", 630.21, 21.43, 608.78);
		consolida("2014-3-13", "2014-4-14", 1, "Visa", 29.7, 1.01, 28.69);
		consolida("2014-3-14", "2014-4-14", 6, "MasterCard", 341.1, 11.60, 329.5);
		consolida("2014-3-14", "2014-4-14", 6, "Visa", 521.76, 17.74, 504.02);
		consolida("2014-3-14", "2014-4-14", 1, "MasterCard", 30, 1.02, 28.98);
		consolida("2014-3-14", "2014-4-14", 1, "Visa", 20.9, 0.71, 20.19);
		consolida("2014-3-15", "2014-4-14", 9, "MasterCard", 712.7, 24.24, 688.46);
		consolida("2014-3-15", "2014-4-14", 15, "Visa", 1435.68, 48.81, 1386.87);
		consolida("2014-3-15", "2014-4-14", 1, "Visa", 39, 1.33, 37.67);
		consolida("2014-3-15", "2014-4-14", 2, "Visa", 174.38, 5.93, 168.45);
		consolida("2014-3-16", "2014-4-15", 9, "MasterCard", 684.63, 23.28, 661.35);
		consolida("2014-3-16", "2014-4-15", 8, "Visa", 724.36, 24.62, 699.74);
		consolida("2014-3-16", "2014-4-15", 1, "Visa", 114.4, 3.89, 110.51);
		consolida("2014-3-17", "2014-4-16", 1, "MasterCard", 86.9, 2.95, 83.95);
		consolida("2014-3-17", "2014-4-16", 1, "Visa", 40.7, 1.38, 39.32);
		consolida("2014-3-18", "2014-4-17", 3, "MasterCard", 135.08, 4.60, 130.48);
		consolida("2014-3-18", "2014-4-17", 8, "Visa", 342.76, 11.66, 331.1);
		consolida("2014-3-18", "2014-4-17", 1, "MasterCard", 24.2, 0.82, 23.38);
		consolida("2014-3-18", "2014-4-17", 1, "Visa", 124.74, 4.24, 120.5);
		consolida("2014-3-19", "2014-4-22", 1, "MasterCard", 105.6, 3.59, 102.01);
		consolida("2014-3-19", "2014-4-22", 3, "Visa", 234.7, 7.98, 226.72);
		consolida("2014-3-19", "2014-4-22", 1, "Visa", 104.5, 3.55, 100.95);
		consolida("2014-3-20", "2014-4-22", 7, "MasterCard", 633.3, 21.53, 611.77);
		consolida("2014-3-20", "2014-4-22", 8, "Visa", 425.36, 14.45, 410.91);
		consolida("2014-3-20", "2014-4-22", 2, "Visa", 242.96, 8.26, 234.7);
		consolida("2014-3-21", "2014-4-22", 5, "MasterCard", 430.95, 14.66, 416.29);
		consolida("2014-3-21", "2014-4-22", 12, "Visa", 1057.9, 35.98, 1021.92);
		consolida("2014-3-21", "2014-4-22", 1, "Visa", 70.4, 2.39, 68.01);
		consolida("2014-3-21", "2014-4-22", 1, "MasterCard", 47.3, 1.61, 45.69);
		consolida("2014-3-22", "2014-4-22", 1, "Visa", 18, 0.61, 17.39);
		consolida("2014-3-22", "2014-4-22", 8, "MasterCard", 627.77, 21.34, 606.43);
		consolida("2014-3-22", "2014-4-22", 16, "Visa", 1644.06, 55.89, 1588.17);
		// Three fpg 28 calls name this day, with an fpg 31 call between the first two. The rows
		// end with 3.11 / 91.55 ≈ 0.033970. Before that, 0.61 / 18 ≈ 0.033889 and 55.89 / 1644.06
		// ≈ 0.033995 were each written and replaced.
		consolida("2014-3-22", "2014-4-22", 1, "Visa", 91.55, 3.11, 88.44);
		consolida("2014-3-23", "2014-4-22", 2, "MasterCard", 143, 4.86, 138.14);
		consolida("2014-3-23", "2014-4-22", 5, "Visa", 437.35, 14.87, 422.48);
		consolida("2014-3-23", "2014-4-22", 1, "Visa", 53.6, 1.82, 51.78);
		consolida("2014-3-24", "2014-4-23", 3, "MasterCard", 193.15, 6.57, 186.58);
		consolida("2014-3-24", "2014-4-23", 2, "Visa", 214.5, 7.30, 207.2);
		consolida("2014-3-24", "2014-4-23", 1, "Visa", 97.9, 3.33, 94.57);
		consolida("2014-3-25", "2014-4-24", 2, "Visa", 96, 3.26, 92.74);
		consolida("2014-3-25", "2014-4-24", 1, "Visa", 25, 0.85, 24.15);
		consolida("2014-3-26", "2014-4-25", 2, "MasterCard", 88.63, 3.01, 85.62);
		consolida("2014-3-26", "2014-4-25", 1, "Visa", 68.2, 2.32, 65.88);
		consolida("2014-3-26", "2014-4-25", 1, "Visa", 52.25, 1.78, 50.47);
		consolida("2014-3-27", "2014-4-28", 1, "MasterCard", 69.85, 2.37, 67.48);
		consolida("2014-3-27", "2014-4-28", 4, "MasterCard", 547.8, 18.62, 529.18);
		consolida("2014-3-27", "2014-4-28", 2, "Visa", 94.6, 3.21, 91.39);
		consolida("2014-3-28", "2014-4-28", 5, "MasterCard", 309.23, 10.52, 298.71);
		consolida("2014-3-28", "2014-4-28", 12, "Visa", 719.09, 24.44, 694.65);
		consolida("2014-3-29", "2014-4-28", 3, "MasterCard", 178.25, 6.06, 172.19);
		consolida("2014-3-29", "2014-4-28", 25, "Visa", 2433.99, 82.75, 2351.24);
		// fpg 32 rows of this day get 5.00 / 147.2 ≈ 0.033967. None of the fpg 28 or fpg 31 calls
		// around it touch them.
		consolida("2014-3-29", "2014-4-28", 1, "Diners Club", 147.2, 5.00, 142.2);
		// The twenty-five-payment fpg 28 total two lines up, 82.75 / 2433.99 ≈ 0.033998, gives way
		// to this one-payment total, 3.25 / 95.7 ≈ 0.033960. Rows summing to 2433.99 then carry
		// about 82.66 instead of 82.75.
		consolida("2014-3-29", "2014-4-28", 1, "Visa", 95.7, 3.25, 92.45);
		consolida("2014-3-30", "2014-4-29", 11, "MasterCard", 722.6, 24.56, 698.04);
		consolida("2014-3-30", "2014-4-29", 6, "Visa", 649.86, 22.10, 627.76);
		consolida("2014-3-30", "2014-4-29", 1, "MasterCard", 73.7, 2.51, 71.19);
		consolida("2014-3-31", "2014-4-30", 3, "MasterCard", 131.27, 4.47, 126.8);
		consolida("2014-3-31", "2014-4-30", 6, "Visa", 359.94, 12.23, 347.71);
		consolida("2014-3-31", "2014-4-30", 1, "MasterCard", 62.5, 2.13, 60.37);
		consolida("2014-4-1", "2014-5-2", 5, "MasterCard", 361.86, 12.31, 349.55);
		consolida("2014-4-1", "2014-5-2", 3, "Visa", 178.6, 6.07, 172.53);
		consolida("2014-4-2", "2014-5-2", 1, "MasterCard", 44.7, 1.52, 43.18);
		consolida("2014-4-2", "2014-5-2", 5, "Visa", 279.06, 9.48, 269.58);
		// Replaces 9.48 / 279.06 ≈ 0.033971 with 0.6 / 17.6 ≈ 0.034091 for the day's fpg 28 rows.
		// The last argument, 17.0, plays no part in the rate or the UPDATE; the rows would end the
		// same with any value there.
		consolida("2014-4-2", "2014-5-2", 1, "Visa", 17.6, 0.6, 17.0);
		consolida("2014-4-3", "2014-5-5", 5, "MasterCard", 462.08, 15.70, 446.38);
		consolida("2014-4-3", "2014-5-5", 8, "Visa", 802.9, 27.31, 775.59);
		consolida("2014-4-4", "2014-5-5", 12, "MasterCard", 565.66, 19.23, 546.43);
		consolida("2014-4-4", "2014-5-5", 14, "Visa", 953.24, 32.43, 920.81);
		consolida("2014-4-4", "2014-5-5", 1, "Visa", 499.4, 16.98, 482.42);
		consolida("2014-4-4", "2014-5-5", 2, "Visa", 137.28, 4.67, 132.61);
		consolida("2014-4-5", "2014-5-5", 12, "MasterCard", 927.16, 31.51, 895.65);
		consolida("2014-4-5", "2014-5-5", 9, "Visa", 607.72, 20.65, 587.07);
		consolida("2014-4-5", "2014-5-5", 1, "MasterCard", 116.6, 3.96, 112.64);
		consolida("2014-4-6", "2014-5-6", 9, "MasterCard", 564.4, 19.19, 545.21);
		consolida("2014-4-6", "2014-5-6", 18, "Visa", 1734.81, 58.98, 1675.83);
		consolida("2014-4-7", "2014-5-7", 3, "MasterCard", 141.7, 4.82, 136.88);
		consolida("2014-4-7", "2014-5-7", 4, "Visa", 145.9, 4.97, 140.93);
		consolida("2014-4-8", "2014-5-8", 1, "MasterCard", 137.5, 4.68, 132.82);
		consolida("2014-4-8", "2014-5-8", 4, "Visa", 185.1, 6.29, 178.81);
		consolida("2014-4-9", "2014-5-9", 1, "MasterCard", 104.5, 3.55, 100.95);
		consolida("2014-4-9", "2014-5-9", 4, "Visa", 355.51, 12.09, 343.42);
		consolida("2014-4-9", "2014-5-9", 1, "MasterCard", 85.25, 2.90, 82.35);
		consolida("2014-4-9", "2014-5-9", 1, "Visa", 146.3, 4.97, 141.33);
		consolida("2014-4-10", "2014-5-12", 2, "MasterCard", 253.55, 8.63, 244.92);
		consolida("2014-4-10", "2014-5-12", 5, "Visa", 513.7, 17.47, 496.23);
		consolida("2014-4-10", "2014-5-12", 1, "Visa", 95.15, 3.24, 91.91);
		consolida("2014-4-11", "2014-5-12", 1, "Visa", 180.4, 6.13, 174.27);
		consolida("2014-4-11", "2014-5-12", 4, "MasterCard", 256.8, 8.73, 248.07);
		consolida("2014-4-11", "2014-5-12", 18, "Visa", 1435.78, 48.82, 1386.96);
		consolida("2014-4-12", "2014-5-12", 10, "MasterCard", 757.44, 25.75, 731.69);
		consolida("2014-4-12", "2014-5-12", 25, "Visa", 1846.63, 62.79, 1783.84);
		consolida("2014-4-12", "2014-5-12", 1, "Visa", 11, 0.37, 10.63);
		consolida("2014-4-13", "2014-5-13", 6, "MasterCard", 337.85, 11.50, 326.35);
		consolida("2014-4-13", "2014-5-13", 1, "MasterCard", 21.78, 0.74, 21.04);
		consolida("2014-4-13", "2014-5-13", 14, "Visa", 916.68, 31.19, 885.49);
		consolida("2014-4-14", "2014-5-14", 3, "MasterCard", 298.06, 10.13, 287.93);
		consolida("2014-4-14", "2014-5-14", 6, "Visa", 630.21, 21.43, 608.78);
		consolida("2014-4-15", "2014-5-15", 3, "MasterCard", 222.2, 7.56, 214.64);
		consolida("2014-4-15", "2014-5-15", 7, "Visa", 715.48, 24.32, 691.16);
		consolida("2014-4-15", "2014-5-15", 1, "Visa", 50, 1.70, 48.3);
		consolida("2014-4-16", "2014-5-16", 3, "MasterCard", 155, 5.27, 149.73);
		consolida("2014-4-16", "2014-5-16", 11, "Visa", 1027.6, 34.94, 992.66);
		consolida("2014-4-16", "2014-5-16", 1, "MasterCard", 50, 1.70, 48.3);
		consolida("2014-4-16", "2014-5-16", 1, "Visa", 106.7, 3.63, 103.07);
		consolida("2014-4-17", "2014-5-19", 8, "MasterCard", 712.56, 24.23, 688.33);
		consolida("2014-4-17", "2014-5-19", 14, "Visa", 1755.67, 59.69, 1695.98);
		consolida("2014-4-18", "2014-5-19", 4, "MasterCard", 601, 20.43, 580.57);
		consolida("2014-4-18", "2014-5-19", 24, "Visa", 2136.36, 72.64, 2063.72);
		consolida("2014-4-18", "2014-5-19", 1, "Diners Club", 86.9, 2.95, 83.95);
		consolida("2014-4-18", "2014-5-19", 2, "Visa", 214.5, 7.30, 207.2);
		consolida("2014-4-19", "2014-5-19", 3, "MasterCard", 207, 7.04, 199.96);
		consolida("2014-4-19", "2014-5-19", 11, "Visa", 1371.66, 46.63, 1325.03);
		consolida("2014-4-19", "2014-5-19", 1, "Visa", 20, 0.68, 19.32);
		consolida("2014-4-20", "2014-5-20", 5, "MasterCard", 217.6, 7.40, 210.2);
		consolida("2014-4-20", "2014-5-20", 11, "Visa", 687.03, 23.37, 663.66);
		consolida("2014-4-21", "2014-5-21", 9, "MasterCard", 641.7, 21.82, 619.88);
		consolida("2014-4-21", "2014-5-21", 13, "Visa", 1062.14, 36.12, 1026.02);
		consolida("2014-4-21", "2014-5-21", 1, "Diners Club", 71, 2.41, 68.59);
		consolida("2014-4-21", "2014-5-21", 1, "MasterCard", 64, 2.18, 61.82);
		consolida("2014-4-21", "2014-5-21", 1, "Visa", 33, 1.12, 31.88);
		consolida("2014-4-22", "2014-5-22", 1, "MasterCard", 42.9, 1.46, 41.44);
		consolida("2014-4-22", "2014-5-22", 6, "Visa", 347.38, 11.82, 335.56);
		consolida("2014-4-23", "2014-5-23", 1, "MasterCard", 215.6, 7.33, 208.27);
		consolida("2014-4-23", "2014-5-23", 1, "Visa", 67.1, 2.28, 64.82);
		consolida("2014-4-23", "2014-5-23", 2, "MasterCard", 152.8, 5.20, 147.6);
		consolida("2014-4-23", "2014-5-23", 4, "Visa", 294.8, 10.02, 284.78);
		consolida("2014-4-24", "2014-5-26", 1, "MasterCard", 100, 3.40, 96.6);
		consolida("2014-4-24", "2014-5-26", 2, "Visa", 273.8, 9.31, 264.49);
		consolida("2014-4-25", "2014-5-26", 6, "MasterCard", 862.75, 29.34, 833.41);
		consolida("2014-4-25", "2014-5-26", 11, "Visa", 655.46, 22.27, 633.19);
		consolida("2014-4-26", "2014-5-26", 5, "MasterCard", 351.79, 11.97, 339.82);
		consolida("2014-4-26", "2014-5-26", 23, "Visa", 2072.89, 70.46, 2002.43);
		consolida("2014-4-27", "2014-5-27", 11, "MasterCard", 1213.4, 41.25, 1172.15);
		consolida("2014-4-27", "2014-5-27", 13, "Visa", 1259.81, 42.83, 1216.98);
		consolida("2014-4-28", "2014-5-28", 1, "MasterCard", 50.05, 1.70, 48.35);
		consolida("2014-4-28", "2014-5-28", 2, "Visa", 50.13, 1.70, 48.43);
		consolida("2014-4-28", "2014-5-28", 1, "Diners Club", 107.8, 3.67, 104.13);
		consolida("2014-4-29", "2014-5-29", 2, "MasterCard", 142.45, 4.85, 137.6);
		consolida("2014-4-29", "2014-5-29", 3, "Visa", 225.28, 7.66, 217.62);
		consolida("2014-4-30", "2014-5-30", 4, "MasterCard", 216.7, 7.37, 209.33);
		consolida("2014-4-30", "2014-5-30", 1, "MasterCard", 11, 0.37, 10.63);
		consolida("2014-4-30", "2014-5-30", 10, "Visa", 618.3, 21.04, 597.26);
		consolida("2014-4-30", "2014-5-30", 1, "Visa", 22, 0.75, 21.25);
		consolida("2014-4-30", "2014-5-30", 1, "Visa", 33, 1.12, 31.88);
		// This day has four fpg 28 calls in a row, and only the last one counts. The ten-payment
		// 21.04 / 618.3 ≈ 0.034029, then 0.75 / 22 ≈ 0.034091 and 1.12 / 33 ≈ 0.033939, are each
		// overwritten, leaving 2.11 / 62.15 ≈ 0.033950.
		consolida("2014-4-30", "2014-5-30", 1, "Visa", 62.15, 2.11, 60.04);
		consolida("2014-5-1", "2014-6-2", 7, "MasterCard", 479.54, 16.32, 463.22);
		consolida("2014-5-1", "2014-6-2", 1, "MasterCard", 64.9, 2.21, 62.69);
		consolida("2014-5-1", "2014-6-2", 20, "Visa", 1417.98, 48.25, 1369.73);
		consolida("2014-5-1", "2014-6-2", 3, "Visa", 154.66, 5.26, 149.4);
		consolida("2014-5-1", "2014-6-2", 1, "Visa", 64, 2.18, 61.82);
		consolida("2014-5-2", "2014-6-2", 3, "MasterCard", 223.08, 7.58, 215.5);
		consolida("2014-5-2", "2014-6-2", 4, "Visa", 214.42, 7.29, 207.13);
		consolida("2014-5-2", "2014-6-2", 1, "MasterCard", 41.14, 1.40, 39.74);
		consolida("2014-5-3", "2014-6-2", 10, "MasterCard", 600.93, 20.42, 580.51);
		consolida("2014-5-3", "2014-6-2", 6, "Visa", 255.64, 8.69, 246.95);
		// The single fpg 32 call of this day applies 17.57 / 516.8 ≈ 0.033998 to its rows. The fpg
		// 31 and fpg 28 calls above it write other rows.
		consolida("2014-5-3", "2014-6-2", 1, "Diners Club", 516.8, 17.57, 499.23);
		consolida("2014-5-4", "2014-6-3", 3, "MasterCard", 270.38, 9.19, 261.19);
		consolida("2014-5-4", "2014-6-3", 8, "Visa", 683.46, 23.22, 660.24);
		consolida("2014-5-5", "2014-6-4", 2, "MasterCard", 253, 8.61, 244.39);
		consolida("2014-5-5", "2014-6-4", 4, "Visa", 400.48, 13.61, 386.87);
		consolida("2014-5-6", "2014-6-5", 4, "MasterCard", 479.16, 16.30, 462.86);
		consolida("2014-5-6", "2014-6-5", 8, "Visa", 867.91, 29.52, 838.39);
		consolida("2014-5-7", "2014-6-6", 4, "MasterCard", 464.03, 15.77, 448.26);
		consolida("2014-5-7", "2014-6-6", 6, "Visa", 322.53, 10.96, 311.57);
		consolida("2014-5-8", "2014-6-9", 7, "MasterCard", 482.3, 16.41, 465.89);
		consolida("2014-5-8", "2014-6-9", 9, "Visa", 1737.6, 59.07, 1678.53);
		consolida("2014-5-9", "2014-6-9", 3, "MasterCard", 218.6, 7.44, 211.16);
		consolida("2014-5-9", "2014-6-9", 5, "Visa", 414.43, 14.09, 400.34);
		consolida("2014-5-10", "2014-6-9", 11, "MasterCard", 856.55, 29.13, 827.42);
		consolida("2014-5-10", "2014-6-9", 16, "Visa", 1417.5, 48.18, 1369.32);
		consolida("2014-5-10", "2014-6-9", 2, "Visa", 173.78, 5.91, 167.87);
		consolida("2014-5-11", "2014-6-10", 8, "MasterCard", 710.5, 24.15, 686.35);
		consolida("2014-5-11", "2014-6-10", 13, "Visa", 1267.15, 43.08, 1224.07);
		consolida("2014-5-12", "2014-6-11", 3, "Visa", 322.3, 10.95, 311.35);
		consolida("2014-5-12", "2014-6-11", 1, "Visa", 61.6, 2.09, 59.51);
		consolida("2014-5-13", "2014-6-12", 2, "MasterCard", 166.55, 5.66, 160.89);
		consolida("2014-5-13", "2014-6-12", 2, "Visa", 98, 3.33, 94.67);
		consolida("2014-5-14", "2014-6-13", 3, "MasterCard", 202.4, 6.89, 195.51);
		consolida("2014-5-14", "2014-6-13", 5, "Visa", 247.5, 8.41, 239.09);
		consolida("2014-5-15", "2014-6-16", 10, "MasterCard", 594.5, 20.21, 574.29);
		consolida("2014-5-15", "2014-6-16", 17, "Visa", 1227.7, 41.75, 1185.95);
		consolida("2014-5-15", "2014-6-16", 2, "Visa", 265.2, 9.02, 256.18);
		consolida("2014-5-16", "2014-6-16", 8, "MasterCard", 792.63, 26.96, 765.67);
		consolida("2014-5-16", "2014-6-16", 20, "Visa", 1507.02, 51.24, 1455.78);
		consolida("2014-5-16", "2014-6-16", 1, "Visa", 63.8, 2.17, 61.63);
		consolida("2014-5-17", "2014-6-16", 4, "MasterCard", 251.35, 8.55, 242.8);
		consolida("2014-5-17", "2014-6-16", 25, "Visa", 2208.76, 75.09, 2133.67);
		consolida("2014-5-17", "2014-6-16", 2, "MasterCard", 202.27, 6.88, 195.39);
		consolida("2014-5-18", "2014-6-17", 3, "MasterCard", 302.18, 10.27, 291.91);
		consolida("2014-5-18", "2014-6-17", 7, "Visa", 427.73, 14.53, 413.2);
		consolida("2014-5-19", "2014-6-18", 4, "MasterCard", 353.65, 12.03, 341.62);
		consolida("2014-5-20", "2014-6-20", 8, "Visa", 302.35, 10.27, 292.08);
		consolida("2014-5-21", "2014-6-20", 4, "MasterCard", 404, 13.74, 390.26);
		consolida("2014-5-21", "2014-6-20", 16, "Visa", 1141.51, 38.80, 1102.71);
		consolida("2014-5-21", "2014-6-20", 2, "Visa", 142.7, 4.86, 137.84);
		consolida("2014-5-22", "2014-6-23", 4, "MasterCard", 292.7, 9.96, 282.74);
		consolida("2014-5-22", "2014-6-23", 17, "Visa", 1267.93, 43.11, 1224.82);
		consolida("2014-5-22", "2014-6-23", 1, "Visa", 84.7, 2.88, 81.82);
		consolida("2014-5-23", "2014-6-23", 5, "MasterCard", 277.71, 9.44, 268.27);
		consolida("2014-5-23", "2014-6-23", 8, "Visa", 563.9, 19.18, 544.72);
		consolida("2014-5-24", "2014-6-23", 14, "MasterCard", 1194.91, 40.62, 1154.29);
		consolida("2014-5-24", "2014-6-23", 17, "Visa", 1368.44, 46.52, 1321.92);
		consolida("2014-5-24", "2014-6-23", 1, "Visa", 209, 7.11, 201.89);
		consolida("2014-5-25", "2014-6-24", 9, "MasterCard", 965, 32.81, 932.19);
		consolida("2014-5-25", "2014-6-24", 7, "Visa", 534.84, 18.18, 516.66);
		consolida("2014-5-25", "2014-6-24", 1, "Diners Club", 230, 7.82, 222.18);
		consolida("2014-5-26", "2014-6-25", 1, "Visa", 42.68, 1.45, 41.23);
		consolida("2014-5-26", "2014-6-25", 1, "Visa", 193.6, 6.58, 187.02);
		consolida("2014-5-27", "2014-6-26", 1, "MasterCard", 77, 2.62, 74.38);
		consolida("2014-5-27", "2014-6-26", 2, "Visa", 87.78, 2.99, 84.79);
		consolida("2014-5-27", "2014-6-26", 1, "Visa", 31.9, 1.08, 30.82);
		consolida("2014-5-28", "2014-6-27", 2, "Visa", 184.4, 6.27, 178.13);
		consolida("2014-5-28", "2014-6-27", 10, "MasterCard", 746.36, 25.38, 720.98);
		// Here the larger total comes second. The seventeen-payment 35.51 / 1044.43 ≈ 0.033999
		// replaces the two-payment 6.27 / 184.4 ≈ 0.034002 set two lines up, with an fpg 31 call
		// between them.
		consolida("2014-5-28", "2014-6-27", 17, "Visa", 1044.43, 35.51, 1008.92);
		consolida("2014-5-29", "2014-6-30", 6, "MasterCard", 365.68, 12.44, 353.24);
		consolida("2014-5-29", "2014-6-30", 15, "Visa", 1481.52, 50.36, 1431.16);
		consolida("2014-5-29", "2014-6-30", 1, "Visa", 113.9, 3.87, 110.03);
		consolida("2014-5-30", "2014-6-30", 7, "MasterCard", 650.8, 22.12, 628.68);
		consolida("2014-5-30", "2014-6-30", 8, "Visa", 425.48, 14.46, 411.02);
		consolida("2014-5-30", "2014-6-30", 2, "Visa", 77, 2.62, 74.38);
		consolida("2014-5-31", "2014-6-30", 8, "MasterCard", 523.5, 17.81, 505.69);
		consolida("2014-5-31", "2014-6-30", 21, "Visa", 1318.64, 44.81, 1273.83);
		consolida("2014-5-31", "2014-6-30", 1, "MasterCard", 144, 4.90, 139.1);
		consolida("2014-6-1", "2014-7-1", 5, "MasterCard", 346.5, 11.79, 334.71);
		consolida("2014-6-1", "2014-7-1", 8, "Visa", 372.23, 12.66, 359.57);
		consolida("2014-6-3", "2014-7-3", 4, "MasterCard", 152.15, 5.17, 146.98);
		consolida("2014-6-3", "2014-7-3", 7, "Visa", 453.96, 15.43, 438.53);
		consolida("2014-6-4", "2014-7-4", 5, "MasterCard", 315.2, 10.71, 304.49);
		consolida("2014-6-4", "2014-7-4", 11, "Visa", 882.33, 30.01, 852.32);
		consolida("2014-6-4", "2014-7-4", 1, "Visa", 176.1, 5.99, 170.11);
		consolida("2014-6-5", "2014-7-7", 2, "MasterCard", 98, 3.33, 94.67);
		consolida("2014-6-5", "2014-7-7", 10, "Visa", 902.99, 30.70, 872.29);
		consolida("2014-6-5", "2014-7-7", 1, "MasterCard", 32.35, 1.10, 31.25);
		consolida("2014-6-5", "2014-7-7", 1, "Visa", 98, 3.33, 94.67);
		consolida("2014-6-6", "2014-7-7", 11, "MasterCard", 902.45, 30.70, 871.75);
		consolida("2014-6-6", "2014-7-7", 14, "Visa", 1165.82, 39.65, 1126.17);
		consolida("2014-6-7", "2014-7-7", 7, "MasterCard", 713.88, 24.27, 689.61);
		consolida("2014-6-7", "2014-7-7", 11, "Visa", 956.7, 32.53, 924.17);
		consolida("2014-6-7", "2014-7-7", 1, "Visa", 41.85, 1.42, 40.43);
		consolida("2014-6-8", "2014-7-8", 7, "MasterCard", 675.55, 22.97, 652.58);
		consolida("2014-6-8", "2014-7-8", 11, "Visa", 1200.72, 40.84, 1159.88);
		consolida("2014-6-9", "2014-7-8", 2, "MasterCard", 74.14, 2.52, 71.62);
		consolida("2014-6-9", "2014-7-8", 3, "Visa", 350.9, 11.93, 338.97);
		consolida("2014-6-10", "2014-7-10", 1, "MasterCard", 84.75, 2.88, 81.87);
		consolida("2014-6-10", "2014-7-10", 6, "Visa", 416.55, 14.15, 402.4);
		consolida("2014-6-11", "2014-7-11", 2, "MasterCard", 169.5, 5.77, 163.73);
		consolida("2014-6-11", "2014-7-11", 8, "Visa", 683.98, 23.27, 660.71);
		consolida("2014-6-12", "2014-7-14", 6, "MasterCard", 286.83, 9.76, 277.07);
		consolida("2014-6-12", "2014-7-14", 7, "Visa", 517.73, 17.60, 500.13);
		consolida("2014-6-13", "2014-7-14", 6, "MasterCard", 479.31, 16.30, 463.01);
		consolida("2014-6-13", "2014-7-14", 14, "Visa", 1012.94, 34.46, 978.48);
		consolida("2014-6-13", "2014-7-14", 1, "MasterCard", 39.5, 1.34, 38.16);
		consolida("2014-6-13", "2014-7-14", 1, "Visa", 104.6, 3.56, 101.04);
		consolida("2014-6-14", "2014-7-14", 5, "MasterCard", 319.4, 10.86, 308.54);
		consolida("2014-6-14", "2014-7-14", 8, "Visa", 552.43, 18.79, 533.64);
		consolida("2014-6-14", "2014-7-14", 1, "Diners Club", 150, 5.10, 144.9);
		consolida("2014-6-14", "2014-7-14", 1, "MasterCard", 95.48, 3.25, 92.23);
		consolida("2014-6-14", "2014-7-14", 1, "Visa", 22.5, 0.77, 21.73);
		consolida("2014-6-15", "2014-7-15", 3, "MasterCard", 338.4, 11.50, 326.9);
		consolida("2014-6-15", "2014-7-15", 7, "Visa", 698.28, 23.74, 674.54);
		consolida("2014-6-16", "2014-7-16", 5, "Visa", 294.9, 10.02, 284.88);
		consolida("2014-6-16", "2014-7-16", 1, "Visa", 38.5, 1.31, 37.19);
		// With two identical calls after a third for the same day and key, rows of the day end
		// with rate 1.31 / 38.5 ≈ 0.034026.
		consolida("2014-6-16", "2014-7-16", 1, "Visa", 38.5, 1.31, 37.19);
		consolida("2014-6-17", "2014-7-17", 1, "MasterCard", 50.6, 1.72, 48.88);
		consolida("2014-6-17", "2014-7-17", 4, "Visa", 208.6, 7.09, 201.51);
		consolida("2014-6-18", "2014-7-18", 3, "MasterCard", 134.82, 4.59, 130.23);
		consolida("2014-6-18", "2014-7-18", 9, "Visa", 641.41, 21.81, 619.6);
		consolida("2014-6-19", "2014-7-21", 10, "MasterCard", 653.07, 22.22, 630.85);
		consolida("2014-6-19", "2014-7-21", 9, "Visa", 770.58, 26.20, 744.38);
		consolida("2014-6-20", "2014-7-21", 4, "MasterCard", 340.2, 11.56, 328.64);
		consolida("2014-6-20", "2014-7-21", 1, "MasterCard", 50, 1.70, 48.3);
		consolida("2014-6-20", "2014-7-21", 6, "Visa", 335.82, 11.42, 324.4);
		consolida("2014-6-20", "2014-7-21", 1, "Visa", 65, 2.21, 62.79);
		consolida("2014-6-20", "2014-7-21", 1, "Visa", 51.2, 1.74, 49.46);
		consolida("2014-6-21", "2014-7-21", 6, "MasterCard", 280.5, 9.54, 270.96);
		consolida("2014-6-21", "2014-7-21", 13, "Visa", 790.65, 26.88, 763.77);
		consolida("2014-6-21", "2014-7-21", 2, "Visa", 301.88, 10.27, 291.61);
		consolida("2014-6-22", "2014-7-22", 9, "MasterCard", 619.18, 21.05, 598.13);
		consolida("2014-6-22", "2014-7-22", 11, "Visa", 817.02, 27.77, 789.25);
		consolida("2014-6-23", "2014-7-23", 1, "MasterCard", 140.8, 4.79, 136.01);
		consolida("2014-6-23", "2014-7-23", 2, "Visa", 110.88, 3.77, 107.11);
		consolida("2014-6-25", "2014-7-25", 11, "MasterCard", 801.9, 27.25, 774.65);
		consolida("2014-6-25", "2014-7-25", 16, "Visa", 1174.88, 39.94, 1134.94);
		consolida("2014-6-25", "2014-7-25", 2, "Visa", 88, 2.99, 85.01);
		consolida("2014-6-26", "2014-7-28", 6, "MasterCard", 381.48, 12.96, 368.52);
		consolida("2014-6-26", "2014-7-28", 1, "MasterCard", 40, 1.36, 38.64);
		consolida("2014-6-26", "2014-7-28", 12, "Visa", 1069.06, 36.36, 1032.7);
		consolida("2014-6-26", "2014-7-28", 1, "Visa", 40, 1.36, 38.64);
		consolida("2014-6-27", "2014-7-28", 3, "MasterCard", 135.2, 4.59, 130.61);
		consolida("2014-6-27", "2014-7-28", 6, "Visa", 319.2, 10.86, 308.34);
		consolida("2014-6-27", "2014-7-28", 1, "Visa", 20, 0.68, 19.32);
		consolida("2014-6-28", "2014-7-28", 1, "MasterCard", 70.95, 2.41, 68.54);
		// The six-payment fpg 31 total follows the one-payment total for the same day and replaces
		// it. The rows end with 36.74 / 1080.51 ≈ 0.034002 instead of 2.41 / 70.95 ≈ 0.033968.
		consolida("2014-6-28", "2014-7-28", 6, "MasterCard", 1080.51, 36.74, 1043.77);
		consolida("2014-6-28", "2014-7-28", 17, "Visa", 1165.9, 39.64, 1126.26);
		consolida("2014-6-29", "2014-7-29", 1, "Visa", 26, 0.88, 25.12);
		consolida("2014-6-30", "2014-7-30", 1, "MasterCard", 81.4, 2.77, 78.63);
		consolida("2014-7-1", "2014-7-31", 1, "MasterCard", 8.8, 0.3, 8.5);
		// The rate 0.3 / 8.8 ≈ 0.034091 from the call above lasts only until this one. The day's
		// fpg 31 rows end with 2.66 / 78.1 ≈ 0.034059. The fpg 28 pair that follows repeats the
		// pattern for its own rows.
		consolida("2014-7-1", "2014-7-31", 1, "MasterCard", 78.1, 2.66, 75.44);
		consolida("2014-7-1", "2014-7-31", 2, "Visa", 202.4, 6.88, 195.52);
		consolida("2014-7-1", "2014-7-31", 2, "Visa", 165, 5.61, 159.39);
		consolida("2014-7-2", "2014-8-1", 3, "MasterCard", 220.4, 7.49, 212.91);
		consolida("2014-7-2", "2014-8-1", 3, "Visa", 180.1, 6.13, 173.97);
		consolida("2014-7-2", "2014-8-1", 1, "Visa", 38, 1.29, 36.71);
		consolida("2014-7-3", "2014-8-4", 1, "MasterCard", 82.5, 2.81, 79.69);
		consolida("2014-7-3", "2014-8-4", 1, "MasterCard", 20, 0.68, 19.32);
		consolida("2014-7-3", "2014-8-4", 7, "Visa", 615.88, 20.94, 594.94);
		consolida("2014-7-4", "2014-8-4", 7, "MasterCard", 556.25, 18.92, 537.33);
		consolida("2014-7-4", "2014-8-4", 24, "Visa", 1646.17, 55.95, 1590.22);
		consolida("2014-7-4", "2014-8-4", 2, "Visa", 89.9, 3.06, 86.84);
		consolida("2014-7-4", "2014-8-4", 1, "MasterCard", 115.5, 3.93, 111.57);
		consolida("2014-7-4", "2014-8-4", 1, "Visa", 30.2, 1.03, 29.17);
		consolida("2014-7-5", "2014-8-4", 4, "MasterCard", 295.84, 10.06, 285.78);
		consolida("2014-7-5", "2014-8-4", 5, "Visa", 360.95, 12.28, 348.67);
		consolida("2014-7-5", "2014-8-4", 1, "Visa", 118, 4.01, 113.99);
		consolida("2014-7-5", "2014-8-4", 1, "Visa", 51.8, 1.76, 50.04);
		// Fourth fpg 28 call for this day, which an fpg 31 call opens. Only 0.85 / 25 = 0.034
		// survives. Before it, 12.28 / 360.95 ≈ 0.034021, 4.01 / 118 ≈ 0.033983 and 1.76 / 51.8 ≈
		// 0.033977 are each overwritten in turn.
		consolida("2014-7-5", "2014-8-4", 1, "Visa", 25, 0.85, 24.15);
		consolida("2014-7-6", "2014-8-5", 5, "MasterCard", 574.78, 19.55, 555.23);
		consolida("2014-7-6", "2014-8-5", 6, "Visa", 517.5, 17.60, 499.9);
		consolida("2014-7-7", "2014-8-6", 1, "MasterCard", 28.6, 0.97, 27.63);
		consolida("2014-7-7", "2014-8-6", 1, "Visa", 39.6, 1.35, 38.25);
		consolida("2014-7-7", "2014-8-6", 1, "Visa", 168.3, 5.72, 162.58);
		// Three fpg 28 calls name this day. The first and last happen to give the same rate, 1.35
		// / 39.6 ≈ 1.80 / 52.8 ≈ 0.034091. The middle one, 5.72 / 168.3 ≈ 0.033987, is written and
		// then replaced.
		consolida("2014-7-7", "2014-8-6", 1, "Visa", 52.8, 1.80, 51.00);
		consolida("2014-7-8", "2014-8-7", 8, "MasterCard", 679.83, 23.12, 656.71);
		consolida("2014-7-8", "2014-8-7", 25, "Visa", 1386.83, 47.16, 1339.67);
		consolida("2014-7-9", "2014-8-8", 2, "Visa", 65.45, 2.22, 63.23);
		consolida("2014-7-10", "2014-8-11", 1, "MasterCard", 80, 2.72, 77.28);
		consolida("2014-7-10", "2014-8-11", 3, "Visa", 205.86, 6.99, 198.87);
		consolida("2014-7-11", "2014-8-11", 7, "MasterCard", 669.9, 22.78, 647.12);
		consolida("2014-7-11", "2014-8-11", 18, "Visa", 1519.8, 51.67, 1468.13);
		consolida("2014-7-11", "2014-8-11", 2, "Visa", 284.46, 9.67, 274.79);
		consolida("2014-7-12", "2014-8-11", 5, "MasterCard", 434.1, 14.76, 419.34);
		consolida("2014-7-12", "2014-8-11", 1, "MasterCard", 49, 1.67, 47.33);
		consolida("2014-7-12", "2014-8-11", 18, "Visa", 1096.85, 37.29, 1059.56);
		consolida("2014-7-12", "2014-8-11", 1, "Diners Club", 25, 0.85, 24.15);
		// Third fpg 31 call for this day, after an fpg 28 call and an fpg 32 call between. The
		// rows end with 1.52 / 44.6 ≈ 0.034081, not 1.67 / 49 ≈ 0.034082 or 14.76 / 434.1 ≈
		// 0.034001.
		consolida("2014-7-12", "2014-8-11", 1, "MasterCard", 44.6, 1.52, 43.08);
		consolida("2014-7-13", "2014-8-12", 3, "MasterCard", 344.8, 11.73, 333.07);
		consolida("2014-7-13", "2014-8-12", 3, "Visa", 304.8, 10.36, 294.44);
		consolida("2014-7-14", "2014-8-13", 3, "MasterCard", 183.96, 6.26, 177.7);
		consolida("2014-7-14", "2014-8-13", 2, "Visa", 187.95, 6.39, 181.56);
		consolida("2014-7-15", "2014-8-14", 5, "MasterCard", 246.84, 8.39, 238.45);
		consolida("2014-7-15", "2014-8-14", 3, "Visa", 339.7, 11.55, 328.15);
		consolida("2014-7-16", "2014-8-15", 5, "MasterCard", 432.25, 14.68, 417.57);
		consolida("2014-7-16", "2014-8-15", 11, "Visa", 757.03, 25.74, 731.29);
		consolida("2014-7-16", "2014-8-15", 1, "MasterCard", 77.1, 2.62, 74.48);
		consolida("2014-7-17", "2014-8-18", 5, "MasterCard", 702.8, 23.90, 678.9);
		consolida("2014-7-17", "2014-8-18", 5, "Visa", 441.18, 15.00, 426.18);
		consolida("2014-7-17", "2014-8-18", 1, "Visa", 126.91, 4.31, 122.6);
		consolida("2014-7-18", "2014-8-18", 1, "MasterCard", 35.8, 1.22, 34.58);
		consolida("2014-7-18", "2014-8-18", 1, "Visa", 20, 0.68, 19.32);
		consolida("2014-7-18", "2014-8-18", 5, "MasterCard", 387.49, 13.17, 374.32);
		// The two keys alternate on this day, each appearing twice. The second fpg 31 call leaves
		// 13.17 / 387.49 ≈ 0.033988, and this second fpg 28 call leaves 47.22 / 1388.32 ≈
		// 0.034012. Both final values come from the larger totals only because those come last.
		consolida("2014-7-18", "2014-8-18", 18, "Visa", 1388.32, 47.22, 1341.1);
		consolida("2014-7-19", "2014-8-18", 8, "MasterCard", 805.23, 27.38, 777.85);
		consolida("2014-7-19", "2014-8-18", 17, "Visa", 1303.33, 44.30, 1259.03);
		consolida("2014-7-20", "2014-8-19", 5, "MasterCard", 401.88, 13.67, 388.21);
		consolida("2014-7-20", "2014-8-19", 4, "Visa", 293.85, 10, 283.85);
		consolida("2014-7-21", "2014-8-20", 2, "MasterCard", 174.65, 5.94, 168.71);
		consolida("2014-7-21", "2014-8-20", 5, "Visa", 407.6, 13.87, 393.73);
		consolida("2014-7-21", "2014-8-20", 1, "MasterCard", 65.78, 2.24, 63.54);
		consolida("2014-7-22", "2014-8-21", 1, "Visa", 70.6, 2.40, 68.2);
		consolida("2014-7-23", "2014-8-22", 1, "Visa", 103.4, 3.52, 99.88);
		consolida("2014-7-23", "2014-8-22", 1, "MasterCard", 144.1, 4.90, 139.2);
		consolida("2014-7-23", "2014-8-22", 6, "Visa", 360.8, 12.26, 348.54);
		consolida("2014-7-24", "2014-8-25", 4, "MasterCard", 379.38, 12.89, 366.49);
		consolida("2014-7-24", "2014-8-25", 12, "Visa", 1046.93, 35.60, 1011.33);
		consolida("2014-7-24", "2014-8-25", 2, "Visa", 168.26, 5.73, 162.53);
		consolida("2014-7-25", "2014-8-25", 8, "MasterCard", 710.66, 24.16, 686.5);
		consolida("2014-7-25", "2014-8-25", 15, "Visa", 1161.21, 39.48, 1121.73);
		consolida("2014-7-26", "2014-8-25", 9, "MasterCard", 891.64, 30.32, 861.32);
		consolida("2014-7-26", "2014-8-25", 19, "Visa", 2094.96, 71.25, 2023.71);
		consolida("2014-7-26", "2014-8-25", 2, "MasterCard", 184.6, 6.28, 178.32);
		consolida("2014-7-27", "2014-8-26", 6, "MasterCard", 554.2, 18.85, 535.35);
		consolida("2014-7-27", "2014-8-26", 7, "Visa", 647.2, 22.01, 625.19);
		consolida("2014-7-28", "2014-8-27", 5, "Visa", 279.4, 9.50, 269.9);
		consolida("2014-7-29", "2014-8-28", 2, "MasterCard", 210, 7.14, 202.86);
		consolida("2014-7-29", "2014-8-28", 11, "Visa", 864.14, 29.37, 834.77);
		consolida("2014-7-29", "2014-8-28", 1, "MasterCard", 100.1, 3.40, 96.7);
		consolida("2014-7-29", "2014-8-28", 1, "Visa", 26, 0.88, 25.12);
		consolida("2014-7-30", "2014-8-29", 10, "MasterCard", 654.06, 22.25, 631.81);
		consolida("2014-7-30", "2014-8-29", 14, "Visa", 972.68, 33.07, 939.61);
		consolida("2014-7-30", "2014-8-29", 1, "MasterCard", 277.64, 9.44, 268.2);
		consolida("2014-7-30", "2014-8-29", 1, "Visa", 75.28, 2.56, 72.72);
		consolida("2014-7-31", "2014-9-1", 7, "MasterCard", 841.47, 28.61, 812.86);
		consolida("2014-7-31", "2014-9-1", 11, "Visa", 664.05, 22.58, 641.47);
		consolida("2014-7-31", "2014-9-1", 1, "Visa", 74.8, 2.54, 72.26);
		consolida("2014-8-1", "2014-9-1", 6, "MasterCard", 638.08, 21.69, 616.39);
		consolida("2014-8-1", "2014-9-1", 14, "Visa", 861.64, 29.31, 832.33);
		consolida("2014-8-2", "2014-9-1", 2, "Visa", 65, 2.21, 62.79);
		consolida("2014-8-2", "2014-9-1", 15, "MasterCard", 974.28, 33.13, 941.15);
		consolida("2014-8-2", "2014-9-1", 24, "Visa", 1853.77, 63.02, 1790.75);
		consolida("2014-8-3", "2014-9-2", 2, "MasterCard", 130.9, 4.46, 126.44);
		consolida("2014-8-3", "2014-9-2", 10, "Visa", 808.76, 27.50, 781.26);
		consolida("2014-8-4", "2014-9-3", 3, "MasterCard", 354.75, 12.07, 342.68);
		consolida("2014-8-4", "2014-9-3", 3, "Visa", 884.2, 30.07, 854.13);
		consolida("2014-8-5", "2014-9-4", 4, "MasterCard", 307.5, 10.46, 297.04);
		consolida("2014-8-5", "2014-9-4", 3, "Visa", 130.9, 4.45, 126.45);
		consolida("2014-8-5", "2014-9-4", 1, "Visa", 69.3, 2.36, 66.94);
		consolida("2014-8-6", "2014-9-5", 5, "MasterCard", 363.9, 12.38, 351.52);
		consolida("2014-8-6", "2014-9-5", 1, "MasterCard", 40, 1.36, 38.64);
		consolida("2014-8-6", "2014-9-5", 10, "Visa", 417.66, 14.22, 403.44);
		// This is the first call with the all-caps key, which maps to the same code as the
		// mixed-case key. On this day it therefore replaces the two mixed-case calls just above.
		// All rows of the day end with rate 1.57 / 46.2 ≈ 0.033983, not 1.36 / 40 = 0.034 or 12.38
		// / 363.9 ≈ 0.034020.
		consolida("2014-8-6", "2014-9-5", 1, "MASTERCARD", 46.2, 1.57, 44.63);
		consolida("2014-8-7", "2014-9-8", 1, "Visa", 57.2, 1.94, 55.26);
		consolida("2014-8-7", "2014-9-8", 1, "Diners Club", 68.2, 2.32, 65.88);
		// The fpg 32 call above and this fpg 31 call share the day but touch different rows. No
		// later call names this day with fpg 31, so 7.15 / 210.3 ≈ 0.033999 is final.
		consolida("2014-8-7", "2014-9-8", 3, "MASTERCARD", 210.3, 7.15, 203.15);
		consolida("2014-8-7", "2014-9-8", 9, "Visa", 538.24, 18.30, 519.94);
		consolida("2014-8-8", "2014-9-8", 3, "MASTERCARD", 158.64, 5.40, 153.24);
		consolida("2014-8-8", "2014-9-8", 11, "Visa", 823.45, 28.00, 795.45);
		consolida("2014-8-8", "2014-9-8", 2, "Visa", 76.2, 2.59, 73.61);
		consolida("2014-8-9", "2014-9-8", 9, "MASTERCARD", 654.38, 22.25, 632.13);
		consolida("2014-8-9", "2014-9-8", 17, "Visa", 1037.31, 35.27, 1002.04);
		// This second all-caps call for the day replaces the first, just as two mixed-case calls
		// would. The rows end with 7.67 / 225.6 ≈ 0.033998 instead of 22.25 / 654.38 ≈ 0.034002.
		consolida("2014-8-9", "2014-9-8", 1, "MASTERCARD", 225.6, 7.67, 217.93);
		consolida("2014-8-10", "2014-9-9", 5, "MASTERCARD", 290.13, 9.86, 280.27);
		consolida("2014-8-10", "2014-9-9", 8, "Visa", 1138.66, 38.73, 1099.93);
		consolida("2014-8-11", "2014-9-10", 4, "MASTERCARD", 215.5, 7.34, 208.16);
		consolida("2014-8-11", "2014-9-10", 4, "Visa", 503.6, 17.13, 486.47);
		consolida("2014-8-12", "2014-9-11", 1, "Visa", 68, 2.31, 65.69);
		consolida("2014-8-12", "2014-9-11", 8, "MASTERCARD", 405.14, 13.76, 391.38);
		consolida("2014-8-12", "2014-9-11", 19, "Visa", 1240.74, 42.18, 1198.56);
		consolida("2014-8-13", "2014-9-12", 7, "MASTERCARD", 465.18, 15.82, 449.36);
		consolida("2014-8-13", "2014-9-12", 14, "Visa", 1043.83, 35.49, 1008.34);
		consolida("2014-8-13", "2014-9-12", 1, "Diners Club", 82, 2.79, 79.21);
		consolida("2014-8-14", "2014-9-15", 2, "MASTERCARD", 198.15, 6.73, 191.42);
		// This is the only call using the key registered last in initFpg. Removing that entry
		// makes this call throw.
		consolida("2014-8-14", "2014-9-15", 1, "Hipercard", 131, 4.45, 126.55);
		consolida("2014-8-14", "2014-9-15", 17, "Visa", 1171.76, 39.83, 1131.93);
		consolida("2014-8-14", "2014-9-15", 2, "Visa", 321.2, 10.92, 310.28);
		consolida("2014-8-15", "2014-9-15", 9, "MASTERCARD", 690.36, 23.47, 666.89);
		consolida("2014-8-15", "2014-9-15", 19, "Visa", 1301.59, 44.25, 1257.34);
		consolida("2014-8-15", "2014-9-15", 1, "Visa", 40, 1.36, 38.64);
		consolida("2014-8-16", "2014-9-15", 8, "MASTERCARD", 714.34, 24.29, 690.05);
		consolida("2014-8-16", "2014-9-15", 19, "Visa", 1477.62, 50.25, 1427.37);
		consolida("2014-8-17", "2014-9-16", 5, "MASTERCARD", 585.55, 19.91, 565.64);
		consolida("2014-8-17", "2014-9-16", 9, "Visa", 615.02, 20.92, 594.1);
		consolida("2014-8-18", "2014-9-17", 2, "MASTERCARD", 123.2, 4.19, 119.01);
		consolida("2014-8-18", "2014-9-17", 6, "Visa", 251.7, 8.56, 243.14);
		consolida("2014-8-19", "2014-9-18", 8, "MASTERCARD", 329.1, 11.19, 317.91);
		consolida("2014-8-19", "2014-9-18", 9, "Visa", 504.5, 17.16, 487.34);
		consolida("2014-8-20", "2014-9-19", 4, "MASTERCARD", 280.7, 9.55, 271.15);
		consolida("2014-8-20", "2014-9-19", 13, "Visa", 903.19, 30.70, 872.49);
		// The two-payment fpg 28 total replaces the thirteen-payment one just above. The rows end
		// with 5.18 / 152.3 ≈ 0.034012 instead of 30.70 / 903.19 ≈ 0.033991.
		consolida("2014-8-20", "2014-9-19", 2, "Visa", 152.3, 5.18, 147.12);
		consolida("2014-8-21", "2014-9-22", 7, "MASTERCARD", 494.76, 16.82, 477.94);
		consolida("2014-8-21", "2014-9-22", 22, "Visa", 1391.19, 47.30, 1343.89);
		consolida("2014-8-21", "2014-9-22", 2, "Visa", 300.1, 10.21, 289.89);
		consolida("2014-8-22", "2014-9-22", 1, "Visa", 15, 0.51, 14.49);
		consolida("2014-8-22", "2014-9-22", 6, "MASTERCARD", 439.87, 14.96, 424.91);
		// The day opens with a one-payment fpg 28 call at 0.51 / 15 = 0.034. After an fpg 31 call,
		// this fifteen-payment total replaces it with 43.45 / 1277.45 ≈ 0.034013.
		consolida("2014-8-22", "2014-9-22", 15, "Visa", 1277.45, 43.45, 1234);
		consolida("2014-8-23", "2014-9-22", 5, "MASTERCARD", 393.6, 13.38, 380.22);
		consolida("2014-8-23", "2014-9-22", 19, "Visa", 1847.38, 62.81, 1784.57);
		consolida("2014-8-24", "2014-9-23", 5, "Visa", 409.43, 13.93, 395.5);
		consolida("2014-8-25", "2014-9-24", 2, "MASTERCARD", 124.85, 4.25, 120.6);
		consolida("2014-8-25", "2014-9-24", 3, "Visa", 117.25, 3.98, 113.27);
		consolida("2014-8-26", "2014-9-25", 5, "MASTERCARD", 317.7, 10.80, 306.9);
		consolida("2014-8-26", "2014-9-25", 6, "Visa", 494.91, 16.83, 478.08);
		consolida("2014-8-26", "2014-9-25", 1, "MASTERCARD", 239.9, 8.16, 231.74);
		consolida("2014-8-26", "2014-9-25", 1, "Visa", 74.7, 2.54, 72.16);
		consolida("2014-8-27", "2014-9-26", 1, "Visa", 73.2, 2.49, 70.71);
		consolida("2014-8-27", "2014-9-26", 8, "MASTERCARD", 724.36, 24.63, 699.73);
		consolida("2014-8-27", "2014-9-26", 8, "Visa", 803.75, 27.33, 776.42);
		consolida("2014-8-28", "2014-9-29", 4, "MASTERCARD", 244.73, 8.32, 236.41);
		consolida("2014-8-28", "2014-9-29", 7, "Visa", 906.68, 30.82, 875.86);
		consolida("2014-8-28", "2014-9-29", 1, "MASTERCARD", 126.28, 4.29, 121.99);
		consolida("2014-8-29", "2014-9-29", 5, "MASTERCARD", 259.95, 8.83, 251.12);
		consolida("2014-8-29", "2014-9-29", 7, "Visa", 461.96, 15.71, 446.25);
		consolida("2014-8-29", "2014-9-29", 1, "Visa", 50, 1.7, 48.3);
		consolida("2014-8-30", "2014-9-29", 8, "MASTERCARD", 608.7, 20.69, 588.01);
		consolida("2014-8-30", "2014-9-29", 25, "Visa", 2080.1, 70.72, 2009.38);
		// The one fpg 32 call of this day sets 0.68 / 20 = 0.034 on those rows. The fpg 28 calls
		// on either side do not reach them.
		consolida("2014-8-30", "2014-9-29", 1, "Diners Club", 20, 0.68, 19.32);
		consolida("2014-8-30", "2014-9-29", 1, "Visa", 85, 2.89, 82.11);
		consolida("2014-8-31", "2014-9-29", 8, "MASTERCARD", 706.54, 24.02, 682.52);
		// Last call with the all-caps key. No mixed-case call names this day, so this call alone
		// sets the day's fpg 31 rows, at 24.02 / 706.54 ≈ 0.033997.
		consolida("2014-8-31", "2014-9-29", 18, "Visa", 1596.91, 54.29, 1542.62);
		// From here the calls switch back to the mixed-case key. That key and the all-caps key
		// write to the same rows, so spelling alone does not keep days apart.
		consolida("2014-9-2", "2014-10-2", 2, "MasterCard", 177.2, 6.02, 171.18);
		consolida("2014-9-2", "2014-10-2", 5, "Visa", 509.06, 17.30, 491.76);
		consolida("2014-9-3", "2014-10-3", 6, "MasterCard", 505.05, 17.17, 487.88);
		consolida("2014-9-3", "2014-10-3", 12, "Visa", 909.13, 30.91, 878.22);
		consolida("2014-9-3", "2014-10-3", 1, "MasterCard", 60, 2.04, 57.96);
		consolida("2014-9-4", "2014-10-6", 9, "MasterCard", 599.88, 20.39, 579.49);
		consolida("2014-9-4", "2014-10-6", 8, "Visa", 561.03, 19.07, 541.96);
		consolida("2014-9-4", "2014-10-6", 1, "Visa", 136.4, 4.64, 131.76);
		consolida("2014-9-5", "2014-10-6", 1, "Visa", 86.98, 2.96, 84.02);
		consolida("2014-9-5", "2014-10-6", 4, "MasterCard", 537.2, 18.27, 518.93);
		// Two fpg 28 calls name this day, with an fpg 31 call between them. The rows end with
		// 19.21 / 565.03 ≈ 0.033998 instead of 2.96 / 86.98 ≈ 0.034031.
		consolida("2014-9-5", "2014-10-6", 6, "Visa", 565.03, 19.21, 545.82);
		consolida("2014-9-6", "2014-10-6", 6, "MasterCard", 516.04, 17.54, 498.5);
		consolida("2014-9-6", "2014-10-6", 24, "Visa", 1823.06, 61.99, 1761.07);
		consolida("2014-9-6", "2014-10-6", 1, "Visa", 138.29, 4.70, 133.59);
		consolida("2014-9-7", "2014-10-7", 11, "MasterCard", 946.68, 32.19, 914.49);
		consolida("2014-9-7", "2014-10-7", 11, "Visa", 1021.9, 34.75, 987.15);
		consolida("2014-9-9", "2014-10-9", 3, "MasterCard", 115.6, 3.93, 111.67);
		consolida("2014-9-9", "2014-10-9", 6, "Visa", 424.74, 14.45, 410.29);
		consolida("2014-9-10", "2014-10-10", 4, "MasterCard", 242, 8.23, 233.77);
		consolida("2014-9-10", "2014-10-10", 7, "Visa", 509.5, 17.33, 492.17);
		consolida("2014-9-10", "2014-10-10", 1, "Visa", 70, 2.38, 67.62);
		consolida("2014-9-11", "2014-10-13", 5, "MasterCard", 440.28, 14.97, 425.31);
		consolida("2014-9-11", "2014-10-13", 17, "Visa", 1273.04, 43.30, 1229.74);
		consolida("2014-9-12", "2014-10-13", 13, "MasterCard", 981.34, 33.37, 947.97);
		consolida("2014-9-12", "2014-10-13", 24, "Visa", 1704.43, 57.97, 1646.46);
		consolida("2014-9-13", "2014-10-13", 11, "MasterCard", 779.07, 26.49, 752.58);
		// Thirty-one payments go into one fpg 28 total. It is the only such call for its day, so
		// 80.51 / 2368.18 ≈ 0.033997 stays.
		consolida("2014-9-13", "2014-10-13", 31, "Visa", 2368.18, 80.51, 2287.67);
		consolida("2014-9-14", "2014-10-14", 5, "MasterCard", 373.4, 12.69, 360.71);
		consolida("2014-9-14", "2014-10-14", 15, "Visa", 1009.15, 34.29, 974.86);
		consolida("2014-9-14", "2014-10-14", 1, "MasterCard", 136.4, 4.64, 131.76);
		consolida("2014-9-14", "2014-10-14", 1, "Visa", 38, 1.29, 36.71);
		consolida("2014-9-16", "2014-10-16", 1, "Visa", 106.7, 3.63, 103.07);
		consolida("2014-9-16", "2014-10-16", 2, "MasterCard", 63.73, 2.17, 61.56);
		consolida("2014-9-16", "2014-10-16", 3, "Visa", 367.86, 12.51, 355.35);
		consolida("2014-9-17", "2014-10-17", 2, "MasterCard", 310.2, 10.54, 299.66);
		consolida("2014-9-17", "2014-10-17", 3, "Visa", 211.2, 7.18, 204.02);
		consolida("2014-9-17", "2014-10-17", 1, "Diners Club", 16.5, 0.56, 15.94);
		consolida("2014-9-17", "2014-10-17", 1, "MasterCard", 65.78, 2.24, 63.54);
		consolida("2014-9-18", "2014-10-20", 6, "MasterCard", 324.6, 11.03, 313.57);
		consolida("2014-9-18", "2014-10-20", 5, "Visa", 368.68, 12.53, 356.15);
		consolida("2014-9-18", "2014-10-20", 1, "MasterCard", 85.38, 2.90, 82.48);
		consolida("2014-9-19", "2014-10-20", 6, "MasterCard", 400.38, 13.61, 386.77);
		consolida("2014-9-19", "2014-10-20", 23, "Visa", 2022.23, 68.76, 1953.47);
		consolida("2014-9-19", "2014-10-20", 1, "MasterCard", 170, 5.78, 164.22);
		consolida("2014-9-20", "2014-10-20", 7, "MasterCard", 278.39, 9.46, 268.93);
		consolida("2014-9-20", "2014-10-20", 18, "Visa", 1455.17, 49.48, 1405.69);
		consolida("2014-9-21", "2014-10-21", 6, "MasterCard", 540.28, 18.37, 521.91);
		consolida("2014-9-21", "2014-10-21", 14, "Visa", 847.54, 28.80, 818.74);
		consolida("2014-9-23", "2014-10-23", 6, "MasterCard", 279.27, 9.50, 269.77);
		consolida("2014-9-23", "2014-10-23", 5, "Visa", 232.72, 7.91, 224.81);
		consolida("2014-9-23", "2014-10-23", 1, "MasterCard", 124.3, 4.23, 120.07);
		consolida("2014-9-23", "2014-10-23", 1, "Visa", 108.9, 3.70, 105.2);
		consolida("2014-9-24", "2014-10-24", 6, "MasterCard", 520.4, 17.69, 502.71);
		consolida("2014-9-24", "2014-10-24", 7, "Visa", 413.96, 14.07, 399.89);
		consolida("2014-9-25", "2014-10-27", 1, "Visa", 63.08, 2.14, 60.94);
		consolida("2014-9-25", "2014-10-27", 6, "MasterCard", 414.99, 14.11, 400.88);
		consolida("2014-9-25", "2014-10-27", 15, "Visa", 2334.76, 79.38, 2255.38);
		consolida("2014-9-26", "2014-10-27", 10, "MasterCard", 892.9, 30.36, 862.54);
		consolida("2014-9-26", "2014-10-27", 10, "Visa", 960.2, 32.65, 927.55);
		consolida("2014-9-26", "2014-10-27", 1, "Visa", 50, 1.70, 48.3);
		consolida("2014-9-27", "2014-10-27", 13, "MasterCard", 947.3, 32.21, 915.09);
		// Forty payments, the largest count in the list, go into one UPDATE. No later fpg 28 call
		// names this day, so 91.76 / 2699.94 ≈ 0.033986 stays on those rows.
		consolida("2014-9-27", "2014-10-27", 40, "Visa", 2699.94, 91.76, 2608.18);
		consolida("2014-9-27", "2014-10-27", 1, "MasterCard", 30, 1.02, 28.98);
		// Last call with the fpg 32 key, setting 0.93 / 27.28 ≈ 0.034091. The fpg 31 call above it
		// has already replaced 32.21 / 947.3 ≈ 0.034002 with 1.02 / 30 = 0.034.
		consolida("2014-9-27", "2014-10-27", 1, "Diners Club", 27.28, 0.93, 26.35);
		consolida("2014-9-28", "2014-10-28", 10, "MasterCard", 830.69, 28.24, 802.45);
		consolida("2014-9-28", "2014-10-28", 17, "Visa", 1469.93, 49.97, 1419.96);
		consolida("2014-9-30", "2014-10-30", 1, "Visa", 30, 1.02, 28.98);
		consolida("2014-9-30", "2014-10-30", 3, "Visa", 150.15, 5.11, 145.04);
		consolida("2014-10-4", "2014-11-3", 1, "MasterCard", 70, 2.38, 67.62);
		// Last regular call of the month-gap block, at 3.74 / 110 = 0.034 exactly, like 2.38 / 70
		// for fpg 31 above. The short-gap block also wrote fpg 30 rows for this same day, and
		// those rows are left as they were.
		consolida("2014-10-4", "2014-11-3", 2, "Visa", 110, 3.74, 106.26);

		// This call has the same day, key and deposit date as an earlier call in the list, and it
		// runs last. Its rate, 4.60 / 135.3 ≈ 0.033999, is what the rows of that day keep, not
		// 43.30 / 1273.04 ≈ 0.034013. Moving it above the other call reverses which rate remains.
		consolida("2014-9-11", "2014-10-13", 1, "Visa", 135.3, 4.60, 130.7);
	}

	/**
	 * Keys must match the strings passed to consolida exactly. Calling this again replaces the
	 * entries, since Hashtable.put replaces the value for an existing key. Any new key used in
	 * main2 needs an entry here first.
	 */
	private static void initFpg(int emp) {
		// Keys are matched character for character, so this shortened key must be spelled exactly
		// as in the calls.
		fpgs.put("Visa Electr", new FormaPagamento(emp, 29));
		// The plain key maps to 28, and the longer key above, which starts with the same
		// characters, maps to 29. Hashtable compares whole keys through equals, so neither string
		// reaches the other's entry, and the two blocks of calls write separate rows.
		fpgs.put("Visa", new FormaPagamento(emp, 28));
		// The emp stored in each FormaPagamento is not what consolida filters on. consolida reads
		// only getFpg() from the entry and takes emp from the static field, so the two can differ
		// if the field changes after this method runs.
		fpgs.put("Maestro", new FormaPagamento(emp, 30));
		// fpg 31 is reached by the mixed-case calls that come before and after the run of all-caps
		// calls in main2.
		fpgs.put("MasterCard", new FormaPagamento(emp, 31));
		// This all-caps key shares its code with the mixed-case key above, so both spellings reach
		// the same rows. It also means calls with either spelling on the same day overwrite each
		// other.
		fpgs.put("MASTERCARD", new FormaPagamento(emp, 31));
		// Every call with this key passes a count of 1, and only a few days use it, so fpg 32 rows
		// on all other days are left as they were.
		fpgs.put("Diners Club", new FormaPagamento(emp, 32));
		// Seven keys go into the map but only six codes, because two spellings share 31. A lookup
		// still returns the one FormaPagamento stored under the exact key given.
		fpgs.put("Hipercard", new FormaPagamento(emp, 33));
	}

	/**
	 * Writes one credit date and one commission rate onto all payment rows of emp with the key's
	 * fpg on the transaction day. Dates are year-month-day strings. A string the helper cannot
	 * parse surfaces as ParseException and a database failure as SQLException; both propagate out
	 * of main2. The rate is derived from valor and comissao alone.
	 */
	private static void consolida(String dtTransacao, String dtDeposito, int nPags, String bandeira, double valor, double comissao, double liquido) throws ParseException, SQLException {
		// The lookup is by exact string, case included, so every spelling used in main2 needs its
		// own entry in initFpg. Hashtable.get throws NullPointerException on a null key, before
		// the check below runs.
		FormaPagamento f = fpgs.get(bandeira);
		// Testing for null here turns a key missing from initFpg into a RuntimeException that
		// names the key. Without it, the failure would be a NullPointerException from f.getFpg()
		// further down, with no sign of which string caused it.
		if (f == null) {
			// An unknown key stops the run before any database work for this call. Nothing in this
			// class undoes the updates already made by earlier calls. A rerun after adding the key
			// repeats those earlier updates, and they produce the same values.
			throw new RuntimeException("Bandeira nao encontrada:" + bandeira);
		}
		// consolidar registros
		Date dT0 = Datetime.toDate_YYYY_MM_DD(dtTransacao);
		// The window end is one day on from dT0. Together the pair bounds the single transaction
		// day the call describes.
		Date dT1 = Datetime.sumDays(dT0, 1);
		// The deposit date goes unchanged into pag_dtcredito of every matched row. It is not
		// checked against the transaction date.
		Date dD = Datetime.toDate_YYYY_MM_DD(dtDeposito);
		// This stores a rate, not an amount, so the day's commission is spread over the rows in
		// proportion to their own values. For the first call in main2, 1.18 / 46.0 ≈ 0.025652, so
		// a row of 20.00 gets about 0.513. The rows' commissions add up to comissao only when
		// their pag_valor values add up to valor. A comissao of 0 gives a rate of 0.0. Double
		// division never throws: valor 0 yields NaN, or an infinity when comissao is nonzero, and
		// that value is then passed on to the UPDATE.
		double per = comissao / valor;
		// The UPDATE matches only on emp, fpg and a transaction-time window. Every payment row of
		// that fpg on that day therefore gets the same credit date and the same rate, however many
		// calls in main2 name that day. pag_comissao is set from each row's own pag_valor and is
		// not added to, so running the same call twice leaves the same values. When a later call
		// hits the same emp, fpg and day, it replaces what the earlier one wrote. The window
		// includes its start and excludes its end, so a row stamped exactly at the end instant
		// falls only inside the next day's window. An UPDATE that matches no rows changes nothing.
		String sql = "update VendaPagamento set pag_dtcredito=?, pag_comissao=pag_valor*? where emp=? and fpg=? and pag_hrlancamento >= ? and pag_hrlancamento < ?";
		// The arguments follow the placeholders in order: credit date, rate, emp, fpg, window
		// start, window end. Reordering either the SQL or this list changes which value lands in
		// which column or condition. emp here is the static field set in main2, not a parameter of
		// this method.
		new VendaPagamento().execUpdate(sql, dD, per, emp, f.getFpg(), dT0, dT1);
	}
}
