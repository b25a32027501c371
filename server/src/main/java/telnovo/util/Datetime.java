/*
 * Converts between java.util.Date, fixed-layout date strings and calendar fields, and also does
 * date arithmetic and finds day, month and year boundaries. Most methods read and build dates
 * through a Calendar in the "thread timezone". That zone is the global one from
 * setAllThreadsTimezone if set, otherwise the zone the calling thread stored with
 * setThreadTimezone, otherwise the JVM default. A thread should therefore register its zone before
 * calling the toStr_, toDate_, trunc and get methods, or results follow the JVM default zone. The
 * SimpleDateFormat parsers in strToDateTime instead use the JVM default zone unless the text ends
 * in Z or carries an offset, and the sum helpers add fixed millisecond counts.
 */
package telnovo.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class Datetime {

    public Datetime() {
    }

    /**
     * 365 days times 86,400 seconds gives 31,536,000; leap days are not counted.
     */
    public static final int ONE_YEAR_IN_SECONDS = 31536000;
    public static final int ONE_DAY_IN_SECONDS = 86400;
    public static final int ONE_HOUR_IN_SECONDS = 3600;
    public static final int ONE_MINUTE_IN_SECONDS = 60;

    /**
     *
     * @param d
     * @return "yyyy-mm-dd", using thread timezone
     */
    @Deprecated
    public static String yyyymmdd(Date d) {
        // Delegates to toStr_YYYY_MM_DD, so the date is read in the thread timezone.
        return toStr_YYYY_MM_DD(d);
    }

    /**
     * Usar os objetos de formato especificos
     *
     * @param d
     * @param format
     * @return
     */
    @Deprecated
    public static String formatDate(Date d, String format) {
        // Null yields an empty string rather than an exception, matching the toStr_ methods.
        if (d == null) {
            return "";
        }
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // its zone and locale are the JVM defaults, not the thread timezone.
        DateFormat f = new SimpleDateFormat(format);
        // For the day-of-week pattern, the abbreviated name from the default locale is looked up
        // in Str.diasDaSemana, and the raw name is returned when the map has no entry.
        if (format.equals(FORMATS.WWW)) {
            String dow = f.format(d);
            String result = Str.diasDaSemana.get(dow);
            if (result != null) {
                return result;
            }
            return dow;
        }
        return f.format(d);
    }

    /**
     * These "now" helpers format the current instant in the thread timezone, or the JVM default
     * when none is registered.
     */
    public static String nowHH_MM_SS() {
        return toStr_HH_MM_SS(new Date());
    }

    public static String nowYYYY_MM_DD_HH_MM_SS() {
        return toStr_YYYY_MM_DD_HH_MM_SS(new Date());
    }

    public static String nowYYYY_MM_DD_HH_MM_SS_SSS() {
        return toStr_YYYY_MM_DD_HH_MM_SS_SSS(new Date());
    }

    public static String todayYYYY_MM_DD() {
        return toStr_YYYY_MM_DD(new Date());
    }

    /**
     * Which day counts as today depends on trunc, so the thread timezone decides the result; only
     * the date part is printed, so the extra hours never appear.
     */
    public static String tomorrowYYYY_MM_DD() {
        /**
         * Para pegar o amanha, ja cuidando do fuso horario, a gente usa o TRUNC e faz '+30h'
         * e depois tira o HH:MM:SS
         */
        Date d = Datetime.sumHours(Datetime.trunc(new Date()), 30);
        return toStr_YYYY_MM_DD(d);
    }

    /**
     * Maps a month abbreviation to 1 to 12 by checking whether the lowercased text occurs anywhere
     * inside each comma-separated list, tested in order from January; the first list containing it
     * wins. For example "Aug" gives 8 and "dic" gives 12, and text found in no list raises
     * RuntimeException.
     */
    public static int mes(String s) {
        s = s.toLowerCase();
        if ("jan,ene".indexOf(s) != -1) {
            return 1;
        } else if ("fev,feb".indexOf(s) != -1) {
            return 2;
        } else if ("mar".indexOf(s) != -1) {
            return 3;
        } else if ("abr,apr,avr".indexOf(s) != -1) {
            return 4;
        } else if ("mai,may".indexOf(s) != -1) {
            return 5;
        } else if ("jun".indexOf(s) != -1) {
            return 6;
        } else if ("jul".indexOf(s) != -1) {
            return 7;
        } else if ("ago,aug".indexOf(s) != -1) {
            return 8;
        } else if ("set,sep".indexOf(s) != -1) {
            return 9;
        } else if ("out,oct".indexOf(s) != -1) {
            return 10;
        } else if ("nov".indexOf(s) != -1) {
            return 11;
        } else if ("dez,dec, dic".indexOf(s) != -1) {
            return 12;
        }
        throw new RuntimeException("Mes esperado 'jan,fev,mar,abr,...'. Recebeu '" + s + "'");
    }

    /**
     * Picks a branch by comparing format with FORMATS constants by value; a format matching none
     * returns null, as do null or empty input. Most branches check a minimum length and throw
     * RuntimeException, while text SimpleDateFormat cannot read surfaces as ParseException.
     * Parsing uses the JVM default zone, not the thread timezone, except where the UTC branch
     * reads a Z or an offset.
     */
    public static Date strToDateTime(String s, String format) throws ParseException {
        Date result = null;

        if (s == null) {
            return null;
        }
        if (s.isEmpty()) {
            return null;
        }

        // Reads fixed positions: year 0-3, month name 5-7, day 9-10, hours 12-13, minutes 15-16
        // and seconds from 18 on. The parts are rebuilt as plain numbers for a numeric pattern, so
        // the month name never reaches SimpleDateFormat.
        if (Datetime.FORMATS.YYYY_MMM_DD_HH_MI_SS.equals(format)) {
            if (s.length() < 20) {
                throw new RuntimeException("Expected 'YYYY_MMM_DD_HH_MI_SS' but '" + s + "' received.");
            }
            int ano = Str.strToInt(s.substring(0, 4));
            int mes = mes(s.substring(5, 8));
            int dia = Str.strToInt(s.substring(9, 11));
            int hh = Str.strToInt(s.substring(12, 14));
            int mi = Str.strToInt(s.substring(15, 17));
            int ss = Str.strToInt(s.substring(18));
            result = new SimpleDateFormat("y-M-d H:m:s").parse(ano + "-" + mes + "-" + dia + " " + hh + ":" + mi + ":" + ss);
        } else if (Datetime.FORMATS.YYYY_MMM_DD.equals(format)) {
            if (s.length() < 11) {
                throw new RuntimeException("Expected 'YYYY_MMM_DD' but '" + s + "' received.");
            }
            int ano = Str.strToInt(s.substring(0, 4));
            int mes = mes(s.substring(5, 8));
            int dia = Str.strToInt(s.substring(9, 11));
            result = new SimpleDateFormat("y-M-d").parse(ano + "-" + mes + "-" + dia);
        } else if (Datetime.FORMATS.YYYY_MM_DD.equals(format)) {
            if (s.length() < 8) {
                throw new RuntimeException("Expected 'YYYY_MM_DD' but '" + s + "' received.");
            }
            // Slashes become dashes, so both slash- and dash-separated input parse with one
            // pattern.
            result = new SimpleDateFormat("yyyy-MM-dd").parse(s.replace('/', '-'));
        } else if (Datetime.FORMATS.DD_MM_YYYY.equals(format)) {
            try {
                // Dashes become slashes; any failure, including ParseException, is rethrown as
                // RuntimeException carrying the input.
                result = new SimpleDateFormat("dd/MM/yyyy").parse(s.replace('-', '/'));
            } catch (Exception e) {
                throw new RuntimeException("Expected 'DD_MM_YYYY' but '" + s + "' received.");
            }
        } else if (Datetime.FORMATS.DD_MM_YY.equals(format)) {
            if (s.length() < 8) {
                throw new RuntimeException("Expected 'DD_MM_YY' but '" + s + "' received.");
            }
            result = new SimpleDateFormat("dd/MM/yy").parse(s.replace('-', '/'));
        } else if (Datetime.FORMATS.YYYY_MM_DD_HH_MI_SS.equals(format)) {
            if (s.length() < 10) {
                throw new RuntimeException("Expected 'YYYY_MM_DD_HH_MI_SS' but '" + s + "' received.");
            }
            // Length picks the pattern: 10 characters or fewer is date only, up to 16 adds hours
            // and minutes, and longer adds seconds. "YYYY/MM/DD HH:MI" is 16 long, so its digits
            // are read with "yyyy-MM-dd H:m" after the slashes become dashes.
            if (s.length() <= 10) {
                result = new SimpleDateFormat("yyyy-MM-dd").parse(s.replace('/', '-'));
            } else if (s.length() <= 16) {
                result = new SimpleDateFormat("yyyy-MM-dd H:m").parse(s.replace('/', '-'));
            } else {
                result = new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(s.replace('/', '-'));
            }
        } else if (Datetime.FORMATS.DD_MM_YYYY_HH_MI_SS.equals(format)) {
            if (s.length() < 10) {
                throw new RuntimeException("Expected 'DD/MM/YYYY HH:MI:SS' but '" + s + "' received.");
            }
            // Up to 10 characters parses the date alone at midnight; anything longer must carry
            // seconds.
            if (s.length() <= 10) {
                result = new SimpleDateFormat("dd/MM/yyyy").parse(s.replace('-', '/'));
            } else {
                result = new SimpleDateFormat("dd/MM/yyyy H:m:s").parse(s.replace('-', '/'));
            }
        } else if (Datetime.FORMATS.DD_MM_YYYY_HH_MI.equals(format)) {
            if (s.length() < 7) {
                throw new RuntimeException("Expected 'DD/MM/YYYY HH:MI' but '" + s + "' received.");
            }
            // Up to 10 characters parses the date alone; longer text is read with hours and
            // minutes.
            if (s.length() <= 10) {
                result = new SimpleDateFormat("dd/MM/yyyy").parse(s.replace('-', '/'));
            } else {
                result = new SimpleDateFormat("dd/MM/yyyy H:m").parse(s.replace('-', '/'));
            }
        } else if (Datetime.FORMATS.UTC.equals(format)) {
            // A trailing Z marks UTC: the Z is cut, T becomes a space and the formatter is pinned
            // to UTC before parsing.
            if (s.endsWith("Z")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = sdf.parse(s.substring(0, s.length() - 1).replace('T', ' ').replace('/', '-'));
            } else {
                // Otherwise the last six characters are taken as an offset such as "-03:00". Its
                // colon is removed and it is appended after a space so the Z pattern letter reads
                // it: "...T10:00:00-03:00" becomes "... 10:00:00 -0300". Text shorter than six
                // characters throws StringIndexOutOfBoundsException.
                String timezone = s.substring(s.length() - 6);
                s = s.substring(0, s.length() - 6).replace('T', ' ');
                s += " " + timezone.replaceAll(":", "");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s Z");
                result = sdf.parse(s.replace('/', '-'));
            }
        }
        return result;
    }

    /**
     * Returns midnight of the instant's local day in the thread timezone; null returns null.
     */
    public static Date trunc(Date d) {
        return truncWithThreadTimezone(d);
    }

    /**
     * The zone is set before setTime so the fields are computed in tz. The clock fields are then
     * zeroed, and the instant of that local midnight is returned.
     */
    public static Date trunc(Date d, TimeZone tz) {
        if (d == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date truncWithThreadTimezone(Date d) {
        if (d == null) {
            return null;
        }

        // With no zone registered, the default zone is used. The exception is created and caught
        // only to print a stack trace showing the caller, and execution continues.
        TimeZone tz = getThreadTimezone();
        if (tz == null) {
            tz = TimeZone.getDefault();
            try {
                throw new RuntimeException("Thread timezone not set. Using default:" + tz.getID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Renders the instant as an XML Schema dateTime with the JVM default zone's offset, e.g.
     * "...T10:00:00-03:00". The millisecond field is marked undefined so fractions are omitted,
     * and the checked configuration exception is wrapped in RuntimeException.
     */
    public static String utcString(Date d) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        try {
            XMLGregorianCalendar xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
            xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
            return xmlCalendar.toString();
        } catch (DatatypeConfigurationException ex) {
            throw new RuntimeException("Algo errado na configuracao de datas do XML", ex);
        }
    }

    /**
     * Gives absolute seconds between now and d, rounded, so past and future dates both give a
     * non-negative result; unlike secondsUntilNow it has no null check.
     */
    public static long untilNowInSecond(Date d) {
        return dateDiffInSeconds(new Date(), d);
    }

    public static long untilNowInHours(Date d) {
        return dateDiffInHours(new Date(), d);
    }

    /**
     * Because seconds is a long, 1000 * seconds is computed in long arithmetic and large offsets
     * do not overflow int.
     */
    public static Date sumSeconds(Date d, long seconds) {
        return new Date(d.getTime() + (1000 * seconds));
    }

    public static Date sumMinutes(Date d, long minutes) {
        return new Date(d.getTime() + 60_000 * minutes);
    }

    /**
     * The long literal promotes h times 3,600,000 to long; in int arithmetic anything beyond about
     * 596 hours would overflow.
     */
    public static Date sumHours(Date d, int h) {
        return new Date(d.getTime() + h * 3600_000l);
    }

    /**
     * Adds n times 86,400,000 ms, a fixed 24 hours, so across a daylight-saving change the local
     * clock time moves by an hour. The long literal prevents int overflow past about 24 days.
     */
    public static Date sumDays(Date d, int n) {
        return new Date(d.getTime() + n * 86_400_000l);
    }

    /**
     * Gives signed, truncated seconds from d to now: a future date yields a negative value and
     * null yields 0.
     */
    public static long secondsUntilNow(Date d) {
        if (d == null) {
            return 0;
        }
        long tempo = (new Date().getTime() - d.getTime()) / 1000;
        return tempo;
    }

    /**
     * Midnight of the current day in the thread timezone.
     */
    public static Date getToday() {
        Date result = new Date();
        return Datetime.trunc(result);
    }

    public static Date getTomorrow() {
        // Adds 27 hours to today's midnight before truncating again, so the result is the next
        // local midnight even when today has 23 or 25 hours.
        Date result = Datetime.trunc(Datetime.sumHours(Datetime.getToday(), 24 + 3));
        return result;
    }

    public static Date getYesterday() {
        // Three hours before today's midnight always falls inside the previous day, and truncating
        // returns that day's midnight.
        Date result = Datetime.trunc(Datetime.sumHours(Datetime.getToday(), -3));
        return result;
    }

    public static Date getLastDayOfMonth(Date d) {
        // Takes the first day of the next month at midnight minus 86,400,000 ms, which gives the
        // month's last day at midnight when that day has 24 hours.
        return Datetime.sumDays(Datetime.getFirstDayOfNextMonth(d), -1);
    }

    public static boolean isWeekend(Date d) {
        int dow = Datetime.dayOfWeek(d);
        // Calendar numbers SUNDAY as 1 and SATURDAY as 7.
        return dow == 7 || dow == 1;
    }

    public static boolean isMonday(Date d) {
        return Datetime.dayOfWeek(d) == 2;
    }

    /**
     * Both dates are truncated to midnight in the thread timezone, the absolute difference taken
     * and rounded to whole days. A 23-hour or 25-hour span (0.958 or 1.042 days) therefore counts
     * as 1, and argument order does not matter.
     */
    public static long dateDiffInDays(Date d1, Date d0) {
        Date date = Datetime.trunc(d1);
        Date date1 = Datetime.trunc(d0);
        long x = (date.getTime() - date1.getTime());
        if (date1.after(date)) {
            x = (date1.getTime() - date.getTime());
        }
        return Math.round(x / 86400000d);
    }

    public static long dateDiffInHours(Date d1, Date d0) {
        long x = dateDiffInMiliSeconds(d1, d0);
        // Rounds to the nearest hour: 5,400,000 ms, or 1.5 h, gives 2 because Math.round rounds
        // halves up.
        return Math.round(x / 3600000d);
    }

    public static long dateDiffInSeconds(Date d1, Date d0) {
        long x = dateDiffInMiliSeconds(d1, d0);
        return Math.round(x / 1000d);
    }

    /**
     * Returns the absolute difference in milliseconds regardless of argument order; the hour and
     * second variants build on it.
     */
    public static long dateDiffInMiliSeconds(Date d1, Date d0) {
        long x = (d1.getTime() - d0.getTime());
        if (d0.after(d1)) {
            x = (d0.getTime() - d1.getTime());
        }
        return x;
    }

    /**
     * Splits the signed value d1 minus d0 into hours, minutes and seconds. Hours show when
     * positive, minutes whenever hours plus minutes is positive, and seconds only when hours is
     * zero. 3,725,000 ms splits into 1 h, 2 m, 5 s and prints "1h 2m"; 45,000 ms prints "45s";
     * equal dates print an empty string.
     */
    public static String dateDiffAsString(Date d1, Date d0) {
        long miliseconds = d1.getTime() - d0.getTime();
        long horas = miliseconds / 3_600_000l;
        miliseconds -= 3_600_000l * horas;
        long minutos = miliseconds / 60_000;
        long segundos = (miliseconds - 60_000 * minutos) / 1000;
        String s = "";
        String delim = "";
        if (horas > 0) {
            s += horas + "h";
            delim = " ";
        }
        if (horas + minutos > 0) {
            s += delim + minutos + "m";
            delim = " ";
        }
        if (horas == 0) {
            if (segundos > 0) {
                s += delim + segundos + "s";
            }
        }
        return s;
    }

    public static Date getFirstDayOfMonth(Date d) {
        return Datetime.firstDayOfMonth(d);
    }

    public static Date getFirstDayOfNextMonth(Date d) {
        return Datetime.firstDayOfNextMonth(d);
    }

    /**
     * Pairs a zone with the instant it was registered; clearThreadsTZ compares that instant to
     * decide which entries are old.
     */
    private static class TimeZoneMaisHora {

        public TimeZone tz;
        public Date hora;

        public TimeZoneMaisHora(TimeZone tz) {
            this.tz = tz;
            this.hora = new Date();
        }
    }
    /**
     * Global zone; when non-null, getThreadTimezone returns it for every thread and ignores
     * threadsTZ.
     */
    private static TimeZone allThreadsTZ;
    /**
     * Maps thread id to registered zone; Hashtable synchronizes each call, so request threads can
     * register concurrently.
     */
    static Hashtable<Long, TimeZoneMaisHora> threadsTZ = new Hashtable<>();
    /**
     * Map size above which setThreadTimezone triggers a cleanup pass.
     */
    public static int THREADS_CLEANING_SIZE = 999;
    /**
     * Starts one day in the past so the first cleanup is not held back by the 60-second spacing
     * check.
     */
    private static Date ultimaLimpeza = Datetime.sumDays(new Date(), -1);

    /**
     * Registers or replaces the calling thread's zone, stamped with the current time, and null
     * removes the entry. An entry stays until replaced, removed or cleaned, and since Java may
     * reuse a finished thread's id, a later thread with that id would read it.
     */
    public static void setThreadTimezone(TimeZone tz) {
        long threadId = Thread.currentThread().getId();
        if (tz != null) {
            threadsTZ.put(threadId, new TimeZoneMaisHora(tz));
            // Cleaning is attempted only once the map grows past THREADS_CLEANING_SIZE, keeping
            // the scan off most calls.
            if (threadsTZ.size() > THREADS_CLEANING_SIZE) {
                clearThreadsTZ();
            }
        } else {
            threadsTZ.remove(threadId);
        }
    }

    public static void setAllThreadsTimezone(TimeZone tz) {
        allThreadsTZ = tz;
    }

    /**
     * Runs at most once per 60 seconds and drops entries registered more than one hour ago. The
     * class lock keeps two cleanups from overlapping, and holding the map's lock during the loop
     * blocks concurrent puts. Keys are collected first and removed afterwards, because removing
     * while iterating the entry set would make the fail-fast iterator throw.
     */
    private static synchronized void clearThreadsTZ() {
        if (untilNowInSecond(ultimaLimpeza) < 60) {
            return;
        }
        ultimaLimpeza = new Date();
        ArrayList<Long> toDelete = new ArrayList<>();
        Set<Map.Entry<Long, TimeZoneMaisHora>> entries = threadsTZ.entrySet();
        Date d = Datetime.sumHours(new Date(), -1);
        synchronized (threadsTZ) {
            for (Map.Entry<Long, TimeZoneMaisHora> e : entries) {
                TimeZoneMaisHora x = e.getValue();
                if (x.hora.before(d)) {
                    toDelete.add(e.getKey());
                }
            }
        }
        for (Long threadId : toDelete) {
            threadsTZ.remove(threadId);
        }
    }

    /**
     * Checks the global zone first, then the calling thread's entry, and returns null when neither
     * exists; truncWithThreadTimezone and getThreadTimezoneOrDefault deal with that null.
     */
    public static TimeZone getThreadTimezone() {
        // The field is read once into a local so the null check and the return see the same value
        // even if another thread changes it between them.
        TimeZone allThreadsTZ = Datetime.allThreadsTZ;
        if (allThreadsTZ != null) {
            return allThreadsTZ;
        }
        long threadId = Thread.currentThread().getId();
        TimeZoneMaisHora x = threadsTZ.get(threadId);
        if (x == null) {
            return null;
        }
        return x.tz;
    }

    public static TimeZone getThreadTimezoneOrDefault() {
        TimeZone result = getThreadTimezone();
        if (result == null) {
            return TimeZone.getDefault();
        }
        return result;
    }

    /**
     * Returns a new Calendar on each call, set to the current time in the thread's zone or the JVM
     * default; callers overwrite the fields they need.
     */
    public static Calendar getThreadCalender() {
        TimeZone tz = Datetime.getThreadTimezoneOrDefault();
        Calendar cal = Calendar.getInstance(tz);
        return cal;
    }

    public static Calendar getThreadCalender(Date d) {
        Calendar cal = getThreadCalender();
        cal.setTime(d);
        return cal;
    }

    /**
     *
     * @param s YYYY-MM-DD HH:MM:SS
     * @return
     */
    public static Date toDate_YYYY_MM_DD_HH_MM_SS(String s) {
        // Year, month and day sit at fixed positions 0-3, 5-6 and 8-9, and the separators are not
        // checked. Length must be 10 to 19, meaning a date alone or a date with a time.
        if (s == null || s.isEmpty()) {
            return null;
        }
        if (s.length() < 10 || s.length() > 19) {
            throw new RuntimeException("'" + s + "' is not YYYY-MM-DD HH:MM:SS");
        }
        int ano = Str.strToInt(s.substring(0, 4));
        int mes = Str.strToInt(s.substring(5, 7));
        int dia = Str.strToInt(s.substring(8, 10));
        int hh = 0;
        int mi = 0;
        int ss = 0;
        if (s.length() > 10) {
            // The time part is the trimmed text after index 10 and needs at least "HH:MM", so
            // "9:05" with a one-digit hour throws; seconds are read from index 6 onward when
            // present.
            s = s.substring(11).trim();
            if (s.length() < 5) {
                throw new RuntimeException("'" + s + "' is not HH:MM:SS");
            }
            hh = Str.strToInt(s.substring(0, 2));
            mi = Str.strToInt(s.substring(3, 5));
            if (s.length() > 5) {
                ss = Str.strToInt(s.substring(6));
            }
        }
        return Datetime.toDate(ano, mes, dia, hh, mi, ss);
    }

    /**
     * Requires exactly eight digits, then slices month and day at fixed offsets 4 and 6.
     */
    public static Date toDate_YYYYMMDD(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        if (!s.matches("\\d\\d\\d\\d\\d\\d\\d\\d")) {
            throw new RuntimeException("'" + s + "' is not YYYYMMDD");
        }
        int ano = Str.strToInt(s.substring(0, 4));
        int mes = Str.strToInt(s.substring(4, 6));
        int dia = Str.strToInt(s.substring(6, 8));
        return Datetime.toDate(ano, mes, dia);
    }

    public static Date toDate_YYYY_MM_DD(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // A 'T' and everything after it is dropped, as is a "00:00:00" time, so ISO timestamps and
        // midnight date-times reduce to the date.
        if (s.contains("T")) {
            s = s.substring(0, s.indexOf('T')).trim();
        }
        if (s.contains("00:00:00")) {
            s = s.substring(0, s.indexOf("00:00:00")).trim();
        }

        // Requires four digits and a separator; month and day may each have one or two digits.
        if (!s.matches("\\d\\d\\d\\d[\\.|\\-|\\/]\\d+.*")) {
            throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
        }
        int ano = Str.strToInt(s.substring(0, 4));
        String s2 = s.substring(5);
        // A one-digit month is padded, so the remainder "3-7" becomes "03-7" and the month is
        // always the first two characters.
        if (s2.matches("\\d[\\.|\\-|\\/]\\d+.*")) {
            s2 = "0" + s2;
        }
        if (!s2.matches("\\d\\d[\\.|\\-|\\/]\\d+")) {
            throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
        }
        int mes = Str.strToInt(s2.substring(0, 2));
        s2 = s2.substring(3);
        // A one-digit day is padded too, giving month 3 and day 7 for "3-7"; a day longer than two
        // digits throws.
        if (s2.length() == 1) {
            s2 = "0" + s2;
        }
        if (s2.length() != 2) {
            throw new RuntimeException("'" + s + "' is not YYYY-MM-DD");
        }
        int dia = Str.strToInt(s2);
        return Datetime.toDate(ano, mes, dia);
    }

    /**
     *
     * @param ano
     * @param mes janeiro == 1
     * @param dia
     * @return
     */
    private static Date toDate(int ano, int mes, int dia) {
        // Midnight of the given day in the thread timezone.
        return toDate(ano, mes, dia, 0, 0, 0);
    }

    /**
     *
     * @param ano
     * @param mes janeiro == 1
     * @param dia
     * @param hh
     * @param mi
     * @param ss
     * @return
     */
    private static Date toDate(int ano, int mes, int dia, int hh, int mi, int ss) {
        // The Calendar starts at the current time in the thread timezone, but every field
        // including milliseconds is overwritten, so the result does not depend on when this runs.
        // Month goes from 1-based to Calendar's 0-based, and Calendar is lenient by default, so
        // day 32 rolls into the following month.
        Calendar cal = Datetime.getThreadCalender();
        cal.set(Calendar.YEAR, ano);
        cal.set(Calendar.MONTH, mes - 1);
        cal.set(Calendar.DAY_OF_MONTH, dia);
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, mi);
        cal.set(Calendar.SECOND, ss);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     *
     * @param s YYYY-MM-DDTHH:MI:SS(+/-)HH:MM ou terminada em Z
     * @return
     */
    public static Date toDate_UTC(String s) {
        // ParseException from SimpleDateFormat is rethrown as RuntimeException naming the expected
        // pattern.
        try {
            return strToDateTime(s, Datetime.FORMATS.UTC);
        } catch (ParseException ex) {
            throw new RuntimeException("Invalid date: " + s + ". Expected " + Datetime.FORMATS.UTC);
        }
    }

    public static Date toDate_DD_MM_YY(String s) {
        // Delegates to the DD_MM_YYYY parser, which already accepts two-digit years.
        return toDate_DD_MM_YYYY(s);
    }

    public static Date toDate_DD_MM_YYYY(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }

        // Day and month need two digits each, and any number of year digits may follow the second
        // separator.
        if (!s.matches("\\d\\d[\\.|\\-|\\/]\\d\\d[\\.|\\-|\\/]\\d+")) {
            throw new RuntimeException("'" + s + "' is not DD-MM-YYYY");
        }
        int dia = Str.strToInt(s.substring(0, 2));
        int mes = Str.strToInt(s.substring(3, 5));
        if (mes > 12) {
            throw new RuntimeException("Invalid date '" + s + "'");
        }
        int ano = Str.strToInt(s.substring(6));
        // Two-digit years pivot at 30, so 24 becomes 2024 and 85 becomes 1985; values of 100 or
        // more, such as four-digit years, are kept.
        if (ano < 30) {
            ano = 2000 + ano;
        } else if (ano < 100) {
            ano = 1900 + ano;
        }
        return Datetime.toDate(ano, mes, dia);
    }

    public static Date toDate_DD_MM_YYYY_HH_MM_SS(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }

        // The year must be four digits; anything after it is read as the time.
        if (!s.matches("\\d\\d[\\.|\\-|\\/]\\d\\d[\\.|\\-|\\/]\\d\\d\\d\\d.*")) {
            throw new RuntimeException("'" + s + "' is not DD-MM-YYYY");
        }
        int dia = Str.strToInt(s.substring(0, 2));
        int mes = Str.strToInt(s.substring(3, 5));
        if (mes > 12) {
            throw new RuntimeException("Invalid date '" + s + "'");
        }
        int ano = Str.strToInt(s.substring(6, 10));
        int hh = 0;
        int mi = 0;
        int ss = 0;

        // Reads the time as toDate_YYYY_MM_DD_HH_MM_SS does: trimmed text after index 10, at least
        // HH:MM, seconds optional.
        if (s.length() > 10) {
            s = s.substring(11).trim();
            if (s.length() < 5) {
                throw new RuntimeException("'" + s + "' is not HH:MM:SS");
            }
            hh = Str.strToInt(s.substring(0, 2));
            mi = Str.strToInt(s.substring(3, 5));
            if (s.length() > 5) {
                ss = Str.strToInt(s.substring(6));
            }
        }
        return Datetime.toDate(ano, mes, dia, hh, mi, ss);
    }

    /**
     *
     * @param d
     * @return YYYY-MM-DD HH
     */
    public static String toStr_YYYY_MM_DD_HH(Date d) {
        if (d == null) {
            return "";
        }

        // Like every toStr_ method, fields are read through getThreadCalender, so the same Date
        // prints differently per registered zone. Calendar.MONTH is 0-based, hence the +1.
        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4) + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
                + Str.str0(cal.get(Calendar.DATE), 2) + " "
                + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2);
    }

    /**
     *
     * @param d
     * @return YYYY-MM-DD HH:MM:SS
     */
    public static String toStr_YYYY_MM_DD_HH_MM_SS(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4) + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
                + Str.str0(cal.get(Calendar.DATE), 2) + " "
                + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
                + Str.str0(cal.get(Calendar.MINUTE), 2) + ":"
                + Str.str0(cal.get(Calendar.SECOND), 2);
    }

    /**
     *
     * @param d
     * @return DD-MM-YYYY HH:MM:SS
     */
    public static String toStr_DD_MM_YYYY_HH_MM_SS(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2) + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
                + Str.str0(cal.get(Calendar.YEAR), 4) + " "
                + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
                + Str.str0(cal.get(Calendar.MINUTE), 2) + ":"
                + Str.str0(cal.get(Calendar.SECOND), 2);
    }

    public static String toStr_DD_MM_YYYY(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2) + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
                + Str.str0(cal.get(Calendar.YEAR), 4);
    }

    public static String toStr_DD_HH_MM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2) + " "
                + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" + Str.str0(cal.get(Calendar.MINUTE), 2);
    }

    public static String toStr_YYYY_MM_DD_HH_MM_SS_SSS(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        // Same layout as toStr_YYYY_MM_DD_HH_MM_SS, with milliseconds appended at width 3 after a
        // dot.
        return Str.str0(cal.get(Calendar.YEAR), 4) + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2) + "-"
                + Str.str0(cal.get(Calendar.DATE), 2) + " "
                + Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
                + Str.str0(cal.get(Calendar.MINUTE), 2) + ":"
                + Str.str0(cal.get(Calendar.SECOND), 2) + "."
                + Str.str0(cal.get(Calendar.MILLISECOND), 3);
    }

    /**
     *
     * @param d
     * @return YYYYMMDD
     */
    public static String toStr_YYYYMMDD(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4)
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2)
                + Str.str0(cal.get(Calendar.DATE), 2);
    }

    /**
     *
     * @param d
     * @return YYYY
     */
    public static String toStr_YYYY(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4);
    }

    /**
     * 2000, 2001, etc.
     *
     * @param d
     * @return
     */
    public static int getYear(Date d) {
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.YEAR);
    }

    /**
     * 1 == January
     *
     * @param d
     * @return
     */
    public static int getMonth(Date d) {
        // Calendar.MONTH is 0-based, so 1 is added to report January as 1.
        Calendar cal = getThreadCalender(d);
        return 1 + cal.get(Calendar.MONTH);
    }

    public static int getDay(Date d) {
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.DATE);
    }

    /**
     * 1 == domingo
     *
     * @param d
     * @return
     */
    public static int getDayOfWeek(Date d) {
        // Uses Calendar numbering, Sunday 1 through Saturday 7.
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 24h
     *
     * @param d
     * @return
     */
    public static int getHour(Date d) {
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date d) {
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.MINUTE);
    }

    public static int getSecond(Date d) {
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.SECOND);
    }

    /**
     *
     * @param d
     * @return MM
     */
    public static String toStr_MM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.MONTH) + 1, 2);
    }

    /**
     *
     * @param d
     * @return DD
     */
    public static String toStr_DD(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2);
    }

    /**
     *
     * @param d
     * @return SS
     */
    public static String toStr_SS(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.SECOND), 2);
    }

    /**
     *
     * @param d
     * @return MN (minutos)
     */
    public static String toStr_MN(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.MINUTE), 2);
    }

    /**
     *
     * @param d
     * @return YYMM
     */
    public static String toStr_YYMM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        // The four-digit year is passed through Str.right with 2, then the month is appended.
        return Str.right(Str.str0(cal.get(Calendar.YEAR), 4), 2) + Str.str0(cal.get(Calendar.MONTH) + 1, 2);
    }

    /**
     *
     * @param d
     * @return YYYY-MM
     */
    public static String toStr_YYYY_MM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4) + "-" + Str.str0(cal.get(Calendar.MONTH) + 1, 2);
    }

    /**
     *
     * @param d
     * @return YYYY-MM-DD.
     */
    public static String toStr_YYYY_MM_DD(Date d) {
        if (d == null) {
            return "";
        }
        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.YEAR), 4)
                + "-"
                + Str.str0(cal.get(Calendar.MONTH) + 1, 2)
                + "-"
                + Str.str0(cal.get(Calendar.DATE), 2);
    }

    /**
     * Month abbreviations indexed by Calendar.MONTH, where index 0 is January.
     */
    private static final String[] mes3 = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};

    /**
     *
     * @param d
     * @return DD-MMM.
     */
    public static String toStr_DD_MMM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2)
                + "-"
                + mes3[cal.get(Calendar.MONTH)];
    }

    /**
     *
     * @param d
     * @return DD-MMM-YYYY.
     */
    public static String toStr_DD_MMM_YYYY(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.DATE), 2)
                + "-"
                + mes3[cal.get(Calendar.MONTH)]
                + "-"
                + Str.str0(cal.get(Calendar.YEAR), 4);
    }

    public static String toStr_MMM_YYYY(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return mes3[cal.get(Calendar.MONTH)] + "-" + Str.str0(cal.get(Calendar.YEAR), 4);
    }

    /**
     *
     * @param d
     * @return MMM.
     */
    public static String toStr_MMM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return mes3[cal.get(Calendar.MONTH)];
    }

    /**
     * Day abbreviations indexed by DAY_OF_WEEK minus one, so Sunday is index 0.
     */
    public static String[] DOW = {"Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sab"};

    /**
     * A null date means today, through dayOfWeek.
     */
    public static String dayOfWeekS(Date d) {
        final int dow = Datetime.dayOfWeek(d);
        return DOW[dow - 1];
    }

    /**
     *
     * @param d
     * @return 1 == domingo; usa a data atual quando d for null
     */
    public static int dayOfWeek(Date d) {
        // A null date means the current moment rather than an error.
        if (d == null) {
            d = new Date();
        }
        Calendar cal = getThreadCalender(d);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     *
     * @param d
     * @return HH:MM.
     */
    public static String toStr_HH_MM(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" + Str.str0(cal.get(Calendar.MINUTE), 2);
    }

    /**
     *
     * @param d
     * @return HH:MM:SS.
     */
    public static String toStr_HH_MM_SS(Date d) {
        if (d == null) {
            return "";
        }

        Calendar cal = getThreadCalender(d);
        return Str.str0(cal.get(Calendar.HOUR_OF_DAY), 2)
                + ":" + Str.str0(cal.get(Calendar.MINUTE), 2)
                + ":" + Str.str0(cal.get(Calendar.SECOND), 2);
    }

    /**
     *
     * @param d
     * @return yyyy-MM-dd'T'HH:mm:ssZ no fuso da thread.
     */
    public static String toStr_UTC(Date d) {
        if (d == null) {
            return "";
        }

        // Despite the UTC name, the formatter uses the thread timezone or the default, and the Z
        // letter writes its offset as four digits, e.g. "-0300".
        TimeZone tz = Datetime.getThreadTimezoneOrDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(tz);
        return sdf.format(d);
    }

    private static String getOffSetString(int offset) {
        int h = Math.abs(offset / 60);
        int m = Math.abs(offset % 60);
        String result = Str.str0(h, 2) + Str.str0(m, 2);
        return (offset >= 0 ? "+" : "-") + result;
    }

    /**
     * Keeps the year and month seen in the thread timezone and sets day 1 at midnight.
     */
    public static Date firstDayOfMonth(Date d) {
        Calendar cal = getThreadCalender(d);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Builds the first day of the next year at midnight, then steps back 24 hours through sumDays
     * to reach the year's last day.
     */
    public static Date getLastDayOfYear(Date d) {
        Calendar cal = getThreadCalender(d);
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return Datetime.sumDays(cal.getTime(), -1);
    }

    /**
     * Keeps the year seen in the thread timezone and resets it to the first month, day 1, at
     * midnight.
     */
    public static Date getFirstDayOfYear(Date d) {
        Calendar cal = getThreadCalender(d);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date firstDayOfNextMonth(Date d) {
        // Adds 35 days to the first of the month, which always lands in the next month because
        // months run 28 to 31 days and any two consecutive months span at least 59. For example,
        // day 1 of a 31-day month plus 35 days is day 5 of the next month, which firstDayOfMonth
        // snaps back to day 1.
        return Datetime.firstDayOfMonth(Datetime.sumDays(firstDayOfMonth(d), 35));
    }

    /**
     *
     * @param ano
     * @param mes ... dez == 12, janeiro == 1
     * @return
     */
    public static Date firstDayOfMonth(int ano, int mes) {
        // Month is 1-based and converted to Calendar's 0-based value; the time fields are cleared
        // to midnight.
        Calendar cal = getThreadCalender();
        cal.set(Calendar.YEAR, ano);
        cal.set(Calendar.MONTH, mes - 1);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     *
     * @param anoMes YYYY-MM ou YY-MM (separador '-', '/' ou '.')
     * @return
     */
    public static Date firstDayOfMonth(String anoMes) {
        int ano = 0;
        int mes = 0;
        // Accepts a four-digit year or a two-digit year, separated by '-', '/' or '.' from a
        // two-digit month. A two-digit year pivots at 30, so 29 gives 2029 and 30 gives 1930, and
        // anything else throws.
        if (anoMes.matches("\\d\\d\\d\\d[\\-\\/\\.]\\d\\d")) {
            ano = Str.strToInt(anoMes.substring(0, 4));
            mes = Str.strToInt(anoMes.substring(5));
        } else if (anoMes.matches("\\d\\d[\\-\\/\\.]\\d\\d")) {
            ano = Str.strToInt(anoMes.substring(0, 2));
            if (ano < 30) {
                ano += 2000;
            } else {
                ano += 1900;
            }
            mes = Str.strToInt(anoMes.substring(3));
        } else {
            throw new RuntimeException("'" + anoMes + "' is not YYYY-MM or YY-MM");
        }
        Calendar cal = getThreadCalender();
        cal.set(Calendar.YEAR, ano);
        cal.set(Calendar.MONTH, mes - 1);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     *
     * @param h
     * @return hora atual mas (+h) horas a frente (ou se h for -, ha h horas)
     */
    public static Date hoursFromNow(int h) {
        // A negative h gives a past instant.
        return Datetime.sumHours(new Date(), h);
    }

    /**
     *
     * @param m
     * @return minuto atual mas (+m) minutos a frente (ou se m for -, ha m minutos)
     */
    public static Date minutesFromNow(int m) {
        return Datetime.sumMinutes(new Date(), m);
    }

    /**
     * Holds SimpleDateFormat pattern strings. strToDateTime compares its format argument against
     * these by value to pick a branch, and formatDate treats WWW as the cue for day-name lookup.
     */
    @Deprecated
    public static class FORMATS {

        public static final String DD = "dd";

        /**
         * Serves as a branch key for strToDateTime and toDate_UTC, whose UTC branch reshapes the
         * text itself instead of parsing with this pattern.
         */
        public static final String UTC = "yyyy-MM-dd'T'HH:mm:ssZ";

        public static final String HH = "HH";
        public static final String HH_MI = "HH:mm";
        public static final String HH_MI_SS = "HH:mm:ss";

        public static final String DD_HH_MI = "dd HH:mm";
        public static final String DD_HH_MI_SS = "dd HH:mm:ss";
        public static final String DD_HH_MI_SS_MS = "dd HH:mm:ss.S";

        public static final String DD_MM = "dd-MM";
        public static final String DD_MM_YY = "dd/MM/yy";
        public static final String DD_MM_YY_separador_traco = "dd-MM-yy";
        public static final String DD_MM_YYYY = "dd/MM/yyyy";
        public static final String DD_MM_YYYY_HH_MI = "dd/MM/yyyy HH:mm";
        public static final String DD_MM_YYYY_HH_MI_SS = "dd/MM/yyyy HH:mm:ss";
        public static final String MMM = "MMM";
        public static final String DD_MMM = "dd-MMM";
        public static final String DD_MMM_YYYY = "dd-MMM-yyyy";
        public static final String MMM_YYYY = "MMM-yyyy";

        public static final String WWW = "EEE";
        public static final String DD_MMM_WWW = "dd-MMM(EEE)"; //ex. 07-Aug(seg)

        public static final String YYYY = "yyyy";
        public static final String YYYYMMDD = "yyyyMMdd";
        public static final String YYMM = "yyMM";
        public static final String YYMMDD = "yyMMdd";
        public static final String YYYY_MM = "yyyy-MM";
        public static final String YYYY_MM_DD = "yyyy-MM-dd";
        public static final String YYYY_MMM_DD = "yyyy-MMM-dd";
        public static final String YYYY_MMM_DD_HH_MI_SS = "yyyy-MMM-dd HH:mm:ss";
        public static final String YYYY_MM_DD_HH = "yyyy-MM-dd HH";
        public static final String YYYY_MM_DD_HH_MI_SS = "yyyy-MM-dd HH:mm:ss";
        public static final String YYYY_MM_DD_HH_MI_SS_MS = "yyyy-MM-dd HH:mm:ss.S";

        public static final String MM = "MM";
    }
}
