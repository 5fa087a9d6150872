import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>Table with one byte value for each week of the year (weeks start on monday).</p>
 * <p>"currentValue" returns the whole value of the current week. "valueFor(0|1|2|3)"
 * returns one of its four 2-bit parts (0..3).</p>
 */

public final class WeekTable {

	// one entry per week
	private final static Vector  table;

    static {
	table = new Vector();
	table.addElement(new Integer(0x05)); // week  1
	table.addElement(new Integer(0xe5)); // week  2
	table.addElement(new Integer(0x15)); // week  3
	table.addElement(new Integer(0xc7)); // week  4
	table.addElement(new Integer(0xa0)); // week  5
	table.addElement(new Integer(0x21)); // week  6
	table.addElement(new Integer(0x85)); // week  7
	table.addElement(new Integer(0x31)); // week  8
	table.addElement(new Integer(0x7b)); // week  9
	table.addElement(new Integer(0xb2)); // week 10
	table.addElement(new Integer(0xb9)); // week 11
	table.addElement(new Integer(0x50)); // week 12
	table.addElement(new Integer(0x9a)); // week 13
	table.addElement(new Integer(0x5e)); // week 14
	table.addElement(new Integer(0xec)); // week 15
	table.addElement(new Integer(0x76)); // week 16
	table.addElement(new Integer(0x4d)); // week 17
	table.addElement(new Integer(0xfd)); // week 18
	table.addElement(new Integer(0xab)); // week 19
	table.addElement(new Integer(0x8b)); // week 20
	table.addElement(new Integer(0xf0)); // week 21
	table.addElement(new Integer(0x0c)); // week 22
	table.addElement(new Integer(0xea)); // week 23
	table.addElement(new Integer(0x65)); // week 24
	table.addElement(new Integer(0x3a)); // week 25
	table.addElement(new Integer(0xb6)); // week 26
	table.addElement(new Integer(0xcc)); // week 27
	table.addElement(new Integer(0x11)); // week 28
	table.addElement(new Integer(0x45)); // week 29
	table.addElement(new Integer(0xd4)); // week 30
	table.addElement(new Integer(0x80)); // week 31
	table.addElement(new Integer(0xd7)); // week 32
	table.addElement(new Integer(0x00)); // week 33
	table.addElement(new Integer(0x42)); // week 34
	table.addElement(new Integer(0x91)); // week 35
	table.addElement(new Integer(0x2b)); // week 36
	table.addElement(new Integer(0x94)); // week 37
	table.addElement(new Integer(0x59)); // week 38
	table.addElement(new Integer(0x9d)); // week 39
	table.addElement(new Integer(0x61)); // week 40
	table.addElement(new Integer(0x6d)); // week 41
	table.addElement(new Integer(0x26)); // week 42
	table.addElement(new Integer(0xa3)); // week 43
	table.addElement(new Integer(0xe2)); // week 44
	table.addElement(new Integer(0xf7)); // week 45
	table.addElement(new Integer(0x36)); // week 46
	table.addElement(new Integer(0x48)); // week 47
	table.addElement(new Integer(0xc1)); // week 48
	table.addElement(new Integer(0xfa)); // week 49
	table.addElement(new Integer(0x18)); // week 50
	table.addElement(new Integer(0x73)); // week 51
	table.addElement(new Integer(0xd0)); // week 52
	System.out.println(table.size());
    }

	// number of the current week, counted from the monday on or before january 1st
	public final static int currentWeek(){
		Calendar calendar	= Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// milliseconds since 1.1.1970
		long now = calendar.getTime().getTime();
		// first week of year
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// week starts with monday
		if (!(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)){
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1); // take last year
			calendar.set(Calendar.MONTH, 11); // last month
			calendar.set(Calendar.DAY_OF_MONTH, 31); // last day
			while (!(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)){ // search for monday
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.get(Calendar.DAY_OF_MONTH)-1);
			}
		}
		// Whole days, counted in GMT, from the Monday on or before January 1st up to now. For
		// example, 10 days gives week 1 + 10/7 = 2.
		int days = (int)((now - (calendar.getTime()).getTime())/86400000L); // days
		// Late in December this reaches 53 (54 on December 31st of a leap year that starts on a
		// Sunday). Week 53 is mostly the week of the next January 1st, which the next year's count
		// calls week 1; the table holds one entry for each of 52 weeks, so the count wraps round.
		return 1 + (days/7) % table.size();
	}

	/**
	 * week is counted from 1. Week 0, or a week past the table size, throws from elementAt.
	 */
	public final static int valueAt(int week){
		return ((Integer)(table.elementAt(week-1))).intValue();
	}

	/**
	 * week is the week number, counted from 1. index 0..2 picks bit pairs 7-6, 5-4 and 3-2. Any other
	 * index gives bits 1-0.
	 */
	public final static int bitsAt(int week, int index){
		int k = ((Integer)(table.elementAt(week-1))).intValue();
		if (index==0){ k = k >> 6; }
		else if (index==1) { k = k >> 4;}
		else if (index==2) { k = k >> 2;}
		k = k & 0x03; // 0011
		return k;
	}

	// get current value
	public final static int currentValue(){
		return WeekTable.valueAt(WeekTable.currentWeek());
	}

	/**
	 * <p>The "bitsAt" method actually does something like this:</p>
	 * <p> Take byte<br>
	 *         x = 0bxxyyzzww<br>
	 *         if index == 0<br>
	 *         return (x >> 6) & 3<br>
	 *     if index == 1<br>
	 *         return (x >> 4) & 3<br>
	 *     if index == 2<br>
	 *         return (x >> 2) & 3<br>
	 *     else<br>
	 *         return x & 3<br>
	 */
	public final static int valueFor(int index){
		return WeekTable.bitsAt(WeekTable.currentWeek(), index);
	}
}
