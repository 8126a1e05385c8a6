/*
 * Holds one scheduled program for a device: a code, a name, a time of day, an optional command
 * string and a seven-day selection. The six-argument constructor unpacks a day bit mask through
 * setDays into the days array, while the five-argument one leaves every day unselected.
 * getSelectedDaysString then turns that array into a short label for display.
 */
package ir.cyvidor.app.model.program;

public class Program {
    /**
     * Neither constructor sets this, so it stays null until setCommand is called.
     */
    private String command;
    private String name;
    private int programCode;
    private int hour;
    private int minute;
    /**
     * Seven flags indexed 0 to 6, filled from the low seven bits of the selector; getDays hands
     * out this same array, so edits made by a caller change the program itself.
     */
    private boolean[] days;
    private String deviceHandle;

    /**
     * Chains to the five-argument constructor first so the days array exists before setDays writes
     * into it.
     */
    public Program(String deviceHandle, String name, int programCode, int hour, int minute, byte daysSelector) {
        this(deviceHandle, name, programCode, hour, minute);
        this.setDays(daysSelector);
    }

    public Program(String deviceHandle, String name, int programCode, int hour, int minute) {
        this.name = name;
        this.programCode = programCode;
        this.hour = hour;
        this.minute = minute;
        // Starts all false, which getSelectedDaysString reports with its empty-selection text.
        this.days = new boolean[7];
        this.deviceHandle = deviceHandle;
    }

    public String getName() {
        return name;
    }

    public int getProgramCode() {
        return programCode;
    }

    public void setProgramCode(int programCode) {
        this.programCode = programCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDeviceHandle() {
        return deviceHandle;
    }

    public void setDeviceHandle(String deviceHandle) {
        this.deviceHandle = deviceHandle;
    }

    public boolean[] getDays() {
        return days;
    }

    /**
     * Bit 7 of the selector is ignored. Example: a selector of 0x05 sets days[0] and days[2] and
     * clears the other five.
     */
    private void setDays(byte daysSelector) {
        this.days[0] = (daysSelector & 1) > 0;      // Saturday
        this.days[1] = (daysSelector & 2) > 0;      // Sunday
        this.days[2] = (daysSelector & 4) > 0;      // Monday
        this.days[3] = (daysSelector & 8) > 0;      // Tuesday
        this.days[4] = (daysSelector & 0x10) > 0;   // Wednesday
        this.days[5] = (daysSelector & 0x20) > 0;   // Thursday
        this.days[6] = (daysSelector & 0x40) > 0;   // Friday
    }

    /**
     * Appends one letter plus two spaces for each selected day, in index order, so the builder's
     * length alone tells how many days were picked.
     */
    public String getSelectedDaysString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (days[0]) {
            stringBuilder.append("\u0634");
            stringBuilder.append("  ");
        }
        if (days[1]) {
            stringBuilder.append("\u06cc");
            stringBuilder.append("  ");
        }
        if (days[2]) {
            stringBuilder.append("\u062f");
            stringBuilder.append("  ");
        }
        if (days[3]) {
            stringBuilder.append("\u0633");
            stringBuilder.append("  ");
        }
        if (days[4]) {
            stringBuilder.append("\u0686");
            stringBuilder.append("  ");
        }
        if (days[5]) {
            stringBuilder.append("\u067e");
            stringBuilder.append("  ");
        }
        if (days[6]) {
            stringBuilder.append("\u062c");
            stringBuilder.append("  ");
        }

        // With no day selected, a fixed label is returned instead of an empty string.
        if (stringBuilder.length() == 0)
            return "\u0641\u0642\u0637 \u06cc\u06a9 \u0628\u0627\u0631";

        // Seven days at three characters each gives 21, so this length means every day is selected
        // and a single fixed label replaces the list.
        if (stringBuilder.length() == 21)
            return "\u062a\u0645\u0627\u0645 \u0647\u0641\u062a\u0647";

        // Drops the last character of the final separator before returning.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }
}
