/*
 * Holds one log entry in immutable form and carries it across processes as a Parcelable. Entries
 * made inside the package take the current time; those rebuilt from a parcel keep the time written
 * into it. The level travels as its enum ordinal, so the writer and the reader must share the same
 * LogLevel order.
 */
package software.renrafen.proxyrack.vpn;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of the VPN log: its level, time and text (a string resource followed by a message, or
 * the message alone).
 */
public class LogItem implements Parcelable {

    private final VpnStatus.LogLevel level;
    /**
     * Zero means no resource, and getString then returns the message alone.
     */
    private final int resourceId;
    private final String message;
    private final long logtime;

    LogItem(VpnStatus.LogLevel level, int resourceId, String message) {
        this(level, resourceId, message, System.currentTimeMillis());
    }

    private LogItem(VpnStatus.LogLevel level, int resourceId, String message, long logtime) {
        this.level = level;
        this.resourceId = resourceId;
        this.message = message;
        this.logtime = logtime;
    }

    public String getString(Context context) {
        // Example: with a resource id, the result is that resource's text, a colon and a space,
        // then the message.
        return resourceId == 0 ? message : context.getString(resourceId) + ": " + message;
    }

    public long getLogtime() {
        return logtime;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    public int getVerbosityLevel() {
        // ERROR gives 0, WARNING 1, INFO 2 and VERBOSE 3, so reordering LogLevel changes these
        // numbers.
        return level.ordinal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order createFromParcel reads them: level, resource id, message, time.
        dest.writeInt(level.ordinal());
        dest.writeInt(resourceId);
        dest.writeString(message);
        dest.writeLong(logtime);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order.
            return new LogItem(VpnStatus.LogLevel.values()[in.readInt()], in.readInt(), in.readString(), in.readLong());
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
