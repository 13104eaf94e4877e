package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ReminderTest extends ServerJob {
    /** Settings from a start long ago: the splash leads to the reminder (18), whose yes runs the check (28, 29). */
    @Test
    public void reminderRunsTheUpdateCheck() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream settings = new DataOutputStream(b);
        settings.writeByte(0);      // city
        settings.writeByte(3);      // routes to show
        settings.writeLong(1L);     // last reminder answered: 1970
        settings.writeLong(0L);     // downloaded maps
        settings.writeInt(-1);      // news seen
        settings.writeBoolean(true);
        settings.writeBoolean(false);
        settings.writeBoolean(false);
        settings.writeInt(1);       // remind every month
        settings.writeUTF("");      // uuid
        settings.writeBoolean(false);
        settings.writeBoolean(false);
        settings.writeBoolean(false);
        RecordStore rs = RecordStore.openRecordStore("metro200", true);
        rs.addRecord(b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
        startApp();
        waitScreen(18);
        key(LEFT_SOFT);
        waitScreen(28);
        key(LEFT_SOFT);
        waitScreen(30);
    }
}
