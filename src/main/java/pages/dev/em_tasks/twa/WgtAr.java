/*
 * Builds Arabic widget text: time-remaining phrases from minutes or seconds, a note count, and
 * digits converted to ASCII. dur and secs both choose word forms through plural and return a fixed
 * phrase for zero or negative input.
 */
package pages.dev.em_tasks.twa;

public final class WgtAr {

    /**
     * Counts 1 and 2 return the bare word with no number; 3 to 10 get the number plus the few
     * form; every other count, including 0 and negatives, gets the number plus the many form.
     */
    static String plural(long count, String one, String two, String few, String many) {
        if (count == 1) return one;
        if (count == 2) return two;
        if (count >= 3 && count <= 10) return count + " " + few;
        return count + " " + many;
    }

    static String dur(long totalMinutes) {
        if (totalMinutes <= 0) return "فاضل أقل من دقيقة";
        // Example: 1505 minutes gives 1 day, 1 hour and 5 minutes, so the result is the prefix
        // followed by يوم وساعة و5 دقايق.
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes % (24 * 60)) / 60;
        long minutes = totalMinutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(plural(days, "يوم", "يومين", "أيام", "يوم"));
        if (hours > 0) {
            if (sb.length() > 0) sb.append(" و");
            sb.append(plural(hours, "ساعة", "ساعتين", "ساعات", "ساعة"));
        }
        if (minutes > 0) {
            if (sb.length() > 0) sb.append(" و");
            sb.append(plural(minutes, "دقيقة", "دقيقتين", "دقايق", "دقيقة"));
        }
        return "فاضل " + sb.toString();
    }

    static String secs(long seconds) {
        if (seconds <= 0) return "فاضل أقل من ثانية";
        return "فاضل " + plural(seconds, "ثانية", "ثانيتين", "ثواني", "ثانية");
    }

    static String notes(long count) {
        return plural(count, "ملاحظة واحدة", "ملاحظتين", "ملاحظات", "ملاحظة");
    }

    /** Replaces Arabic-Indic and Extended Arabic-Indic digits with ASCII digits. */
    static String latn(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each digit block is contiguous, so subtracting its zero gives the digit value; for
            // example, U+0663 becomes '3'.
            if (c >= '\u0660' && c <= '\u0669') {
                out.append((char) ('0' + (c - '\u0660')));
            } else if (c >= '\u06f0' && c <= '\u06f9') {
                out.append((char) ('0' + (c - '\u06f0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
